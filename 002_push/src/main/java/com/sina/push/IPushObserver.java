/*
 * A push event reaches each registered observer through this single callback.
 */
package com.sina.push;

import com.sina.push.receiver.event.IEvent;

/**
 * push事件的观察者
 */
public interface IPushObserver {

	void onPush(IEvent<?> event);
}
