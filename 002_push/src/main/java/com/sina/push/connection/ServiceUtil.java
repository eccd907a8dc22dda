/*
 * Starts the push service after a random delay of one to three seconds, triggered by network
 * changes or the screen turning on. Both check methods first require the push service to be
 * enabled in preferences. They then post a Runnable on a shared static Handler, which reads the
 * stored service action and builds an explicit intent carrying the command code under key.command.
 * The Runnable starts the service with that intent. The tag argument only chooses which log line
 * getRandomTime writes.
 */
package com.sina.push.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sina.push.channel.ChannelManager;
import com.sina.push.channel.MPSChannel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

/**
 *	启动服务类
 *
 */
public class ServiceUtil {
	/**
	 * Created when the class loads, so it posts to the Looper of the thread that first uses
	 * ServiceUtil; the delayed Runnables run there.
	 */
	private static Handler mHandler = new Handler();
	
	public static void startServiceDelayed(final Context context, final int actioncode, final int tag) {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Every exception is caught and printed, so a failed lookup or start does not
				// escape into the Handler's thread.
				try {
					String serviceAction = PreferenceUtil.getInstance(context).getServiceAction();
					LogUtil.debug("startServiceDelayed"+serviceAction);
					// If the service action is null or empty, nothing is started and the Runnable
					// just returns.
					if (serviceAction != null && !serviceAction.equals("")) {
						Intent i = new Intent(serviceAction);
						i.putExtra("key.command", actioncode);
						context.startService(SinaPushUtil.getExplicitIntent(context, i));
						LogUtil.info("ServiceUtil启动service");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, getRandomTime(tag));
		
		
	}
	
	/**
	 * 随机生成偏移时间
	 */
	private static long getRandomTime(int tag) {
		// Math.random() lies in [0,1), so the delay lies in [1000, 3000) ms; for example 0.25
		// gives 1000 + 500 = 1500 ms.
		long timeDelay = (long) (1000 + (Math.random() * (2 * 1000)));
		// Tag 0 is logged as a network change and 1 as a screen change; any other value is logged
		// as boot complete.
		if (tag == 0) {
			LogUtil.info("Network changed, start service and ckeck socket after: " + timeDelay + "ms" + ",current time" + System.currentTimeMillis());
		} else if (tag == 1) {
			LogUtil.info("Screen changed, start service and ckeck socket after: " + timeDelay + "ms" + ",current time" + System.currentTimeMillis());
		} else {
			LogUtil.info("boot complete, start service and ckeck socket after: " + timeDelay + "ms" + ",current time" + System.currentTimeMillis());
		}
		return timeDelay;
	}
	
	/**
	 * 检查长连接,如果没有开启service，则会启动service
	 * @param context
	 */
	public static void checkSocketConnection(Context context) {
		boolean isBootable = PreferenceUtil.getInstance(context).isPushServiceEnabled();
		if (isBootable) {
			startServiceDelayed(context, ChannelManager.CMD_CONNECTIVITY_CHANGED, 0);
		}
	}
	
	/**
	 * 屏幕亮屏、解锁时，检测长连接状态，如果没有开启service，也会自动开启service
	 * @param context
	 */
	public static void checkSocketConnectionWhenScreenOn(Context context) {
		boolean isBootable = PreferenceUtil.getInstance(context).isPushServiceEnabled();
		if (isBootable) {
			startServiceDelayed(context, MPSChannel.CMD_SCREEN_ON, 1);
		}
	}
	
}
