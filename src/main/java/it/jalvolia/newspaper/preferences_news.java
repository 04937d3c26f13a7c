/*
 * Shows the app's global settings screen, which is built entirely from the preferences_global XML
 * resource.
 */
package it.jalvolia.newspaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class preferences_news extends PreferenceActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_global);
	}	
}
