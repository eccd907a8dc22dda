/*
 * Content provider over the preference table, keyed by the last path segment of the URI. query
 * returns that key's value column, insert and update write it in place or add it, and delete
 * removes it. The caller's projection, selection and sort arguments are always ignored.
 */
package com.sina.push.datacenter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sina.push.utils.SinaPushDB;

/**
 * 键值存储，键为Uri的最后一段，存于sinapush_preference表
 */
public class SinaPushProvider extends ContentProvider {

	public static final String VALUE = SinaPushDB.VALUE;
	private static final String WHERE_KEY = SinaPushDB.KEY + "=?";

	private DataBaseHelper mHelper;

	@Override
	public boolean onCreate() {
		// Only the helper is made here. The database opens on the first getReadableDatabase or
		// getWritableDatabase call.
		mHelper = new DataBaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The cursor has the single VALUE column and no rows when the key is missing.
		return mHelper.getReadableDatabase().query(SinaPushDB.TABLENAME_PREFERENCE, new String[] { VALUE },
				WHERE_KEY, new String[] { uri.getLastPathSegment() }, null, null, null);
	}

	/**
	 * 已有该键时更新，否则插入
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The same URI is returned whether a row was updated or added.
		update(uri, values, null, null);
		return uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String[] key = new String[] { uri.getLastPathSegment() };
		// Every row with that key is updated. For example, if appid exists once, rows is 1 and
		// nothing is inserted; if it is absent, rows is 0 and a new row is added.
		int rows = db.update(SinaPushDB.TABLENAME_PREFERENCE, values, WHERE_KEY, key);
		if (rows == 0) {
			// The values are copied so that adding the key column does not change the caller's
			// ContentValues.
			ContentValues row = new ContentValues(values);
			row.put(SinaPushDB.KEY, key[0]);
			db.insert(SinaPushDB.TABLENAME_PREFERENCE, null, row);
			rows = 1;
		}
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(SinaPushDB.TABLENAME_PREFERENCE, WHERE_KEY,
				new String[] { uri.getLastPathSegment() });
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
