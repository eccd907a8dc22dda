/*
 * Passes push-service events on to observers. The receiver built by initReceiver delivers each
 * event to onReceiveEvent. That method updates the connection flag from status texts, then hands
 * every event to notifyPush.
 */
package com.sina.push;

import android.content.Context;

import com.sina.push.receiver.event.IEvent;
import com.sina.push.response.StrEvent;

/**
 * 通过PushServiceReceiver与push服务通信的客户端，事件转给各观察者
 */
public class DefaultPushClient extends PushClient {

	/**
	 * The context is not used. Each call returns a new client.
	 */
	public static DefaultPushClient getNewInstance(Context context) {
		return new DefaultPushClient();
	}

	@Override
	protected Receiver initReceiver(Context context) {
		return new PushServiceReceiver(context);
	}

	@Override
	public void onReceiveEvent(IEvent<?> event) {
		// the receiver's state texts come in turn: service started, connected, disconnected
		if (event instanceof StrEvent) {
			// Only the exact text "service connected" sets the flag. Any other status text clears
			// it, and events that are not StrEvent leave it unchanged.
			mConnected = "service connected".equals(event.getPayload());
		}
		// Every event is forwarded, including the status texts that changed the flag.
		notifyPush(event);
	}
}
