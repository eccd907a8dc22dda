/*
 * Rechecks the push socket connection through ServiceUtil when the screen turns on.
 */
package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.connection.ServiceUtil;

/**
 * 亮屏时检查长连接
 */
public class ScreenMonitorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action delivered here is ignored.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			ServiceUtil.checkSocketConnectionWhenScreenOn(context);
		}
	}
}
