/*
 * Tracks the device's network type in static fields that the HTTP layer reads, and exposes Wi-Fi
 * lock, SIM operator and preferred-APN helpers. NetworkChangedReceiver reacts to connectivity
 * broadcasts by calling check, which recomputes netStatus, stores it through PreferenceUtil and
 * updates sAuthorization. After that it asks ServiceUtil to check the socket connection.
 */
package com.sina.push.net.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.sina.push.connection.ServiceUtil;
import com.sina.push.utils.ApnUtil;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

public final class NetworkState {

    public static enum NetStatus {
        MOBILE, WIFI, UNKNOW
    };

    /**
     * Shared, mutable state read by HttpManager.getConnection and getProxy. Until check first runs
     * it stays UNKNOW, and every HTTP request fails.
     */
    public static NetStatus netStatus = NetStatus.UNKNOW;
    /**
     * Proxy-Authorization header value for mobile connections. It is null on WIFI.
     */
    public static String sAuthorization = null;
    /**
     * One lock is created lazily and shared by all callers of lockWifi and releaseWifiLock.
     */
    private static WifiManager.WifiLock mWifiLock = null;

    public enum SIMTYPE {
        CMCC, CUCC, CT, UNKNOW
    };

    public static class NetworkChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // 网络状态发生改变，只需要去对比一下当前的连接是否已经建立
                check(context);
                // Runs after check so that the socket check follows a refreshed netStatus.
                ServiceUtil.checkSocketConnection(context);
            }
        }

    }

    /**
     * The status is stored to preferences even when it is UNKNOW.
     */
    public static void check (Context context) {
        netStatus = NetworkState.getNetStatus(context);
        PreferenceUtil.getInstance(context).setNetStatus(netStatus);
        LogUtil.debug("NetStatus : " + netStatus);
        // On UNKNOW, sAuthorization keeps whatever value the last WIFI or MOBILE check left.
        if (netStatus == NetStatus.UNKNOW) {
            return;
        }
        if (netStatus == NetStatus.WIFI) {
            sAuthorization = null;
        } else {
            sAuthorization = ApnUtil.userProxy(context);
        }
    }

    /**
     * get netstatus
     * 
     * @param ctx
     * @return
     */

    public static NetStatus getNetStatus (Context ctx) {
        // Any exception, such as a missing ConnectivityManager, is logged, and the result falls
        // through to UNKNOW.
        try {
            ConnectivityManager manager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isAvailable()) {
                return NetStatus.UNKNOW;
            }
            // "WIFI" must match exactly, while "MOBILE" is compared ignoring case. Any other type
            // name yields UNKNOW.
            if (networkInfo.getTypeName().equals("WIFI")) {
                return NetStatus.WIFI;
            }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                return NetStatus.MOBILE;
            }
        } catch (Exception e) {
            LogUtil.error("NetStatus.getActiveNetworkinfo error: " + e.getMessage());
        }
        return NetStatus.UNKNOW;
    }

    /**
     * The isHeld check keeps acquire from being called twice, so a single releaseWifiLock call
     * frees the lock.
     */
    public static void lockWifi (Context ctx) {
        if (mWifiLock == null) {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wm.createWifiLock("SinaPushWifiLock");
        }
        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    public static void releaseWifiLock (Context ctx) {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    public static SIMTYPE getSIMType (Context context) {
        TelephonyManager iPhoneManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String iNumeric = iPhoneManager.getSimOperator();
        // An empty operator string, or any code not listed, gives UNKNOW. 46000 and 46002 both map
        // to CMCC.
        if (iNumeric.length() > 0) {
            if (iNumeric.equals("46000") || iNumeric.equals("46002")) {
                return SIMTYPE.CMCC;
            } else if (iNumeric.equals("46001")) {
                return SIMTYPE.CUCC;
            } else if (iNumeric.equals("46003")) {
                return SIMTYPE.CT;
            }
        }
        return SIMTYPE.UNKNOW;
    }

    public static String getPreferApn (Context context) {
        final String[] projection = new String[] {
                "_id", "apn"
        };

        // 取得可用的apn
        final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
        Cursor cursor = null;
        try {
            // A failed query is ignored, leaving cursor null, so the "con't found apn" text below
            // is returned.
            cursor = context.getContentResolver().query(PREFERRED_APN_URI, projection, null, null,
                    null);
        } catch (Exception e) {
        }
        try {
            if (cursor == null) {
                return "con't found apn";
            }
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return "con't found apn";
            }
            // Index 1 is the "apn" column, following the projection order.
            String apn = cursor.getString(1);
            LogUtil.verbose("apn:" + apn);
            return apn;
        } catch (Exception e) {
            e.printStackTrace();
            PushLogMgr.getInstance(context).writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
                    NetworkState.class.getName(), "getPreferApn", e.getMessage());
            return "con't found apn";
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
