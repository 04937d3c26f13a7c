/*
 * Declares the contract for the content provider under AUTHORITY: a single list table addressed by
 * CONTENT_URI, its column names, and a default order that puts the newest download first.
 * BaseColumns supplies the _ID and _COUNT column names.
 */
package it.jalvolia.newspaper;

import android.net.Uri;
import android.provider.BaseColumns;

public class Newspaper_cp {
	public final static String AUTHORITY = "it.jalvolia.newspaper.newsprovider";
	/**
	 * Private constructors on both classes keep them as constant holders that are never
	 * instantiated.
	 */
	private Newspaper_cp() {}
	public final static class NewsColumns implements BaseColumns {
		private NewsColumns() {}
		/**
		* The content:// style URL for this table
		*/
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY+ "/list");
		/**
		* The default sort order for this table
		*/
		public static final String DEFAULT_SORT_ORDER = "download_time DESC"; 
		/**
		* The thumbnail article
		*/
		public static final String THUMBNAIL = "thumbnail";
		/**
		* The modified date
		*/
		public static final String MODIFIED_DATE = "modified";
		/**
		* The locator
		*/
		public static final String LOCATOR = "locator";
		/**
		* The online locator (url...)
		*/
		public static final String ONLINE_URL = "online_url";
		/**
		* The title article
		*/
		public static final String TITLE = "title";
		/**
		* The type of list
		*/
		public static final String TYPE = "list_type";
		/**
		* The type of download (wiki or news)
		*/
		public static final String WIKIORNEWS = "app";
		/**
		* The timestamp for when the article was downloaded
		*/
		public static final String DOWNLOAD_TIME = "download_time";
		}
}
