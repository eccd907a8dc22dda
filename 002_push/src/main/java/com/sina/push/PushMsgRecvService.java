/*
 * Abstract service that acts as a push observer while it is alive. onCreate gets a fresh client,
 * then registers with it and starts it. onDestroy unregisters from and stops that same client.
 */
package com.sina.push;

import android.app.Service;

import com.sina.push.utils.LogUtil;

public abstract class PushMsgRecvService extends Service implements
		IPushObserver {

	private DefaultPushClient pushClient;
	public static boolean gIsInit = false;

	@Override
	public void onCreate() {
		LogUtil.debug("SinaMsgService onCreate...");
		// Only this stored reference lets onDestroy reach the client it started.
		pushClient = DefaultPushClient.getNewInstance(getApplicationContext());// 获取当前client
		pushClient.register(this);// 注册push监听者
		pushClient.start(getApplicationContext());// 启动当前client
	}

	@Override
	public void onDestroy() {
		LogUtil.debug("SinaMsgService onDestroy...");
		pushClient.unregister(this);// 注销
		pushClient.stop(getApplicationContext());
		super.onDestroy();
	}

}
