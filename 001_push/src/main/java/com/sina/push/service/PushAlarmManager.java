/*
 * Schedules repeating wake-up alarms for the push service and turns each firing into a channel
 * command. For each alarm type, registerAlarm builds a broadcast intent whose action is a fixed
 * prefix plus the app id from preferences. It caches the PendingIntent per type and hands it to
 * AlarmManager. The inner receiver matches the same action strings and sends a matching Command to
 * the service's channel manager. The PendingIntent map and the interval map are both keyed by
 * alarm type and are changed together under the PendingIntent map's lock. The receiver only hears
 * actions that were added through registerAlarmReceiver, so an alarm's action must be registered
 * there for its firing to reach the channel.
 */
package com.sina.push.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;

import com.sina.push.model.Command;
import com.sina.push.mps.MPSChannel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.util.Collection;
import java.util.HashMap;

/**
 * 定时器管理
 */
public class PushAlarmManager {
	private SinaPushService mPushService;
	private AlarmReceiver mAlarmReceiver;
	private PreferenceUtil mPref = null;
	private AlarmManager mAlarmManager = null;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, PendingIntent> mPendingIntents = new HashMap<Integer, PendingIntent>();
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Long> alarmTypeIntervals = new HashMap<Integer, Long>();
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Static, so the count is shared by every instance; it tracks acquireLock calls that have not
	 * yet been matched by releaseLock.
	 */
	private static volatile int mWakeLockCount = 0;

	private static final String CHECK_STATE_ACTION_PREFIX = "com.sina.check.state.action.";// push服务检测
	private static final String LOG_EVENT_HANDLE_ACTION_CHECK_PREFIX = "com.sina.log.event.check.action.";// log日志设置
	private static final String LOG_EVENT_HANDLE_ACTION_UPLOAD_PREFIX = "com.sina.log.event.upload.action.";// log日志上传

	/** 检测服务状态 **/
	public static final int ALARM_TYPE_CHECK_STATE = 1;
	/** 心跳broadcast **/
	public static final int ALARM_TYPE_HEARTBEAT = 2;

	/** 检测日志是否可以上传 **/
	public static final int ALARM_TYPE_CHECK_LOGGABLE = 3;
	/** 上传日志 **/
	public static final int ALARM_TYPE_UPLOAD_LOG = 4;
	/** 用于判断PushTask是否存活的alarm **/
	public static final int ALARM_TYPE_PUSHTASK_ISRUNNING = 5;
	/** 用于判断HttpPushTask是否存活的alarm **/
	public static final int ALARM_TYPE_HTTPPUSHTASK = 6;

	public static final String KEY_LOG_EVENT = "key.event.type";

	//判断PushTask是否sleep
	public static final long CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL = 10 * 60 * 1000;//10min
	//判断日志是否可以上传，轮询时间
	public static final long CHECK_LOGGABLE_INTERVAL = 1 * 60 * 60 * 1000;
	//上传日志间隔
	public static final long UPLOAD_LOG_INTERVAL = 2 * 60 * 60 * 1000;

