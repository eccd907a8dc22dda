/*
 * Starts the push service after a random delay of one to three seconds with a command code in the
 * "key.command" extra, but only while the push service is enabled in preferences. The two check
 * methods differ only in that code: connectivity change or screen on. All delays go through one
 * static Handler made when the class loads, so it is bound to the Looper of the thread that first
 * loads the class, and the delayed work runs on that thread.
 */
package com.sina.push.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sina.push.channel.ChannelManager;
import com.sina.push.mps.MPSChannel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

/**
 * 
 * 自定义延时综合类
 */
public class ServiceUtil {
	private static Handler mHandler = new Handler();
	public static void startServiceDelayed(final Context context,final int actioncode){
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
					String serviceAction = PreferenceUtil.getInstance(context).getServiceAction();
					// Nothing starts when no service action is stored; any exception from starting
					// the service is printed, not rethrown.
					if (serviceAction != null && !serviceAction.equals("")) {
						Intent startService = new Intent(serviceAction);
						startService.putExtra("key.command", actioncode);
						context.startService(startService);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}, getRandomTime());
	}
	
	
	private static long getRandomTime() {
		// Math.random lies in [0,1), so the wait is 1000 to 2999 ms; for example 0.5 gives 2000
		// ms.
		long waitTime=(long) (1000 + Math.random()*2000);
		LogUtil.verbose("Network changed, start service and ckeck socket after: "+ waitTime + "ms");
		return waitTime;
	}
	
	/**
	 * 检查Socket长链接
	 */
	public static void checkSocketConnection(Context context){
		boolean isBootable  = PreferenceUtil.getInstance(context).isPushServiceEnabled();
		if(isBootable){
		   //随机启动Service
		   startServiceDelayed(context, ChannelManager.CMD_CONNECTIVITY_CHANGED);
		} 
	}
		
	/**
	 * 屏幕点亮后检查Socket长链接
	 */
	public static void checkSocketConnectionWhenScreenOn(Context context){
		boolean isBootable  = PreferenceUtil.getInstance(context).isPushServiceEnabled();
		if(isBootable){
			//随机启动Service
			startServiceDelayed(context, MPSChannel.CMD_SCREEN_ON);
		} 
	}

}
