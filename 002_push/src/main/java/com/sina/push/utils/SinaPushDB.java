/*
 * Stores incoming push messages and string key/value settings in a local SQLite database, through
 * one shared instance built around a DataBaseHelper. Pushed messages are stamped with their cache
 * time on insert, can be checked by msgid to skip duplicates, and are trimmed so the message table
 * stays near MAX_MSG_NUM rows. Settings are read and changed by key in a separate preference
 * table. Every method catches its own errors, logs the stack trace and falls back to a default
 * result instead of throwing.
 */
package com.sina.push.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sina.push.datacenter.DataBaseHelper;
import com.sina.push.response.PushMsgPacket;

public class SinaPushDB {
	
	/**
	 * Created lazily by getInstance and then shared by all callers.
	 */
	private static SinaPushDB instance;
	private DataBaseHelper dbHelper;
	
	public static final String DATABASE_NAME = "sinapush.db";
	public static final int VERSION = 2;
	public static final String TABLENAME_PUSHDATA = "pushdata";
	public static final String TABLENAME_PREFERENCE = "sinapush_preference";
	public static final String KEY = "key";
	public static final String VALUE = "value";

	private static final int MAX_MSG_NUM = 100;

	public static final String KEY_AID = "key.aid";
	public static final String KEY_NEED_REPORT_AID = "key.need.report.aid";
	public static final String KEY_CONNECTION_TYPE = "key.connection.type";
	
	private SinaPushDB(Context context) {
		dbHelper = new DataBaseHelper(context);
	}
	
	/**
	 * Only the first call's context builds the helper; contexts passed on later calls are ignored.
	 */
	public static synchronized SinaPushDB getInstance(Context context) {
		if (instance == null) {
			instance = new SinaPushDB(context);
		}
		return instance;
	}
	
	public void insertPushData(PushMsgPacket packet) {
		SQLiteDatabase db = null;
		try {
			ContentValues values = new ContentValues();
			values.put("msgid", packet.getMsgID());
			values.put("msgdata", packet.getMsgData());
			// Insertion time in milliseconds; insertPushDataWithLimit sorts on it to find the
			// oldest message.
			values.put("cachetime", System.currentTimeMillis());

			db = dbHelper.getWritableDatabase();

			db.insert(TABLENAME_PUSHDATA, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDB(db);
		}
	}

	/**
	 * 查询是不是已经有这条消息，防止重复
	 * 
	 * @param msgid
	 */
	public boolean isMsgExist(String msgid) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			String sql = "select count(*) from " 
					+ TABLENAME_PUSHDATA + "  where msgid = ?";
			db = dbHelper.getWritableDatabase();
			// A null msgid becomes the text "null" here, so it only matches a row whose msgid is
			// that text.
			c = db.rawQuery(sql, new String[] { String.valueOf(msgid) });

			// Stays -1 when the query yields no row, which the check below treats as not existing.
			int count = -1;
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			return count > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCurosr(c);
			closeDB(db);
		}

		// Reached only after an exception, so a failed lookup reports the message as new.
		return false;

	}

	/**
	 * 带限制的插入数据
	 * 
	 * @param packet
	 */
	public void insertPushDataWithLimit(PushMsgPacket packet) {
		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			insertPushData(packet);


			// getCount gives -1 after an SQLException, which never passes the check below, so
			// nothing is trimmed then.
			int count = getCount(TABLENAME_PUSHDATA);

			// At most one row is removed per call: with 101 rows stored, the single oldest is
			// deleted, leaving 100.
			if (count > MAX_MSG_NUM) {
				db = dbHelper.getReadableDatabase();
				// The limit "0,1" with ascending cachetime returns only the oldest row.
				c = db.query(TABLENAME_PUSHDATA, null, null, null, null, null,
						"cachetime asc", "0,1");

				String id = "";
				if (c.moveToFirst()) {
					// The first column of that row is used as the msgid for the delete below.
					id = c.getString(0);
				}
				LogUtil.debug(("insertPushDataWithLimit"));

				if (!TextUtils.isEmpty(id)) {
					db = dbHelper.getWritableDatabase();
					db.delete(TABLENAME_PUSHDATA, "msgid=?", new String[] { id });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCurosr(c);
			closeDB(db);
		}
	}

	public int getCount(String tablename) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			String sql = "select count(*) from " + tablename;
			db = dbHelper.getWritableDatabase();
			c = db.rawQuery(sql, null);

			int count = 0;
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			return count;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeCurosr(c);
			closeDB(db);
		}
		// Reached only after an SQLException; -1 tells callers the count failed.
		return -1;
	}


	public void clearTable(String tablename) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.delete(tablename, null, null);
			LogUtil.debug("SinaPushDB.clearTable: clear table successful");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDB(db);
		}
	}

	public void updateValueByKey(String key, String value) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("value", value);
			// Only changes a row that already exists; if no row has this key, nothing is stored.
			db.update(TABLENAME_PREFERENCE, values, "key=?",
					new String[] { key + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDB(db);
		}
	}

	public String getValueByKey(String key) {
		LogUtil.debug(("SinaPushDB -> getValueByKey"));

		String value ="";
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.getWritableDatabase();
			cursor = db.query(TABLENAME_PREFERENCE,
					null, "key=?", new String[] { key + "" }, null, null, null);

			// An unknown key returns the empty string; an exception returns it too.
			if (cursor.getCount() == 0) {
				return value;
			}

			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("value");
				// Returns null when the stored value column is NULL.
				value = cursor.getString(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCurosr(cursor);
			closeDB(db);
		}
		return value;

	}

	/**
	 * Close errors are logged and swallowed so they never hide the result already computed.
	 */
	private void closeCurosr(Cursor cursor) {
		try {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	private void closeDB(SQLiteDatabase db) {

	}

}
