/*
 * Implements a screen for adding a newspaper entry (a name and a URL) to the local database
 * through NewsDbAdapter, or editing one. onCreate reads the country preference, works out which
 * row is being edited from the saved state or the launching intent, and fills the fields from the
 * database. The confirm button and onSaveInstanceState both call saveState, which either creates
 * or updates the row. A created entry is also reported to a remote server by the reportnews
 * AsyncTask, which fetches the report URL with streamtostring and logs whether the reply was "ok".
 */
package it.jalvolia.newspaper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class NewsEdit extends Activity {
	
	String TAG="newsapp";
	/**
	 * Country code stored under the "country" preference, or "" when unset. It becomes the ISO
	 * code for new entries and the fallback code for edits.
	 */
	String custompref;
	int keyCode;
    private EditText mNameText;
    private EditText mUrlText;
    /**
     * Database id of the entry on screen; null means the entry has not been stored yet.
     */
    private Long mRowId;
    private NewsDbAdapter mDbHelper;
    
    /**
     * Called only from onCreate, so a preference changed while this screen is open is not picked
     * up.
     */
    private void updatePreferencesData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        custompref=preferences.getString("country", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updatePreferencesData();
        mDbHelper = new NewsDbAdapter(this);
        
        setContentView(R.layout.newsedit);
        setTitle(R.string.prefs_news);
        
        mNameText = (EditText) findViewById(R.id.name);
        mUrlText = (EditText) findViewById(R.id.url);

        Button confirmButton = (Button) findViewById(R.id.confirm);
        Button cancelButton = (Button) findViewById(R.id.cancel);

        mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getSerializable("_id");
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras(); 
            // If extras exist but hold no "_id", getLong returns 0, so mRowId becomes 0 rather
            // than null and saveState takes the update branch.
            mRowId = extras != null ? extras.getLong("_id") 
                                    : null;
            
            // Prefills the prefix that saveState requires before it will store anything.
            mUrlText.append("http://");
        }
        
        populateFields();

        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Saving before setResult and finish lets the caller see the stored row when it
                // gets RESULT_OK.
                saveState();
                setResult(RESULT_OK);
                finish();
            }

        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Emptying the fields makes any later saveState, such as the one in
                // onSaveInstanceState, skip storing because the name is empty.
                mNameText.setText("");
                mUrlText.setText("");
                finish();
            }

        });

    }

    private void populateFields() {
        if (mRowId != null) {
            // getColumnIndexOrThrow throws if the cursor lacks a "name" or "url" column;
            // startManagingCursor ties the cursor's lifetime to this activity.
            Cursor news = mDbHelper.fetchNews(mRowId);
            startManagingCursor(news);
            mNameText.setText(news.getString(
            		news.getColumnIndexOrThrow("name")));
            mUrlText.setText(news.getString(
            		news.getColumnIndexOrThrow("url")));

        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists edits whenever the activity's state is saved. Because a successful create sets
        // mRowId, a second call updates that row instead of inserting another.
        saveState();
        outState.putSerializable("_id", mRowId);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the stored values on every resume. With mRowId null it does nothing, so typed
        // text stays.
        populateFields();
    }
    
    private void saveState() {
        String name = mNameText.getText().toString();
        String url = mUrlText.getText().toString();
        int mynews=1;
        int rank=2;
        int mobile=0;
        String countryiso = null;
        String country=null;

        if (name.length() > 0 && url.startsWith("http://")) {
            if (mRowId == null) {
            	countryiso = custompref;
            	// A code with no match leaves country null. "DE" matches two checks and the later
            	// one wins, giving "Germany"; "ES" likewise ends as "Spain".
            	if (custompref.equals("AR")) {country="Argentina";}
            	if (custompref.equals("AU")) {country="Australia";}
            	if (custompref.equals("AT")) {country="Austria";}
            	if (custompref.equals("BE")) {country="Belgium";}
            	if (custompref.equals("BR")) {country="Brazil";}
            	if (custompref.equals("CA")) {country="Canada";}
            	if (custompref.equals("CL")) {country="Chile";}
            	if (custompref.equals("CN")) {country="China";}          	
            	if (custompref.equals("CZ")) {country="Czech Republic";}
            	if (custompref.equals("DK")) {country="Denmark";}
            	if (custompref.equals("DE")) {country="Deutschland";}
            	if (custompref.equals("ES")) {country="España";}
            	if (custompref.equals("FR")) {country="France";} 
            	if (custompref.equals("DE")) {country="Germany";}
            	if (custompref.equals("HK")) {country="Hong Kong";}
            	if (custompref.equals("IN")) {country="India";}
            	if (custompref.equals("ID")) {country="Indonesia";}
            	if (custompref.equals("IE")) {country="Ireland";}
            	if (custompref.equals("IT")) {country="Italy";}
            	if (custompref.equals("JP")) {country="Japan";}
            	if (custompref.equals("KR")) {country="Korea";}
            	if (custompref.equals("MY")) {country="Malaysia";}
            	if (custompref.equals("MX")) {country="Mexico";}
            	if (custompref.equals("NL")) {country="Netherlands";}
            	if (custompref.equals("NO")) {country="Norway";}
            	if (custompref.equals("PL")) {country="Poland";}
            	if (custompref.equals("RU")) {country="Russia";}
            	if (custompref.equals("ES")) {country="Spain";}
            	if (custompref.equals("SE")) {country="Sweden";}
            	if (custompref.equals("CH")) {country="Switzerland";}
            	if (custompref.equals("TH")) {country="Thailand";}
            	if (custompref.equals("TR")) {country="Turkey";}
            	if (custompref.equals("UA")) {country="Ukraine";}
            	if (custompref.equals("GB")) {country="United Kingdom";}
            	if (custompref.equals("US")) {country="United States";}
            	// mynews, rank and mobile are fixed at 1, 2 and 0. Only a positive id is kept;
            	// otherwise mRowId stays null and the next saveState tries to create the entry
            	// again.
            	long id = mDbHelper.createNews(name, url, countryiso, mynews, country,rank,mobile);
                if (id > 0) {
                    mRowId = id;
                }
                // Shown after every create call, whatever id it returned.
                Toast createok=Toast.makeText(this, "the newspaper "+name+" has been added successfully to prefs tab", Toast.LENGTH_LONG);
                createok.show();
            	//report news
                url = url.trim();
                // A 300-character URL becomes its first 290 characters plus "...", 293 in total.
                if (url.length()>290){
                	url=url.substring(0,290)+"...";
                }
                // These characters are sent as underscores.
                url=url.replace("&", "_");
                url=url.replace(" ", "_");
                url=url.replace("?", "_");
                name = name.trim();
                if (name.length()>240){
                	name=name.substring(0,240)+"...";
                }
                // For example, "Il Sole 24 Ore!" becomes "Il_Sole_24_Ore!" here and
                // "Il_Sole_24_Ore " on the next line. Underscores and the listed accented vowels
                // survive; other non-word characters turn into spaces.
                name=name.replaceAll("\\s", "_");
                name=name.replaceAll("[\\W&&[^àèéìòù]]", " ");
                // url and name are percent-encoded, but countryiso is appended as it is. The
                // request runs off the UI thread.
                new reportnews().execute("https://ssl.newsreport.example/news_test/news_user.php?url="+Uri.encode(url)+"&name="+Uri.encode(name)+"&country="+countryiso);
            } else {
            	// Edits take their country code from the "country_home_edit" extra, else from the
            	// preference. They change neither the country name nor mobile, and send no report.
            	Intent ned=getIntent();
            	String countryval=ned.getStringExtra("country_home_edit");
            	countryiso = countryval != null ? countryval : custompref;
                mDbHelper.updateNews(mRowId, name, url, countryiso, mynews,rank);
            }
        }
    }
    
	/**
	 * Downloads the body of the given URL and decodes it as UTF-8. It returns "" if the
	 * connection's input stream cannot be opened, and throws IOException for a malformed URL or a
	 * read failure.
	 */
	public String streamtostring(String URL) throws IOException{
		URL requestURL = new URL(URL);
		 HttpURLConnection http = null;
		 if (requestURL.getProtocol().toLowerCase().equals("https")) {
	        HttpsURLConnection https = (HttpsURLConnection) requestURL.openConnection();
	        http = https;
	        // The 10-second connect timeout is set only on https connections; plain http keeps the
	        // default.
	        http.setConnectTimeout(10000);
		 }
		 else {
		     http = (HttpURLConnection) requestURL.openConnection();
		 }
		 InputStream inputStream = null;
	     try {
	    	 inputStream = http.getInputStream();
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	     String newsFeed= "";
		 if (inputStream != null) {
		      final int bufferSize = 1024;
		      final char[] buffer = new char[bufferSize];
		      final StringBuilder out = new StringBuilder();
		      Reader in;
		      try {
		         in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		         // Reads up to 1024 chars at a time until read returns -1.
		         for (;;) {
		            int rsz = in.read(buffer, 0, buffer.length);
		            if (rsz < 0)
		               break;
		            out.append(buffer, 0, rsz);
		         }
		      }
		      finally {
		         // Closing in finally releases the stream even when a read throws.
		         inputStream.close();
		      }
		      newsFeed=out.toString();
		    } else {
		      newsFeed="";
		    }
		 return newsFeed;
	}
	 
	 /**
	  * Sends one report request in the background and logs the outcome on the UI thread.
	  */
	 private class reportnews extends AsyncTask<String, Void, String>{
		 protected String doInBackground(String... params) {

				String stringreport=null;
			     try {
			      stringreport = streamtostring(params[0]);
			     } catch (IOException e) {
			      e.printStackTrace();
			      }
				// Null when streamtostring threw, as opposed to "" when the stream could not be
				// opened.
				return stringreport;
		 	}
		 protected void onPostExecute(String stringreport) {
			 // Success means the reply body, trimmed, is exactly "ok"; null, empty or any other
			 // reply is logged as "error".
			 if (stringreport != null && stringreport.trim().equals("ok")){
				 Log.i(TAG, "news inviata");
			 }
			 else{
				 Log.i(TAG, "error");
			 }
	     }
	}

}
