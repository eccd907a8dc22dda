/*
 * Static helpers for the push SDK. They resolve service intents, build app and device identity
 * strings, convert bytes and streams, build a multipart form body and scale notification images. A
 * file cache for images is keyed by the MD5 of their URL: loadBitmap reads it, falling back to
 * HttpManager.downloadImage, and only saveImageFile writes to it.
 */
package com.sina.push.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.sina.push.datacenter.Configration;
import com.sina.push.net.http.HttpManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * SDK工具方法
 */
public class SinaPushUtil {

	private static final String WEIBO_PACKAGE = "com.sina.weibo";
	/**
	 * The appid that isSAEVersion compares against.
	 */
	private static final String APPID_MPS = "1004";

	/**
	 * 隐式的服务Intent转为显式：取本包内第一个匹配的服务组件
	 */
	public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
		// Copies the intent so the caller's one is left unchanged, and limits resolution to this
		// app's package. If no service resolves, the result has the package set but no component.
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(explicitIntent, 0);
		if (services != null && services.size() > 0) {
			explicitIntent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName,
					services.get(0).serviceInfo.name));
		}
		return explicitIntent;
	}

	/**
	 * 应用id不是1004（微博）时为SAE版本
	 */
	public static boolean isSAEVersion(Context context) {
		// A missing appid also counts as SAE, since equals with null is false.
		return !APPID_MPS.equals(PreferenceUtil.getInstance(context).getAppid());
	}

	/**
	 * 是否运行在微博客户端中
	 */
	public static boolean isWeiboVersion(Context context) {
		return WEIBO_PACKAGE.equals(context.getPackageName());
	}

	public static String createMpsUA(Context context) {
		// For manufacturer "X", model "Y" and release "9", the result is "X-Y__sinapush__", then
		// the SDK version, then "__android__9".
		return new StringBuilder(Build.MANUFACTURER).append("-").append(Build.MODEL)
				.append("__sinapush__").append(Configration.SDK_VERSION)
				.append("__android__").append(Build.VERSION.RELEASE).toString();
	}

	public static String getLangue(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// Locale.toString gives forms like "fr_FR", which is the value the language test expects
		// to be stored.
		return locale == null ? null : locale.toString();
	}

	public static String getDeviceMac(Context context) {
		// Any failure, including a missing Wi-Fi service or permission, yields an empty string
		// rather than null.
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			LogUtil.error("getDeviceMac: " + e.getMessage());
			return "";
		}
	}

	public static String getDeviceSerial(Context context) {
		// Reads ANDROID_ID from the secure settings, which gives null when the setting is absent.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getLocalIp(Context context) {
		try {
			// Returns the first non-loopback address that is 4 bytes long, so IPv6 addresses are
			// skipped. With no such address, or on error, the result is the empty string.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error("getLocalIp: " + e.getMessage());
		}
		return "";
	}

	public static boolean isSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getDirectoryFileSize(File dir) {
		// Sums file lengths recursively. listFiles returns null for a non-directory or an
		// unreadable one, which counts as 0. A directory holding a 10-byte file and a subdirectory
		// with a 5-byte file gives 15.
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getDirectoryFileSize(f) : f.length();
			}
		}
		return size;
	}

	public static String getFormatStrings(String[] strings) {
		// Gives "[a, b]" for {"a", "b"} and "null" for a null array.
		return Arrays.toString(strings);
	}

	/**
	 * 4字节大端序转int
	 */
	public static int byte2Int(byte[] b) {
		// Needs at least four bytes and reads only the first four. {0, 0, 1, 2} gives 258, and a
		// first byte of 0x80 or more gives a negative int.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static void printByte2HexString(String tag, byte[] data) {
		if (data == null) {
			LogUtil.verbose(tag + ": null");
			return;
		}
		StringBuilder sb = new StringBuilder(tag).append(": ");
		for (byte b : data) {
			// Each byte becomes two hex digits and a space, so {10, -1} under tag "t" logs "t: 0a
			// ff ".
			sb.append(String.format("%02x ", b & 0xff));
		}
		LogUtil.verbose(sb.toString());
	}

	/**
	 * 表单字段（字符串参数）按multipart格式拼接，各段以boundary分隔
	 */
	public static String encodePostBody(Bundle params, String boundary) {
		// Writes only String values and silently skips other types. The boundary line goes only
		// between fields, so the caller must add the opening and closing boundaries. Two fields
		// give one part, then "\r\n--" with the boundary and "\r\n", then the other part.
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (!(value instanceof String)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("\r\n--").append(boundary).append("\r\n");
			}
			sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n").append(value);
		}
		return sb.toString();
	}

	public static String streamToStr(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		// Reads until end of stream and decodes the whole buffer as UTF-8 at once, so a multi-byte
		// character split across reads stays intact. The stream is not closed here.
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toString("UTF-8");
	}

	/**
	 * 图片先取本地缓存，没有再下载
	 */
	public static Bitmap loadBitmap(String url) {
		// A cached file that fails to decode falls through to the download. The downloaded image
		// is not stored here; saveImageFile does that.
		File file = getImageFile(url);
		if (file.exists()) {
			Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bm != null) {
				return bm;
			}
		}
		return HttpManager.downloadImage(url);
	}

	public static void saveImageFile(String url, Bitmap bm) {
		File file = getImageFile(url);
		// Creates the cache directories on first use.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			// A failure to open the file is logged and the image is not cached; errors on close
			// are ignored.
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			LogUtil.error("saveImageFile: " + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static File getImageFile(String url) {
		// The file name is the 32-character MD5 hex of the URL, so each URL maps to one fixed path
		// under the external storage root.
		return new File(Environment.getExternalStorageDirectory(), "sina/push/images/" + MD5.hexdigest(url));
	}

	/**
	 * 按屏幕宽度等比缩放通知背景图
	 */
	public static Bitmap resizeBitmap(Context context, Bitmap bitmap) {
		// A zero width would divide by zero below, so it returns null, the same as for a null
		// bitmap.
		if (bitmap == null || bitmap.getWidth() == 0) {
			return null;
		}
		int width = context.getResources().getDisplayMetrics().widthPixels;
		// Keeps the aspect ratio at screen width: a 200x100 bitmap on a 1080-pixel-wide screen
		// becomes 1080x540.
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		// Integer division can give 0 for a very wide image, and createScaledBitmap rejects a zero
		// height, so the height is raised to 1.
		return Bitmap.createScaledBitmap(bitmap, width, Math.max(height, 1), true);
	}

	public static class MetaDataUtil {

		/**
		 * 读取application的整型meta-data，没有时为0
		 */
		public static int getInt(Context context, String name) {
			try {
				Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).metaData;
				// Bundle.getInt gives 0 for a missing key or a non-int value, and a missing
				// package or metaData also gives 0. A stored 0 therefore cannot be told apart from
				// an absent entry.
				return metaData == null ? 0 : metaData.getInt(name);
			} catch (PackageManager.NameNotFoundException e) {
				return 0;
			}
		}
	}
}
