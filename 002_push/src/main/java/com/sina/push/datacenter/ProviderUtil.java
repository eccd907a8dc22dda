/*
 * Reads and writes single preference values through the content resolver, so every caller reaches
 * the same SinaPushProvider. Failures are logged, never thrown, and a failed read gives an empty
 * string.
 */
package com.sina.push.datacenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sina.push.utils.LogUtil;

/**
 * 读写SinaPushProvider中的键值
 */
public class ProviderUtil {

	private Context mContext;

	public ProviderUtil(Context context) {
		mContext = context;
	}

	/**
	 * 没有值或读取失败时返回空串
	 */
	public String getProviderValue(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			// The provider projects only the value column, so column 0 holds the value. If the key
			// has several rows, the first one wins.
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			LogUtil.error("getProviderValue " + uri + ": " + e.getMessage());
		} finally {
			// The cursor is closed in finally, which also covers the early return.
			if (cursor != null) {
				cursor.close();
			}
		}
		return "";
	}

	public void setProviderValue(Uri uri, String value) {
		try {
			ContentValues values = new ContentValues();
			values.put(SinaPushProvider.VALUE, value);
			// The provider's insert updates the key's row, or adds one when none exists. A null
			// value is stored as null.
			mContext.getContentResolver().insert(uri, values);
		} catch (Exception e) {
			LogUtil.error("setProviderValue " + uri + ": " + e.getMessage());
		}
	}
}
