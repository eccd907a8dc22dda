/*
 * Reads the preferred mobile access point from the telephony content provider and turns its proxy
 * user and password into an HTTP Basic proxy header.
 */
package com.sina.push.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

/**
 * 移动网络接入点工具
 */
public class ApnUtil {

	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	/**
	 * 当前接入点配置了代理及用户名时，返回代理认证头（Basic），否则为null
	 */
	public static String userProxy(Context context) {
		// Returns null when there is no row, no proxy or no user. For user "u" and password "p",
		// the credentials "u:p" encode to "Basic dTpw". Any failure of the query, such as a
		// missing permission, is logged and also gives null. The finally block closes the cursor
		// in every case.
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(PREFERRED_APN_URI,
					new String[] { "proxy", "user", "password" }, null, null, null);
			if (cursor == null || !cursor.moveToFirst() || TextUtils.isEmpty(cursor.getString(0))
					|| TextUtils.isEmpty(cursor.getString(1))) {
				return null;
			}
			String credentials = cursor.getString(1) + ":" + cursor.getString(2);
			return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		} catch (Exception e) {
			LogUtil.error("ApnUtil.userProxy: " + e.getMessage());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
