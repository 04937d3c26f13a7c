/*
 * Holds the pages saved for offline reading in table "list" of database list.db. DOWNLOAD_TIME is
 * an INTEGER, which the reading list formats as epoch milliseconds.
 */
package it.jalvolia.newspaper;

import it.jalvolia.newspaper.Newspaper_cp.NewsColumns;

/**
 * The pages saved for offline reading, at Newspaper_cp.NewsColumns.CONTENT_URI.
 */
public class NewsProvider extends TableProvider {

	public NewsProvider() {
		super("list", "CREATE TABLE list (" + NewsColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ NewsColumns.TITLE + " TEXT, " + NewsColumns.LOCATOR + " TEXT, "
				+ NewsColumns.ONLINE_URL + " TEXT, " + NewsColumns.THUMBNAIL + " BLOB, "
				+ NewsColumns.TYPE + " TEXT, " + NewsColumns.WIKIORNEWS + " TEXT, "
				+ NewsColumns.DOWNLOAD_TIME + " INTEGER, " + NewsColumns.MODIFIED_DATE + " INTEGER);");
	}
}