	public PushAlarmManager(SinaPushService service) {
		mPushService = service;
		mPref = PreferenceUtil.getInstance(service);
		mAlarmManager = (android.app.AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

		initAlarmReceiver();
	}

	/**
	 * The action strings here must match, character for character, those built in registerAlarm,
	 * because both append the current preference app id. Every command uses channel code 0.
	 * Exceptions are logged and swallowed, so a failing channel operation never escapes onReceive.
	 */
	private class AlarmReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent != null) {
					String action = intent.getAction();
					if ((CHECK_STATE_ACTION_PREFIX + mPref.getAppid()).equals(action)) {
					} else if (("com.sina.heartbeat.action." + mPref.getAppid()).equals(action)) {
						Command command = new Command();
						command.setChannelCode(0);
						command.setCmdCode(MPSChannel.CMD_TRIGGER_HB);
						mPushService.getChannelManager().onChannelOperation(command);
					} else if ((LOG_EVENT_HANDLE_ACTION_CHECK_PREFIX + mPref.getAppid()).equals(action)) {
						LogUtil.debug("检测Log设置接口");
					} else if ((LOG_EVENT_HANDLE_ACTION_UPLOAD_PREFIX + mPref.getAppid()).equals(action)) {
						Command command = new Command();
						command.setChannelCode(0);
						command.setCmdCode(MPSChannel.CMD_RECORD_LOG);
						mPushService.getChannelManager().onChannelOperation(command);
					} else if (("com.sina.pushtask.isruning.action." + mPref.getAppid()).equals(action)) {
						Command command = new Command();
						command.setChannelCode(0);
						command.setCmdCode(MPSChannel.CMD_REFRESH_CONNECTION);
						mPushService.getChannelManager().onChannelOperation(command);
					} else if (("com.sina.httppushtask.action." + mPref.getAppid()).equals(action)) {
						Command command = new Command();
						command.setChannelCode(0);
						command.setCmdCode(MPSChannel.CMD_START_HTTP_PUSH);
						mPushService.getChannelManager().onChannelOperation(command);
					}
					
