/*
 * Lists the pages saved for offline reading and opens the chosen one in Newsarticoli. onCreate
 * queries the saved-pages provider in its default sort order and binds each row's title and
 * download time. A ViewBinder turns the stored time into readable text. A tap rebuilds the saved
 * copy's file path from the row's locator, newsapp/<locator>/index.html under external storage. It
 * then starts Newsarticoli with the same "URL" and "name" extras that News sends for an online
 * page.
 */
package it.jalvolia.newspaper;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import it.jalvolia.newspaper.Newspaper_cp.NewsColumns;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * The pages saved for offline reading, newest first. A tap opens the saved copy in Newsarticoli.
 */
public class MyReadingListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_main);

		// managedQuery ties the cursor to this activity's lifecycle, so the adapter can hold it
		// without closing it here.
		Cursor cursor = managedQuery(NewsColumns.CONTENT_URI, null, null, null,
				NewsColumns.DEFAULT_SORT_ORDER);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.offline_list_item, cursor,
				new String[] { NewsColumns.TITLE, NewsColumns.DOWNLOAD_TIME },
				new int[] { R.id.title, R.id.download_time });
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Returning false for every other column lets SimpleCursorAdapter bind it as plain
				// text. Only DOWNLOAD_TIME is read as a long in epoch milliseconds and formatted
				// in the device's locale, so a stored 0 would show the epoch start.
				if (columnIndex != cursor.getColumnIndexOrThrow(NewsColumns.DOWNLOAD_TIME)) {
					return false;
				}
				((TextView) view).setText(DateFormat.getDateTimeInstance().format(
						new Date(cursor.getLong(columnIndex))));
				return true;
			}
		});
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// For a SimpleCursorAdapter, getItem returns the shared cursor already moved to the tapped
		// row, so the reads below come from that row.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		String locator = cursor.getString(cursor.getColumnIndexOrThrow(NewsColumns.LOCATOR));
		// This must match the folder the save step writes into, or the intent points at a missing
		// file.
		File page = new File(Environment.getExternalStorageDirectory(), "newsapp/" + locator + "/index.html");

		Intent i = new Intent(this, Newsarticoli.class);
		// The file is passed as a file: URI string, so Newsarticoli loads the local copy instead
		// of a web address.
		i.putExtra("URL", Uri.fromFile(page).toString());
		i.putExtra("name", cursor.getString(cursor.getColumnIndexOrThrow(NewsColumns.TITLE)));
		startActivity(i);
	}
}
