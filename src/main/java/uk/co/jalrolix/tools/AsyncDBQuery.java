package uk.co.jalrolix.tools;

import android.annotation.SuppressLint;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The task runs in one of two modes. It either downloads a body as text through HttpURLConnection,
 * or (asImageDownloader) through an Apache client that returns the body as text and null on
 * failure.
 */
@SuppressLint("NewApi")
public class AsyncDBQuery extends AsyncTask<String, Integer, String>{
	
	/**Text tag error for this class*/
	public static final String ERROR = "AsyncDBQueryError";
	
	/**Use to decide if this class is used to download bitmap or string*/
	
	private boolean asImageDownloader = false;
	public enum Mode {
		/**
		 * Set the class to be used to download and set on bitmap
		 * without AsyncTask class, but only in case your app 
		 * does not use AsyncTask and you do not call many API calls.
		 */
	    NO_ASYNC_TASK,
	    /**
	     * o-n-l-y works if asImageDownloader = true;
	     * Images not visible (no AsyncDrawable class)
	     */
	    NO_DOWNLOADED_DRAWABLE,
	    /**All good: this is normally the CORRECT value*/
	    CORRECT;
	}
	/**Use to decide if you're using AsyncTask (CORRECT)
	 * or not (NO_ASYNC_TASK)*/
	private Mode mode = Mode.CORRECT;
	
	private String CANCEL_USER = "Connection cancelled by user";
	private String CANCEL_NETWORK_TIMEOUT = "Connection timeout";
	private String CANCEL_MALFORMED_URL = "Error Malformed URL";
	private String CANCEL_ERROR_OPENING_CONNECTION = "Error while opening network connection";
	private String CANCEL_NO_INPUTSTREAM = "Error: network data could be read! Possibly veeery slow network?.";
	private String CANCEL_UNSUPPORTED_ENCODING = "Error: connection encoding not supported";
	private String CANCEL_IOEXCEPTION = "I/O Error";
	private String CANCEL_HTTP_DISCONNECT = "Error closing http connection";
	
	/**Connection timeout*/
	private int _timeout = 9000; //9 seconds
	/**
	 * This is passed only to setConnectTimeout. No read timeout is set on the connection.
	 */
	protected void setConnectionTimeout(int timeout){
		_timeout = timeout;
	}
	
