/*
 * Base for push clients that share one receiver and a list of observers. start asks the subclass's
 * initReceiver for a receiver, registers this client as its listener and starts it. stop shuts
 * that receiver down and clears the running and connected flags. Each event passed to notifyPush
 * goes to every registered observer in the order they registered.
 */
package com.sina.push;

import android.content.Context;

import com.sina.push.receiver.event.IEvent;
import com.sina.push.utils.LogUtil;

import java.util.ArrayList;

public abstract class PushClient implements Receiver.ReceiverListener {

	protected ArrayList<IPushObserver> mObservers = new ArrayList<IPushObserver>();
	protected boolean mRunning = false;
	protected boolean mConnected = false;
	protected boolean mAutoReconnect = true;
	protected int mTimeout = 0;
	protected Receiver mReceiver = null;

	/**
	 * The list allows duplicates, so an observer registered twice is notified twice per event.
	 */
	public void register(IPushObserver observer) {
		mObservers.add(observer);
	}

	public void unregister(IPushObserver observer) {
		LogUtil.verbose("PushClient unregister observer" + observer);
		mObservers.remove(observer);
	}

	/**
	 * Observers must not register or unregister from inside onPush, because the live list is being
	 * iterated.
	 */
	protected void notifyPush(IEvent<?> event) {
		for (IPushObserver obs : mObservers) {
			LogUtil.verbose("mObservers size=" + mObservers.size() + "  obs="
					+ obs);
			obs.onPush(event);
		}
	}

	public boolean isRunning() {
		return mRunning;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isAutoReconnect() {
		return mAutoReconnect;
	}

	public void start(Context context) {
		// Does nothing when a receiver already exists, so stop must run before start can build a
		// new one.
		if (mReceiver == null) {
			mReceiver = initReceiver(context);
			mReceiver.registerListener(this);
			mReceiver.startReceive();
			mRunning = true;
		}
	}

	public void stop(Context context) {
		if (mReceiver != null) {
			mReceiver.stopReceive();
			mReceiver = null;
			mRunning = false;
			mConnected = false;
		}
	}

	protected abstract Receiver initReceiver(Context context);
}
