/*
 * Runs SDK background tasks on one cached thread pool per process. The pool is reached through a
 * singleton created lazily.
 */
package com.sina.push.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK后台任务线程池
 */
public class PushThreadPool {

	private static PushThreadPool instance = null;
	/**
	 * A cached pool starts a thread whenever none is idle, so submitted tasks do not wait behind
	 * each other.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	private PushThreadPool() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PushThreadPool getInstance() {
		if (instance == null) {
			instance = new PushThreadPool();
		}
		return instance;
	}

	public void executeRunnable(Runnable runnable) {
		mExecutor.execute(runnable);
	}
}