	@Override
	protected String doInBackground(String... url) {
		
		String streamtostring = null;

		//if the task was already cancelled (before the server responded)
		if (isCancelled()) return CANCEL_USER;
		URL requestURL;
		try {
			// Only the first argument is used, and any extra URLs are ignored.
			requestURL = new URL(url[0]);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// After cancel(true), AsyncTask hands the returned error text to onCancelled instead
			// of onPostExecute. Every CANCEL_ return in this class follows that path.
			cancel(true);
			return CANCEL_MALFORMED_URL;
		}
		//if the task was already cancelled (before the server responded)
		if (isCancelled()) return CANCEL_USER;

		if(asImageDownloader==true){
			
			String LOG_TAG = "AsyncDBQuery as ImageDownloader";
			
			HttpClient httpclient;
			// AndroidHttpClient refuses requests made on the main thread, so DefaultHttpClient is
			// used when the call does not run inside an AsyncTask.
			if(mode == Mode.NO_ASYNC_TASK){
				httpclient = new DefaultHttpClient();
			}
			else httpclient = AndroidHttpClient.newInstance("Android");
			
			try {
				HttpGet getRequest = new HttpGet(url[0]);
	            try {
	            	//response which will get the image
	                HttpResponse response = httpclient.execute(getRequest);
	                final int statusCode = response.getStatusLine().getStatusCode();
	                // A non-200 status returns null without cancelling, so onPostExecute receives
	                // null.
	                if (statusCode != HttpStatus.SC_OK) { 
	                    Log.w("ImageDownloader", "Error " +
	                            statusCode + " while retrieving bitmap from " + url[0]); 
	                    return null;
	                }
	                //get inputStream 
	                final HttpEntity entity = response.getEntity();
	                
	                //check if response is not null and convert inputStream to string
	                if (entity != null) {
	                    InputStream inputStream = null;
	                    try {
	                        inputStream = entity.getContent(); 
	                        return decodeStream(inputStream);
	                    } finally {
	                        if (inputStream != null) {
	                            inputStream.close();  
	                        }
	                        // Consuming the entity releases the underlying connection even after
	                        // the stream is closed.
	                        entity.consumeContent();
	                    }
	                }
                //exceptions: I/O, incorrect url and general error
	            } catch (IOException e) {
	                getRequest.abort();
	                Log.w(LOG_TAG, "I/O error while retrieving bitmap from " + url[0], e);
	            } catch (IllegalStateException e) {
	                getRequest.abort();
	                Log.w(LOG_TAG, "Incorrect URL: " + url[0]);
	            } catch (Exception e) {
	                getRequest.abort();
	                Log.w(LOG_TAG, "Error while retrieving bitmap from " + url[0], e);
	            } 
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
	            // Only AndroidHttpClient needs an explicit close. DefaultHttpClient is left alone.
	            if ((httpclient instanceof AndroidHttpClient)) {
	                ((AndroidHttpClient) httpclient).close();
	            }
	        }
			//no entity or an error occurred, return null
	        return null;
		} //end block for asImageDownloader==true
		
		//********************************************************************************
		//Not using asImageDownloader========================================================================
		
		//download thanks to http connection
		else{
	        
			//if the task was already cancelled (before the server responded)
			if (isCancelled()) return CANCEL_USER; 
			
			HttpURLConnection http;
			
			//start of http connection, save the time to handle read error for timeout
			long t0 = System.currentTimeMillis();
			try {
				//open the connection to get the response
				http = (HttpURLConnection) requestURL.openConnection();
				http.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
				http.setRequestProperty("Accept","*/*");
				http.setConnectTimeout(_timeout);
			} catch (IOException e) {
				e.printStackTrace();
				cancel(true);
				return CANCEL_ERROR_OPENING_CONNECTION; 
			}
			
	        
			//if the task was already cancelled (before the server responded)
			if (isCancelled()) {
				http.disconnect();
				return CANCEL_USER; 
			}
			
			InputStream response = null;
			
			//read the response in this stream
			try {
				// HttpURLConnection throws here for 4xx and 5xx statuses as well as network
				// failures. A server error is therefore reported as CANCEL_NO_INPUTSTREAM unless
				// it arrives late.
				response = http.getInputStream();
			} catch (IOException e) {
				
				/* The only read operation is the InputStream, so a read
				 * timeout is detected by measuring how long it took and
				 * comparing it with the timeout.*/
				
				String err = CANCEL_NO_INPUTSTREAM;
				long elapsed = System.currentTimeMillis() - t0;
				// With the default of 9000 ms, a failure after 9500 ms is reported as a timeout,
				// and one after 2000 ms as missing input.
				if(elapsed>_timeout) err = CANCEL_NETWORK_TIMEOUT;
				
				e.printStackTrace(); 
				http.disconnect();
				cancel(true);
				return err;
			} catch(Exception e) {

				String err = CANCEL_NO_INPUTSTREAM;
				long elapsed = System.currentTimeMillis() - t0;
				if(elapsed>_timeout) err = CANCEL_NETWORK_TIMEOUT;
				
				e.printStackTrace(); 
				http.disconnect();
				cancel(true);
				return err;
			} 
			//if the task was already cancelled (before reading data)
			if (isCancelled()){ 
				http.disconnect();
				return CANCEL_USER; 
			}
			//read data only if there is a response
			if (response != null) {
				Writer writer = new StringWriter();
				char[] buffer = new char[1024];
				try {
					Reader reader = null;
					try {
						// The body is always decoded as UTF-8, whatever charset the server
						// declares.
						reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace(); 
						cancel(true); 
						return CANCEL_UNSUPPORTED_ENCODING; 
					} 
					int n;
					try {
						while ((n = reader.read(buffer)) != -1) {
							writer.write(buffer, 0, n); 
						}
					} catch (IOException e) {
						e.printStackTrace(); 
						cancel(true); 
						return CANCEL_IOEXCEPTION; 
					} 
				} 
				finally {
					// A return inside finally replaces any return from the try block, so a failing
					// close turns every result into CANCEL_IOEXCEPTION.
					try {
						response.close();
					} catch (IOException e) {
						e.printStackTrace(); 
						cancel(true); 
						return CANCEL_IOEXCEPTION; 
					}
				}
				streamtostring = writer.toString();
				// Only the text-download mode stores the response, so getQueryResponse returns
				// null in image mode. The text is kept even if the task is cancelled afterwards.
				this.response = streamtostring;
			}
			
			//disconnect the connection
			//if the task was already cancelled (before the server responded)
			if (isCancelled()){ 
				http.disconnect();
				return CANCEL_USER; 
			} 
			try {
				http.disconnect();
			} catch(Exception e) {
				e.printStackTrace();
				cancel(true); 
				return CANCEL_HTTP_DISCONNECT; 
			}
		} //end block if asImageDownloader == false (use http connection)
		//********************************************************************************
		
		return streamtostring;
	}
	
	 /** Decodes an input stream into a string. */
    private String decodeStream(InputStream response) { 
    	// It returns null only for a null stream. A read error leaves the text read so far in the
    	// result.
    	String streamtostring = null;
		if (response == null) return streamtostring;
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			Reader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
			int n;
			try {
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n); 
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} 
		finally {
			try {
				response.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		streamtostring = writer.toString();
		return streamtostring;
    }
	
	/**Stores the query response to get it with getQueryResponse()*/
	private String response;
	/**Gets the complete text response of AsyncDBQuery */
	public String getQueryResponse(){return response;}
	
	public interface OnPostExecuteListener {
		/**Execute the code in the OnPostExecute method.
		 * @param result the same object passed in onPostExecute method*/
		void executeOnPostExecute(String result);
	}
	
	/**Listener for OnPostExecute*/
	public OnPostExecuteListener pelistener;
	
	/**Sets the listener for OnPostExecute method*/
	public void setOnPostExecuteListener(OnPostExecuteListener pelistener){
		this.pelistener = pelistener;
	}
	
	/**Passes the result to pelistener, if set (setOnPostExecuteListener)*/
	@Override
	protected void onPostExecute(String streamtostring){
		// The listener is optional, and without it the result is dropped.
		if(pelistener!=null)
			pelistener.executeOnPostExecute(streamtostring);
	}
	
	public interface OnCancelledListener {
		/**Execute the code in the Cancelled method.
		 * @param result the same object passed in onCancelled method*/
		void executeOnCancelled(String result);
	}
	public OnCancelledListener oclistener;
	/**Sets the listener for onCancelled method*/
	public void setOnCancelledListener(OnCancelledListener oclistener){
		this.oclistener = oclistener;
	}
	@Override
	protected void onCancelled(String result){
		if(oclistener!=null)
			oclistener.executeOnCancelled(result);
	}
	
}
