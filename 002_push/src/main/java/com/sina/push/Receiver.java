/*
 * Base for event sources. A subclass produces events between startReceive and stopReceive and
 * hands them to one listener.
 */
package com.sina.push;

import com.sina.push.receiver.event.IEvent;

/**
 * 客户端接收push服务事件的接收器
 */
public abstract class Receiver {

	protected ReceiverListener mListener;

	public void registerListener(ReceiverListener listener) {
		// There is one slot, so a later registration replaces the earlier listener.
		mListener = listener;
	}

	public abstract void startReceive();

	public abstract void stopReceive();

	public interface ReceiverListener {
		void onReceiveEvent(IEvent<?> event);
	}
}
