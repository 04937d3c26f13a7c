/*
 * Opens in Newsarticoli the newspaper whose row id arrives as the "_id" extra, then finishes at
 * once. The row's name, mobile URL and desktop URL are read and the cursor is closed before the
 * intent is built.
 */
package it.jalvolia.newspaper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Opens the newspaper of the row given as "_id" in Newsarticoli, with its desktop URL in desktop
 * mode where the row has one, and hands Newsarticoli's result on to the caller.
 */
public class News extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter works on the connection newslist opened; it is neither opened nor closed here.
		NewsDbAdapter mDbHelper = new NewsDbAdapter(this);
		// A missing "_id" extra falls back to id 0.
		Cursor news = mDbHelper.fetchNews(getIntent().getLongExtra("_id", 0));
		String name = news.getString(news.getColumnIndexOrThrow(NewsDbAdapter.KEY_NAME));
		String url = news.getString(news.getColumnIndexOrThrow(NewsDbAdapter.KEY_URL));
		String urlnomob = news.getString(news.getColumnIndexOrThrow(NewsDbAdapter.KEY_URLNOMOB));
		news.close();

		String urltype = PreferenceManager.getDefaultSharedPreferences(this).getString("url", "");
		// The "url" preference, set to "notmobile" by the list's mode toggle, picks the desktop
		// URL. A null or empty desktop URL keeps the mobile one.
		if (urltype.equals("notmobile") && urlnomob != null && urlnomob.length() > 0) {
			url = urlnomob;
		}

		Intent articoli = new Intent(this, Newsarticoli.class);
		articoli.putExtra("URL", url);
		articoli.putExtra("name", name);
		// Because this activity finishes right after starting Newsarticoli, the forward flag makes
		// Newsarticoli's result go straight to whoever started News.
		articoli.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(articoli);
		finish();
	}
}
