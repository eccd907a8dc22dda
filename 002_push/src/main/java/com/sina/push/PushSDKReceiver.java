/*
 * On connectivity changes and on boot completion, starts the push service named by the stored
 * service action after a random delay. Connectivity broadcasts also update the network state
 * first.
 */
package com.sina.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.sina.push.net.http.NetworkState;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

public class PushSDKReceiver extends BroadcastReceiver {
	/**
	 * Bound to the looper of the thread that builds the receiver, so the delayed start runs on
	 * that thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onReceive(final Context context, Intent intent) {

		String action = intent.getAction();

		if (action != null) {
			boolean checkAction = true;
			// 通知网络状态改变
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
				NetworkState.check(context);

			if (checkAction) {
				// 网络状态发生变化
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					LogUtil.debug("NetWork Changed.");

					startServiceDelayed(context);
				} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
					LogUtil.debug("Boot Completed.");

					// 延时启动服务
					startServiceDelayed(context);
				}

			}
		}

	}

	private void startServiceDelayed(final Context context) {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Any failure reading preferences or starting the service is caught and printed,
				// so the delayed callback does not crash the process.
				try {
					PreferenceUtil pref = PreferenceUtil.getInstance(context);
					String action = pref.getServiceAction();
					// A null or empty stored action means nothing is started.
					if (action != null && !action.equals("")) {
						Intent it = new Intent(action);
						context.startService(SinaPushUtil.getExplicitIntent(context, it));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, getRandomTime());
	}

	private long getRandomTime() {
		// Math.random is in [0,1), so the delay falls in [1000, 3000) ms; for example 0.5 gives
		// 2000 ms.
		return (long) (1000.0 + Math.random() * 2000.0);
	}
}
