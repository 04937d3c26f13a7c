/*
 * Fetches a web page over HTTP, parses it with Jsoup and saves it as index.html inside a newly
 * created, uniquely named subdirectory of a base folder. download runs the whole path. It sends a
 * GET that follows redirects and parses the body only on HTTP 200. It then picks a directory name
 * that resolves inside the base folder and passes the sanitized page to writeIndexPage. The
 * returned directory name is null whenever fetching, parsing or writing fails.
 */
package it.jalvolia.newspaper;

import android.annotation.SuppressLint;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class NewsarticoliPageDownloader {

    @SuppressLint("NewApi")
	public static String download(String fileURL, File saveLocation, String userAgent, String title)
    {
        // The mkdirs result is ignored; if the base folder cannot be created, the later mkdir
        // fails and the fallback names are tried.
        if (!saveLocation.exists()) {
        	saveLocation.mkdirs();
        }
        Document doc = null;
        Log.i("Tagemi","open connection");
        AndroidHttpClient client=AndroidHttpClient.newInstance(userAgent);
	    HttpGet httpget=new HttpGet(fileURL);
	    HttpClientParams.setRedirecting(client.getParams(), true);
        try 
        {
        	HttpResponse response = client.execute(httpget);
	        // Only a 200 response is parsed; any other status leaves doc null, so the method
	        // returns null without creating a page directory.
	        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){  
		        //getting contents from the response
		        HttpEntity entity = response.getEntity();
		        
		        if (entity != null) { 
			    	InputStream instream = entity.getContent();
			        // A null charset lets Jsoup detect the encoding from the content, and the
			        // empty base URI means relative links are not resolved against fileURL.
			        doc = Jsoup.parse(instream, null, "");
		        }     
	        }  
        } 
        catch (IllegalArgumentException e)
        {
    	    e.printStackTrace();
    	    httpget.abort();
        }
        catch (IOException e) 
        {
        	e.printStackTrace();
    	    httpget.abort();
        } 
        finally
        {
            // The client is closed on every path, including after an exception.
            client.close();
            Log.i("Tagemi","close connection");
        }  
        String sEncoding;
        String fileName = null;
        if (doc != null)
        {  	
        	Log.i("Tagemi","inizio parser");
        	// The charset Jsoup settled on while parsing is reused so the saved file keeps the
        	// page's encoding.
        	sEncoding = doc.outputSettings().charset().name();
        	Elements title_ = doc.head().getElementsByTag("title");
        	String head_title = title_.text();
        	// Appending the current milliseconds keeps repeated downloads of the same title apart,
        	// e.g. title "News" becomes "News" followed by the millisecond count.
        	fileName = head_title + System.currentTimeMillis(); 
        	// creo cartella pagina. saveLocation è la cartella base, fileName il nome della dir!
        	File sFile = new File(saveLocation, fileName);
        	// A title containing ".." or separators could resolve outside saveLocation, so
        	// containment is checked before mkdir; mkdir also fails if the name exists already or
        	// has characters the file system rejects.
        	boolean isWritten = isInsideDir(saveLocation, sFile) && sFile.mkdir();
        	if (!isWritten)
        	{
        		// The second candidate is the document base URI plus milliseconds; if that still
        		// resolves outside saveLocation, the bare millisecond count is used.
        		fileName = doc.baseUri()+System.currentTimeMillis();	
        		sFile = new File(saveLocation, fileName);
        		if (!isInsideDir(saveLocation, sFile))
        		{
        			fileName = String.valueOf(System.currentTimeMillis());
        			sFile = new File(saveLocation, fileName);
        		}
        		// The mkdirs result is not checked; a failure shows up later as writeIndexPage
        		// returning false.
        		sFile.mkdirs();
        	}
        	// scrivo file html
        		// parsing html tramite Jsoup 
        		// header mobile
        		String head="<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\">";
        		// Cleaning with the relaxed whitelist drops scripts and any tags or attributes
        		// outside it; if 100 characters or fewer survive, the raw html is saved instead,
        		// without the viewport meta tag.
        		String htmlcontent = Jsoup.clean(doc.html(), Whitelist.relaxed());
        		boolean isSaved;
        		if(htmlcontent.length()>100)
        			isSaved = writeIndexPage(head+"<h1>"+title+"</h1>"+htmlcontent, sFile, sEncoding);
        		else
        			isSaved = writeIndexPage("<h1>"+title+"</h1>"+doc.html(), sFile, sEncoding);
        		// A failed write turns the result into null even though the directory may already
        		// exist.
        		if (!isSaved)
        			fileName = null;
	        }
        return fileName;
    }
    
    
    /**
     * Compares canonical paths, so ".." and links are resolved first; the trailing separator stops
     * a sibling such as "/a/newsX" from matching base "/a/news". Any IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File baseDir, File file)
    {
    	try
    	{
    		String basePath = baseDir.getCanonicalPath();
    		if (!basePath.endsWith(File.separator))
    			basePath = basePath + File.separator;
    		return file.getCanonicalPath().startsWith(basePath);
    	} catch (IOException e)
    	{
    		return false;
    	}
    }
    
    /**
     * Returns true only if write and flush both completed; every exception, including an
     * unsupported charset name, yields false.
     */
    private static boolean writeIndexPage(String html, File fileDir, String sEncoding)
    {
    	Log.i("Tagemi","inizio write index page");
    	File file = new File(fileDir,"index.html");
        Writer writer = null;
        boolean isSaved = false;

        try 
        {
            FileOutputStream fos = new FileOutputStream(file);
            
            writer = new BufferedWriter(new OutputStreamWriter(fos, sEncoding));
            writer.write(html);

            writer.flush();
            isSaved = true;
         } catch (Exception e) 
         {
         } finally 
         {
        	 if (writer != null) 
        	 {
        		 try 
        		 {
        			 // Closing the writer also closes the wrapped FileOutputStream.
        			 writer.close();
        		 } catch (IOException e) 
        		 {
        		 }
            }
        }
        Log.i("Tagemi","fine write index page");
        return isSaved;
    }

    
	/**
	 * Copies the bytes at sUrl into sfile one byte at a time through a buffered stream; any
	 * exception ends the copy silently, leaving whatever was already written.
	 */
	private static void writeToFile(String sUrl, File sfile)
    {
    	Log.i("Tagemi","inizio write to file");
         BufferedInputStream in = null;
         FileOutputStream file=null;
         try 
         {
        	 URL url = new URL(sUrl);
             int i;
             in = new BufferedInputStream(url.openStream());
             
             file = new FileOutputStream(sfile);
             while((i =in.read()) != -1)
             {
            	 file.write(i);
             }
             file.flush();
          } catch (Exception e) 
          {
          } finally 
          {
        	  if (file!= null) 
        	  {
                  try 
                  {
                	  file.close();
                  } catch (IOException e) 
                  {
                  }
              }
        	  if (in != null) 
        	  {
                 try 
                 {
                     in.close();
                 } catch (IOException e) 
                 {
                 }
              }
         }
         Log.i("Tagemi","fine write to file");
    }
}
