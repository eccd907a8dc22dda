/*
 * Thin wrappers over android.util.Log that share one static tag, so every log line after initTag
 * carries the app id.
 */
package com.sina.push.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * SDK日志输出，tag随应用id变化
 */
public class LogUtil {

	public static final boolean DEBUGB = false;

	private static final String TAG_PREFIX = "SinaPush_";
	/**
	 * Stays the bare prefix until initTag is called. The tag is global, so the last initTag call
	 * sets it for all callers.
	 */
	private static String sTag = TAG_PREFIX;

	public static void initTag(String appid) {
		sTag = TAG_PREFIX + appid;
	}

	public static void verbose(String msg) {
		// String.valueOf turns a null message into the text "null", so these calls do not fail on
		// null.
		Log.v(sTag, String.valueOf(msg));
	}

	public static void debug(String msg) {
		Log.d(sTag, String.valueOf(msg));
	}

	public static void info(String msg) {
		Log.i(sTag, String.valueOf(msg));
	}

	public static void info(String msg, Throwable tr) {
		Log.i(sTag, String.valueOf(msg), tr);
	}

	public static void warning(String msg) {
		Log.w(sTag, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(sTag, String.valueOf(msg));
	}

	public static void error(String msg, Throwable tr) {
		Log.e(sTag, String.valueOf(msg), tr);
	}

	public static String parseException(Exception e) {
		// Returns the full stack trace text, as printStackTrace prints it, so it can go through
		// the string-only log methods.
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
