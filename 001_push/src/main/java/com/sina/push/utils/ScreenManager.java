/*
 * Lazily creates one shared instance that counts screen-off events and asks the system power
 * service whether the screen is on. A count above two is reported as standby until callers reset
 * it with clearScreenOffCounter.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.PowerManager;

/********************************************************************************
*Define ScreenManager class.
*The entire lifecycle share the same instance.
********************************************************************************/
public class ScreenManager {
	private static ScreenManager instance = null;
	
	private int screenOff_Counter = 0;
	
	//The threshold value for entering standby state
	private static final int StandByStateAnchor = 2;
	
	//A handle to power manage service
	private PowerManager pMgr = null;
	
	private ScreenManager (Context context) {
		pMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	}
	
	
	/**
	 * Synchronized so concurrent first calls build only one instance; later calls ignore their
	 * context argument.
	 */
	public synchronized static ScreenManager getInstance (Context context) {
		if (instance == null)
			instance = new ScreenManager(context);
		return instance;
	}
	
	public void increaseScreenOffCounter () {
		screenOff_Counter ++;
	}
	
	public void clearScreenOffCounter () {
		screenOff_Counter = 0;
	}
	
	public boolean isStandByState () {
		// Strictly greater, so standby needs at least three increments since the last clear.
		return screenOff_Counter>StandByStateAnchor? true : false;
	}
	
	public boolean isScreenOn () {
		// With no power service available, the screen is treated as off.
		if (pMgr == null) return false;
		return pMgr.isScreenOn();
	}
}
