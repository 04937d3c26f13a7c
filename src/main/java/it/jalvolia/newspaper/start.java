/*
 * Prepares the local news database and the stored settings, then opens newslist and closes itself.
 * onCreate opens NewsDbAdapter and checks two preference flags. "Emergency" restores the newspaper
 * data from its backup. "Tablenodelete" clears the update rows and the backup. It then fills in a
 * missing "country", sets "actrunning" to true and starts newslist. The database stays open until
 * onDestroy closes it.
 */
package it.jalvolia.newspaper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

public class start extends Activity {

	NewsDbAdapter mDbHelper;
	SharedPreferences preferences;
	String TAG = "wiki-newsapp";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.start);

		// With readAgain false, the XML defaults are written only on the first run, so values the
		// user has saved are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preferences_global, false);
		
		//database
		mDbHelper = new NewsDbAdapter(this);
        mDbHelper.open();

        //check flag for emergency
        boolean DBemergency;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        DBemergency = preferences.getBoolean("Emergency", false);
        
        // A failed restore is only logged, so startup carries on with the current data.
        if (DBemergency) {
        	try {
        		mDbHelper.replaceNewspaperWithBackup();
        	}
        	catch (Exception e) {e.printStackTrace();}
        }
        
		//check flag for delete all tables
		boolean DBdeletetable;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        DBdeletetable = preferences.getBoolean("Tablenodelete", false);
        
        if (DBdeletetable) {
        	try {
				mDbHelper.deleteRowsNewsupdate();
        		mDbHelper.deleteNewspaperbk();
        	}
        	catch (Exception e) {e.printStackTrace();}
        }
        
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
            
		//default country
        if(preferences.getString("country", "").equals("")) {
        	//get country
			String localcountry = Locale.getDefault().getCountry();
			// The device's country is kept only if it appears in iso_values. An empty code, or one
			// not in the list, falls back to "US".
			String arraylangapp[] = getResources().getStringArray(R.array.iso_values);
			
			if (Arrays.asList(arraylangapp).contains(localcountry))
			{
				SharedPreferences.Editor putpref = preferences.edit();
				putpref.putString("country", localcountry);
				putpref.commit();
				Log.i(TAG, "country supported - " + localcountry);
			}
			else
			{
				SharedPreferences.Editor putpref = preferences.edit();
				putpref.putString("country", "US");
				putpref.commit();
			}
        }	
        
		//actrunn true
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("actrunning", true);
		Log.i(TAG, "actrunn true");
        editor.commit();
        
		Intent startapp = new Intent(this, newslist.class);
		startActivity(startapp);
		// finish() removes this screen from the back stack, so pressing back in newslist does not
		// return here.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    Log.i(TAG, "on stop");
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "on resume");
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mDbHelper != null) {
            mDbHelper.close();
        }
	}

}
