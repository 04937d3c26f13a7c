/*
 * Gives each subclass a ContentProvider over one SQLite table, kept in its own database file named
 * after that table. The subclass supplies the table name and its CREATE statement. onCreate only
 * builds the open helper. The database file is created and opened the first time query, insert or
 * delete asks for it. Any URI reaches the same table, and inserts and deletes notify that URI so
 * cursors registered by query can refresh. Rows can only be added or removed, because update
 * throws.
 */
package it.jalvolia.newspaper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider over one table, kept in an SQLite database of its own named after it.
 */
abstract class TableProvider extends ContentProvider {

	private final String table;
	private final String createSql;
	private SQLiteOpenHelper mOpenHelper;

	TableProvider(String table, String createSql) {
		this.table = table;
		this.createSql = createSql;
	}

	@Override
	public boolean onCreate() {
		// Each table gets its own file, for example campaign.db or list.db. The version is fixed
		// at 1, so createSql runs only when that file does not exist yet.
		mOpenHelper = new SQLiteOpenHelper(getContext(), table + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(createSql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The URI's path and any appended id are ignored. Selection, projection and sort come only
		// from the arguments.
		Cursor c = mOpenHelper.getReadableDatabase().query(table, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Registers the cursor for change notifications on the caller's URI, which insert and
		// delete fire below.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mOpenHelper.getWritableDatabase().insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on failure. The caller then gets null and no
		// notification is sent.
		if (rowId < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// On success the new row id is appended to the caller's URI, so row 7 inserted at
		// .../campaign comes back as .../campaign/7.
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		// Observers are notified even when no row matched and the count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
