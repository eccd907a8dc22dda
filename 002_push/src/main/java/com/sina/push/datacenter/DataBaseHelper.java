/*
 * Creates and upgrades the SQLite database behind SinaPushProvider. onCreate builds the message
 * cache table and the key/value preference table, then seeds default preference rows; onUpgrade
 * rebuilds both tables on a version increase. Table names come from SinaPushDB constants, except
 * that the preference table's SQL spells its name out. That literal has to match
 * TABLENAME_PREFERENCE, which the seed inserts use.
 */
package com.sina.push.datacenter;

import static com.sina.push.utils.SinaPushDB.DATABASE_NAME;
import static com.sina.push.utils.SinaPushDB.KEY;
import static com.sina.push.utils.SinaPushDB.KEY_AID;
import static com.sina.push.utils.SinaPushDB.KEY_CONNECTION_TYPE;
import static com.sina.push.utils.SinaPushDB.KEY_NEED_REPORT_AID;
import static com.sina.push.utils.SinaPushDB.TABLENAME_PREFERENCE;
import static com.sina.push.utils.SinaPushDB.TABLENAME_PUSHDATA;
import static com.sina.push.utils.SinaPushDB.VALUE;
import static com.sina.push.utils.SinaPushDB.VERSION;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * sinapush.db：push消息表pushdata及键值表sinapush_preference
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	public DataBaseHelper(Context context) {
		// Raising SinaPushDB.VERSION makes SQLiteOpenHelper call onUpgrade on the next open.
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All three columns are text, so cachetime is stored as a string.
		String create_table_sql_pushdata = "create table if not exists "
				+ TABLENAME_PUSHDATA 
				+ " (msgid text,msgdata text,cachetime text)";
		db.execSQL(create_table_sql_pushdata);

		String create_table_sql_preference = "create table if not exists "
				+ "sinapush_preference" + "(key text,value text);";
		// "if not exists" lets onCreate run again safely, as onUpgrade does after its drops.
		db.execSQL(create_table_sql_preference);

		// These seeded rows are the only keys updateValueByKey can change. It updates and
		// never inserts, so an unseeded key stays absent.
		insertPreference(db, KEY_AID, "");

		// The report flag starts as "1" and the connection type as "1"; the aid starts as an empty
		// string.
		insertPreference(db, KEY_NEED_REPORT_AID, "1");

		insertPreference(db, KEY_CONNECTION_TYPE, String.valueOf(1));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version increase drops both tables. Cached messages and stored preferences are
		// lost, and onCreate then reseeds the defaults.
		if (newVersion > oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_PUSHDATA);
			db.execSQL("DROP TABLE IF EXISTS " +"sinapush_preference");
			onCreate(db);
		}
	}

	/**
	 * A failed seed is only printed, so onCreate goes on and that key stays absent.
	 */
	private void insertPreference(SQLiteDatabase db, String key, String value) {
		try {
			ContentValues values = new ContentValues();
			values.put(KEY, key);
			values.put(VALUE, value);
			db.insert(TABLENAME_PREFERENCE, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
