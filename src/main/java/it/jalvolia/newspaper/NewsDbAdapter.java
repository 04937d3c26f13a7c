/*
 * Keeps a SQLite list of newspaper sources in the table newspaper, where favourites carry mynews =
 * 1, and refreshes that list country by country from the staging table newsupdate while keeping
 * the favourites. open() must run before any other method, because every query goes through the
 * database handle it stores. The update and restore methods build, fill and drop helper tables
 * (newsmiei, onlypref, newsprefs, newspaperbk) inside transactions. They call isTableExists to
 * find leftover tables and drop or reuse them. Most fetch methods return cursors already moved to
 * the first row, and the caller must close them.
 */
package it.jalvolia.newspaper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NewsDbAdapter {
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_URL = "url";
	public static final String KEY_URLNOMOB = "urlnomob";
	public static final String KEY_COUNTRYISO = "countryiso";
	public static final String KEY_RANK = "rank";
	public static final String KEY_MYNEWS = "mynews";
	public static final String KEY_MOBILE = "mobile";
	public static final String KEY_COUNTRY = "country";
	public static final String google = "http://news.google.it/news?edchanged=1&ned=";
	public static final String googlemob = "http://www.google.com/m/news?source=mobileproducts&ned=";
	
	private static final String TAG = "NewsDbAdapter";
	private DatabaseHelper mDbHelper;
	/**
	 * Static, so every adapter instance shares the handle set by the most recent open(); each
	 * method below reads it directly.
	 */
	private static SQLiteDatabase mDb;
	
	private static final String DATABASE_NAME = "news";
	private static final String DATABASE_TABLE = "newspaper";
	private static final String DATABASE_TABLE_UPDATE = "newsupdate";
	/**
	 * Opening a database stored with a lower number makes SQLiteOpenHelper run onUpgrade once
	 * before getWritableDatabase returns.
	 */
	private static final int DATABASE_VERSION = 6;
	
	/**
	 * mynews and mobile are not null with defaults 0 and 1, so a row inserted without them is a
	 * mobile non-favourite.
	 */
	private static final String DATABASE_CREATE = "create table newspaper (_id integer primary key autoincrement, "
			+ "name text not null, url text not null, urlnomob text, countryiso text not null, rank int, mynews int DEFAULT '0' not null, "
			+ "mobile int DEFAULT '1' not null, country text, urlfeedrss text);";
	
	/**
	 * Same columns as newspaper but with nullable mynews and mobile; it holds the incoming list
	 * that doUpdateforCountry merges in.
	 */
	private static final String DATABASE_FORUPDATE = "create table newsupdate (_id integer primary key autoincrement, "
			+ "name text not null, url text not null, urlnomob text, countryiso text not null, rank int, mynews int DEFAULT '0', "
			+ "mobile int DEFAULT '1', country text, urlfeedrss text);";
	
	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // newsupdate is created up front because doUpdateforCountry inserts into it without
            // checking that it exists.
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_FORUPDATE);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Keeps only the favourites across the upgrade: newspaper is copied into newsmiei and
        	// emptied, the copy loses every row with mynews 0, and the rest goes back. For
        	// example, 10 rows with 3 favourites leave 3 rows. _id is not copied, so those rows
        	// get new ids.
        	Log.w(TAG, "Upgrading database dalla versione " + oldVersion
                    + " alla " + newVersion);
        	db.beginTransaction();
        	db.execSQL("CREATE TABLE newsmiei (_id integer primary key autoincrement, "
        			+ "name text not null, url text not null, urlnomob text, countryiso text not null, rank int, mynews int DEFAULT '0', "
        			+ "mobile int DEFAULT '1', country text);");
        	db.execSQL("INSERT INTO newsmiei (name, url, urlnomob, countryiso, rank, mynews, mobile, country) " +
        			"SELECT name, url, urlnomob, countryiso, rank, mynews, mobile, country FROM newspaper;");
        	db.execSQL("DELETE FROM newspaper;");
        	db.execSQL("DELETE FROM newsmiei WHERE mynews = '0';");
        	db.execSQL("INSERT INTO newspaper (name, url, urlnomob, countryiso, rank, mynews, mobile, country) " +
        			"SELECT name, url, urlnomob, countryiso, rank, mynews, mobile, country FROM newsmiei;");
        	db.execSQL("DROP TABLE newsmiei;");
        	// Adds the urlfeedrss column and the newsupdate table, which the current schema needs.
        	db.execSQL("ALTER TABLE newspaper ADD COLUMN urlfeedrss text;");
        	db.execSQL("CREATE TABLE newsupdate (_id integer primary key autoincrement, "
					+ "name text not null, url text not null, urlnomob text, countryiso text not null, rank int, mynews int DEFAULT '0' not null, "
					+ "mobile int DEFAULT '1' not null, country text, urlfeedrss text);");
        	db.setTransactionSuccessful();
        	db.endTransaction();
        	}
        }
    
	
	public NewsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
	
	/**
	 * getWritableDatabase creates the database or upgrades it on the first call and throws
	 * SQLException if it cannot be opened.
	 */
	public NewsDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;	
    }
	
	 public void close() {
	        mDbHelper.close();
	 }
	
	 //Crea un news
	public long createNews(String name, String url,String countryiso, int mynews, String country, int rank, int mobile) {
		// urlnomob and urlfeedrss are left null. insert returns the new row id, or -1 if the row
		// could not be written.
		ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_URL, url);
        initialValues.put(KEY_COUNTRYISO, countryiso);
        initialValues.put(KEY_MYNEWS, mynews);
        initialValues.put(KEY_COUNTRY, country);
        initialValues.put(KEY_RANK, rank);
        initialValues.put(KEY_MOBILE, mobile);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	/**
	 * Runs all statements as one unit. If any throws, endTransaction in the finally block rolls
	 * everything back and the exception reaches the caller, so a count is returned only when every
	 * statement succeeded. An empty array returns 0.
	 */
	public Integer execSQL(String[] ra_sql) {
		Integer count = 0;
		mDb.beginTransaction();
		try {
			for (String sql : ra_sql) {
				mDb.execSQL(sql);
				count += 1;
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		return count;
	}
	
	/*
	 * Il seguente metodo elimina i duplicati dei preferiti
	 * dalla tabella contenente le news per permettere l'aggiornamento del database
	 */
	public boolean RemoveDuplicateNotPref() {
		// Returns false when a statement inside the transaction throws, and in that case the
		// favourite rows stay as they were.
		boolean control_bk = true;
		try {
			// A newsprefs table left over from an earlier run would make the CREATE TABLE AS below
			// fail, so it is dropped first.
			boolean newsprefexist = isTableExists("newsprefs");
			if (newsprefexist) {
		    	mDb.execSQL("DROP TABLE newsprefs;");
			}
			mDb.beginTransaction();
	    	mDb.execSQL("CREATE TABLE newsprefs AS SELECT * FROM newspaper WHERE mynews = '1';");
	    	// Removes every row whose name matches a favourite, including the favourites
	    	// themselves. For example, a favourite "X" and a non-favourite "X" are both deleted,
	    	// and the next insert puts back only the favourite, with a new _id.
	    	mDb.execSQL("DELETE FROM newspaper WHERE name = (SELECT newsprefs.name FROM newsprefs WHERE newsprefs.name = newspaper.name);");
	    	mDb.execSQL("INSERT INTO newspaper (name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss) " +
	    			"SELECT name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss FROM newsprefs;");
	    	mDb.execSQL("DROP TABLE newsprefs;");
			mDb.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			control_bk = false;
		} finally {
			mDb.endTransaction();
		}
		return control_bk;
	}
	
	/**
	 * Returns false when the copy fails; the transaction then rolls back and the previous backup
	 * contents stay.
	 */
	public boolean dobackup() {
		boolean control_bk = true;
		boolean bkexist = isTableExists("newspaperbk");	
		if (bkexist) {
			try {
				mDb.beginTransaction();
				mDb.execSQL("DELETE FROM newspaperbk");
				// _id is not listed, so the backup rows do not keep the ids they had in newspaper.
				mDb.execSQL("INSERT INTO newspaperbk (name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss) " +
		    			"SELECT name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss FROM newspaper;");
				mDb.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
				control_bk = false;
			} finally {
				mDb.endTransaction();
			}
		} else {
			try {
				mDb.beginTransaction();
	    		// CREATE TABLE AS copies the column names, declared types and rows, _id included,
	    		// but no primary key, defaults or not-null constraints.
	    		mDb.execSQL("CREATE TABLE newspaperbk AS SELECT * FROM newspaper;");
				mDb.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
				control_bk = false;
			} finally {
				mDb.endTransaction();
			}
		}
		return control_bk;
	}

	/**
	 * Expects newsupdate to hold the new list for the given countryiso. Favourites of that country
	 * keep their own row data except url, urlnomob and urlfeedrss, which come from newsupdate.
	 * Non-favourites of the country are replaced by the new list, and other countries are
	 * untouched. Example: newspaper has A (favourite, it), B (it) and C (favourite, fr), and
	 * newsupdate has A' and D. Then B goes, A takes A's urls, A' is dropped, D is added, and the
	 * result C, A, D returns 3.
	 */
	public int doUpdateforCountry(String country) {
		int count = 0;
		try {
			mDb.beginTransaction();
			//elimina i giornali della nazione che non sono nei preferiti
	    	mDb.execSQL("DELETE FROM newspaper WHERE mynews = '0' AND countryiso = ?;", new Object[] {country});
	    	
	    	//crea una tabella di appoggio contenente tutti i giornali
	    	boolean newsmieiexist = isTableExists("newsmiei");
	    	if (newsmieiexist) {
		    	mDb.execSQL("DROP TABLE newsmiei;");
			}
	    	
	    	mDb.execSQL("CREATE TABLE newsmiei (_id integer primary key autoincrement, "
	    			+ "name text not null, url text not null, urlnomob text, countryiso text not null, rank int, mynews int DEFAULT '0', "
	    			+ "mobile int DEFAULT '1', country text, urlfeedrss text);");
		
	    	mDb.execSQL("INSERT INTO newsmiei (name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss) " +
	    			"SELECT name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss FROM newspaper;");
	    	mDb.execSQL("DELETE FROM newspaper;");
	    	
	    	//crea una tabella con solo i preferiti della nazione
	    	boolean onlyprefexist = isTableExists("onlypref");
	    	if (onlyprefexist) {
		    	mDb.execSQL("DROP TABLE onlypref;");
			}
	    	// Built from newsmiei because newspaper has just been emptied.
	    	mDb.execSQL("CREATE TABLE onlypref AS SELECT * FROM newsmiei WHERE mynews = '1' AND countryiso = ?;", new Object[] {country});
	    	// Favourites that the new list lacks keep their own url, urlnomob and urlfeedrss.
	    	mDb.execSQL("INSERT INTO newsupdate (name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss) " +
	    			"SELECT name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss FROM onlypref " +
	    			"WHERE name NOT IN (SELECT name FROM newsupdate);");
	    	
	    	//aggiorna url, urlnomob e urlfeedrss dei preferiti con i valori di newsupdate
	    	mDb.execSQL("UPDATE onlypref SET url = (SELECT newsupdate.url FROM newsupdate WHERE newsupdate.name = onlypref.name);");
	    	mDb.execSQL("UPDATE onlypref SET urlnomob = (SELECT newsupdate.urlnomob FROM newsupdate WHERE newsupdate.name = onlypref.name);");
	    	mDb.execSQL("UPDATE onlypref SET urlfeedrss = (SELECT newsupdate.urlfeedrss FROM newsupdate WHERE newsupdate.name = onlypref.name);");
	    	
	    	//resetta la tabella dei valori indicizzati eliminando i preferiti della determinata nazione
	    	mDb.execSQL("DELETE FROM newsmiei WHERE mynews = '1' AND countryiso = ?;", new Object[] {country});
	    	// Puts the favourites back into the working copy with their refreshed urls; mynews,
	    	// rank and country stay as the user had them.
	    	mDb.execSQL("INSERT INTO newsmiei (name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss) " +
	    			"SELECT name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss FROM onlypref;");
	    	
	    	//rimuove da newsupdate i preferiti appena aggiornati e ricostruisce newspaper
	    	mDb.execSQL("DELETE FROM newsupdate WHERE name = (SELECT onlypref.name FROM onlypref WHERE onlypref.name = newsupdate.name);");
	    	// By now newsupdate holds only new entries that are not favourites, so no name is
	    	// added twice.
	    	mDb.execSQL("INSERT INTO newsmiei (name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss) " +
	    			"SELECT name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss FROM newsupdate;");
	    	mDb.execSQL("INSERT INTO newspaper (name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss) " +   	
	    			"SELECT name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss FROM newsmiei;");
	    	mDb.execSQL("DROP TABLE newsmiei;");
	    	mDb.execSQL("DROP TABLE onlypref;");   
	    	mDb.setTransactionSuccessful();
	    	// Counted inside the transaction after the rebuild, so the figure is the size of the
	    	// whole table, every country included. On an SQLException the method returns 0
	    	// instead.
	    	Cursor countcursor = this.fetchAllNews();
	    	count = countcursor.getCount();
	    	countcursor.close();

		} catch (SQLException e) {

			e.printStackTrace();
			count = 0;
		} finally {
			mDb.endTransaction();
		}
		Log.i(TAG, "doUpdateforCountry - " + count);
		return count;
	}
	
	/*
	 * Il seguente metodo elimina la tabella di backup
	 */	
	public boolean deleteNewspaperbk() {
		boolean ctrl = true;
		try {
			mDb.execSQL("DROP TABLE newspaperbk;");
    	} catch (SQLException e) {
			e.printStackTrace();
		}
		return ctrl;
	}
	
	/**
	 * doUpdateforCountry leaves its input in newsupdate, so this empties it before the next
	 * country's list is loaded.
	 */
	public boolean deleteRowsNewsupdate() {
		boolean ctrl = true;
		try {
			mDb.execSQL("DELETE FROM newsupdate;");
    	} catch (SQLException e) {
			e.printStackTrace();
		}
		return ctrl;
	}

	
	/**
	 * The rows of newspaper are replaced with the backup rows. If newspaper is missing, it is
	 * recreated with nullable mynews and mobile before the copy.
	 */
	public boolean replaceNewspaperWithBackup() {
		boolean ctrl = true;
		boolean newspaperexist = isTableExists("newspaper");
		if (newspaperexist) {
			try {
				mDb.beginTransaction();
		    	mDb.execSQL("DELETE FROM newspaper;");
		    	// _id is not copied, so the restored rows get new ids.
		    	mDb.execSQL("INSERT INTO newspaper (name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss) " +
		    			"SELECT name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss FROM newspaperbk;");
		    	// The drop belongs to the same transaction, so a failed restore leaves the backup
		    	// in place for another attempt.
		    	mDb.execSQL("DROP TABLE newspaperbk;");
				mDb.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
				ctrl = false;
			} finally {
				mDb.endTransaction();
			}
		} else {
			try {
				mDb.beginTransaction();
		    	mDb.execSQL("CREATE TABLE newspaper (_id integer primary key autoincrement, "
		    			+ "name text not null, url text not null, urlnomob text, countryiso text not null, rank int, mynews int DEFAULT '0', "
		    			+ "mobile int DEFAULT '1', country text, urlfeedrss text);");
		    	mDb.execSQL("INSERT INTO newspaper (name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss) " +
		    			"SELECT name, url, urlnomob, countryiso, rank, mynews, mobile, country, urlfeedrss FROM newspaperbk;");
		    	mDb.execSQL("DROP TABLE newspaperbk;");
				mDb.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
				ctrl = false;
			} finally {
				mDb.endTransaction();
			}
		}
		return ctrl;
	}

	//Elimina un news
	public boolean deleteNews(long rowId) {

		// Returns true only when a row with that id existed and was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Returns the rows without sorting and without moving the cursor; doUpdateforCountry uses it
	 * only to count them.
	 */
	public Cursor fetchAllNews() {

		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,
				KEY_NAME, KEY_URL, KEY_COUNTRYISO}, 
				null, null, null, null, null);
	}

	public Cursor fetchWorldNews() throws SQLException {

		// Returns rows with rank 1, sorted by name. On an empty result moveToFirst finds no row,
		// so callers should check getCount before reading.
		Cursor mCursor =

				mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,
						KEY_NAME, KEY_URL, KEY_COUNTRYISO, KEY_RANK, KEY_MOBILE},
						KEY_RANK + " = '1'", null,
						null, null, KEY_NAME);
		if (mCursor != null) {
			mCursor.moveToFirst();
        }
		return mCursor;
	}
	
	public Cursor fetchPrefsNews() throws SQLException {

		Cursor mCursor =

				mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,
						KEY_NAME, KEY_URL, KEY_COUNTRYISO, KEY_RANK, KEY_MOBILE, KEY_MYNEWS, KEY_COUNTRY},
						KEY_MYNEWS + " = '1'", null,
						null, null, KEY_NAME);
		if (mCursor != null) {
			mCursor.moveToFirst();
        }
		return mCursor;
	}
	
	public Cursor fetchCountryNewsNotPref(String country) throws SQLException {

		// Returns the country's non-favourites, sorted by name. String.valueOf turns a null
		// country into the text "null", which is then used as the match value.
		Cursor mCursor =

				mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,
						KEY_NAME, KEY_URL, KEY_COUNTRYISO, KEY_MOBILE, KEY_MYNEWS, KEY_COUNTRY},
						KEY_COUNTRYISO + " = ? AND " + KEY_MYNEWS + " = 0", new String[] {String.valueOf(country)},
						null, null, KEY_NAME);
		if (mCursor != null) {
			mCursor.moveToFirst();
        }
		return mCursor;
	}
	
	public Cursor fetchCountryNews(String country, String search) throws SQLException {
		
		String searchctrl = search;
		Cursor mCursor;
		
		// Doubling single quotes keeps a name such as L'Eco inside the quoted LIKE literal.
		if (searchctrl.contains("'")) {
			searchctrl = searchctrl.replace("'", "''");
		}

				// Returns names that start with the search text, which SQLite's LIKE matches
				// without regard to ASCII case; an empty search matches every name of the country.
				// Grouping by name returns one row for names that appear more than once. A null
				// search throws at contains above.
				mCursor = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,
						KEY_NAME, KEY_URL, KEY_COUNTRYISO, KEY_MOBILE, KEY_MYNEWS, KEY_COUNTRY},
						KEY_NAME + " LIKE '" + searchctrl + "%' AND " + KEY_COUNTRYISO + " = ?", new String[] {String.valueOf(country)},
						KEY_NAME, null, KEY_NAME);
		
		if (mCursor != null) {
			mCursor.moveToFirst();
        }
		return mCursor;
	}
	
	public Cursor fetchCountry() throws SQLException {

		// Grouping by countryiso returns one row per country, sorted by country name; SQLite
		// decides which row supplies _id, name and url for each group.
		Cursor mCursor =

				mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,
						KEY_NAME, KEY_URL, KEY_COUNTRYISO, KEY_COUNTRY}, null, null,
						KEY_COUNTRYISO, null, KEY_COUNTRY);
		if (mCursor != null) {
			mCursor.moveToFirst();
        }
		return mCursor;
	}

	public Cursor fetchNews(long rowId) throws SQLException {

		// Matching on the primary key returns at most one row; this is the only fetch that
		// includes urlnomob.
		Cursor mCursor =

				mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
						KEY_NAME, KEY_URL, KEY_URLNOMOB, KEY_COUNTRYISO, KEY_MOBILE, KEY_COUNTRY}, KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchMyNews(long rowId) throws SQLException {

		// Gives the favourite flag and rank of one row.
		Cursor mCursor =

				mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
						KEY_MYNEWS, KEY_RANK}, KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}


	public boolean updateNews(long rowId, String name, String url, String country, int mynews, int rank) {

		// The country argument is written to countryiso; urlnomob, mobile, country and urlfeedrss
		// stay unchanged.
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_URL, url);
		args.put(KEY_COUNTRYISO, country);
		args.put(KEY_MYNEWS, mynews);
		args.put(KEY_RANK, rank);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean addprefs(long rowId, int mynews) {

		// Changes only the favourite flag. The fetch methods look for exactly 1 (favourite) or 0
		// (not favourite), so any other value appears in neither list.
		ContentValues args = new ContentValues();
		args.put(KEY_MYNEWS, mynews);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean isTableExists(String tableName) {
		   boolean isExist = false;
		   // sqlite_master also lists indexes under the name of their table, so DISTINCT collapses
		   // them to one row. The = comparison is case-sensitive.
		   Cursor cursor =  mDb.rawQuery(
		     "SELECT DISTINCT tbl_name FROM " +
		     "sqlite_master WHERE tbl_name = ?", new String[] {String.valueOf(tableName)});
		   if(cursor!=null) {
		    if(cursor.getCount()>0) {
		     isExist = true;
		    }
		    cursor.close();
		   }
		   return isExist;
		  }
	
}
