/*
 * Builds the content URIs for the shared appid, gdid and gx_gdid values. The provider uses the
 * last path segment of each URI as the key.
 */
package com.sina.push.datacenter;

import android.content.Context;
import android.net.Uri;

/**
 * 进程间共享数据（appid、gdid）的ContentProvider地址，authority为 包名 + ".sinapush.provider"
 */
public class Const {

	public static final String AUTHORITY_SUFFIX = ".sinapush.provider";

	public static Uri get_URI_APPID(Context context) {
		return getUri(context, "appid");
	}

	public static Uri get_URI_GDID(Context context) {
		return getUri(context, "gdid");
	}

	public static Uri get_URI_GX_GDID(Context context) {
		return getUri(context, "gx_gdid");
	}

	private static Uri getUri(Context context, String key) {
		return Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX + "/" + key);
	}
}