					LogUtil.debug("AlarmReceiver onReceive , action: " + intent.getAction());
				}
			} catch (Exception e) {
				LogUtil.error("AlarmReceiver onReceive err:" + e.toString() + "action: " + intent.getAction());
				return;
			}
		}
	}

	/**
	 * The wake lock is created lazily and acquired only if it is not already held, so the platform
	 * lock is taken once while the counter records nesting. For example, two acquires followed by
	 * one release leave the count at 1 and the lock held.
	 */
	void acquireLock() {
		if (mWakeLock == null) {
			PowerManager manager = (PowerManager) mPushService.getSystemService(Context.POWER_SERVICE);
			mWakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushService");
		}
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		mWakeLockCount++;
	}

	/**
	 * The platform lock is released only once the shared count falls to zero or below.
	 */
	void releaseLock() {
		mWakeLockCount--;
		if (mWakeLock != null && mWakeLock.isHeld() && mWakeLockCount <= 0) {
			mWakeLock.release();
		}
	}

	/**
	 * The filter has no actions, so it matches no broadcast; actions are added later through
	 * registerAlarmReceiver.
	 */
	private void initAlarmReceiver() {
		mAlarmReceiver = new AlarmReceiver();

		IntentFilter filter = new IntentFilter();

		mPushService.registerReceiver(mAlarmReceiver, filter);
	}

	/**
	 * Each call registers the same receiver again with a one-action filter. A null or empty action
	 * is ignored.
	 */
	public void registerAlarmReceiver(String action) {
		LogUtil.verbose("PushAlarmManager.register: action=" + action);
		if (!TextUtils.isEmpty(action)) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			mPushService.registerReceiver(mAlarmReceiver, filter);
		}
	}

	/**
	 * Unregistering the single receiver object drops every filter that was registered for it.
	 */
	public void unRegisterAlarmReceiver() {
		if (mAlarmReceiver != null) {
			mPushService.unregisterReceiver(mAlarmReceiver);
		}
	}

	/**
	 * The interval is stored before the type is checked, so getIntervalByType reports it even when
	 * the switch below finds no intent. For an already cached type, only the schedule is replaced.
	 */
	public void registerAlarm(int type, long inteval, long triggerAtTime) {
		synchronized (mPendingIntents) {
			alarmTypeIntervals.put(type, inteval);
			PendingIntent pi = mPendingIntents.get(type);
			if (pi == null) {
				Intent intent = null;
				switch (type) {
				case ALARM_TYPE_CHECK_STATE:
					intent = new Intent(CHECK_STATE_ACTION_PREFIX + mPref.getAppid());
					break;
				case ALARM_TYPE_HEARTBEAT:
					intent = new Intent("com.sina.heartbeat.action." + mPref.getAppid());
					break;
				case ALARM_TYPE_CHECK_LOGGABLE: {
					intent = new Intent(LOG_EVENT_HANDLE_ACTION_CHECK_PREFIX + mPref.getAppid());
					intent.putExtra(KEY_LOG_EVENT, ALARM_TYPE_CHECK_LOGGABLE);
					break;
				}
				case ALARM_TYPE_UPLOAD_LOG: {
					intent = new Intent(LOG_EVENT_HANDLE_ACTION_UPLOAD_PREFIX + mPref.getAppid());
					intent.putExtra(KEY_LOG_EVENT, ALARM_TYPE_UPLOAD_LOG);
					break;
				}
				case ALARM_TYPE_PUSHTASK_ISRUNNING:
					intent = new Intent("com.sina.pushtask.isruning.action." + mPref.getAppid());
					break;
				case ALARM_TYPE_HTTPPUSHTASK:
					intent = new Intent("com.sina.httppushtask.action." + mPref.getAppid());
					break;
				default:
					break;
				}
				// An unrecognised type schedules nothing and caches no PendingIntent.
				if (intent == null)
					return;

				// Request code and flags are both 0, so PendingIntents are told apart by their
				// action strings, and each type gets its own.
				pi = PendingIntent.getBroadcast(mPushService, 0, intent, 0);
				mPendingIntents.put(type, pi);
				LogUtil.verbose("regisiter alarm = " + type + ", inteval=" + inteval + ", triggerAtTime=" + triggerAtTime);
				logAllAlarm();
			}
			// This runs on every call, including for a cached PendingIntent, so it replaces that
			// alarm's schedule. triggerAtTime is read in the elapsed-since-boot clock; for
			// example, elapsedRealtime() + 60000 fires first in one minute and then every inteval
			// ms.
			mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, inteval, pi);

		}
	}

	/**
	 * The types are logged before the maps are cleared, so the log lists the alarms just
	 * cancelled.
	 */
	public void cancleAllAlarm() {
		synchronized (mPendingIntents) {
			Collection<PendingIntent> values = mPendingIntents.values();
			for (PendingIntent pi : values) {
				mAlarmManager.cancel(pi);
			}
			logAllAlarm();
			mPendingIntents.clear();
			alarmTypeIntervals.clear();
		}
	}

	/**
	 * Removes both map entries and cancels the system alarm. A type with no cached PendingIntent
	 * only logs a warning.
	 */
	public void cancleAlarm(int type) {
		synchronized (mPendingIntents) {
			if (alarmTypeIntervals.containsKey(type)) {
				alarmTypeIntervals.remove(type);
			}
			PendingIntent pi = mPendingIntents.get(type);
			if (pi != null) {
				mPendingIntents.remove(type);
				mAlarmManager.cancel(pi);
				LogUtil.verbose("cancleAlarm type=" + type);
			} else {
				LogUtil.warning("cancleAlarm[type=" + type + "] not get PendingIntent");
			}
			logAllAlarm();
		}
	}

	/**
	 * Returns 0 for a type that was never registered or has been cancelled.
	 */
	public long getIntervalByType(int type) {
		long interval = 0;
		if (alarmTypeIntervals != null && alarmTypeIntervals.containsKey(type)) {
			interval = alarmTypeIntervals.get(type);
		}
		return interval;
	}

	/**
	 * Reads mPendingIntents without locking; its callers in this class already hold the lock.
	 */
	private void logAllAlarm() {
		StringBuffer buffer = new StringBuffer("Alarm:[all=" + mPendingIntents.size() + ";type=");
		Object[] keys = mPendingIntents.keySet().toArray();
		for (int i = 0; i < mPendingIntents.size(); i++) {
			buffer.append(keys[i] + ",");
		}
		buffer.append("]");
		LogUtil.verbose(buffer.toString());
	}

	/**
	 * True from a successful registerAlarm until that type is cancelled; the map is read without
	 * the lock.
	 */
	public boolean containAlarm(int type) {
		if (mPendingIntents != null) {
			return mPendingIntents.containsKey(type);
		}
		return false;
	}

}
