/*
 * Schedules one-shot wakeup alarms through AlarmManager, one PendingIntent per alarm type, each
 * firing a broadcast whose action is a fixed prefix plus the current app id. The inner receiver
 * handles those broadcasts under a partial wake lock and turns them into Command objects for the
 * owning service's channel manager. Because alarms are set with set() rather than a repeating
 * call, a recurring check must re-arm itself, as the push-task check does every 10 minutes. The
 * receiver only gets broadcasts after registerAlarmReceiver is called with an action. The
 * PendingIntent map and the interval table are guarded together by locking on mPendingIntents.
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
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sina.push.channel.MPSChannel;
import com.sina.push.datacenter.Configration;
import com.sina.push.model.Command;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.util.HashMap;

/**
 * 闹钟管理，负责注册心跳闹钟及检测PushTask是否运行的闹钟
 */

public class PushAlarmManager {

	/**
	 * Owning service: it supplies the context and system services, and its channel manager
	 * receives every command built in onReceive.
	 */
	private final SinaPushService mPushService;
	private PreferenceUtil mPref = null;
	// 用于注册闹钟
	private AlarmManager mAlarmManager;

	// 用来接收闹钟广播
	private AlarmReceiver mAlarmReceiver;

	// 存储注册到系统的闹钟事件
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, PendingIntent> mPendingIntents = new HashMap<Integer, PendingIntent>();

	/**
	 * Interval per type, recorded by registerAlarm and dropped by cancleAlarm or cancleAllAlarm;
	 * AlarmManager never sees it.
	 */
	private SparseArray<Long> alarmTypeIntervals = new SparseArray<Long>();

	// 锁，防止 PushService休眠
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Static, so every instance shares one nesting count; the wake lock is released only when this
	 * reaches 0 or below.
	 */
	private volatile static int mWakeLockCount = 0;

	// 广播接收器的Action前缀
	private static final String CHECK_STATE_ACTION_PREFIX = "com.sina.check.state.action.";
	private static final String LOG_EVENT_HANDLE_ACTION_CHECK_PREFIX = "com.sina.log.event.check.action.";

	// 闹钟类型
	public static final int ALARM_TYPE_HEARTBEAT = 2; // 心跳Task
	public static final int ALARM_TYPE_PUSHTASK_ISRUNNING = 5; // 检查pushtask是否运行

	@Deprecated
	public static final int ALARM_TYPE_HTTPPUSHTASK = 6; // 检查httppushtask是否存在

	// 定时检查pushtask是否运行
	public static final long CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL= 600L * 1000;

	/**
	 * The receiver is created here but not registered; broadcasts arrive only after
	 * registerAlarmReceiver is called with an action.
	 */
	public PushAlarmManager(SinaPushService mPushService) {
		this.mPushService = mPushService;
		// 获取prefernece
		this.mPref = PreferenceUtil.getInstance(mPushService);
		// 初始化闹钟
		this.mAlarmManager = (AlarmManager) mPushService
				.getSystemService(Context.ALARM_SERVICE);
		// 初始化监听接口
		initAlarmReceiver();
	}

	// BroadcastReceiver
	private class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// 保持CPULock，防止CPU关闭
			try {
				// Taken first so the CPU stays awake while a command is dispatched; the finally
				// block releases it even on the early return for a null intent.
				acquireLock();
				LogUtil.info("AlarmReceiver onReceive firstly, mWakeLockCount: " + mWakeLockCount);
				if (null == intent) {
					return;
				}
				String action = intent.getAction();
				// Each action is rebuilt as prefix plus the current app id, so a broadcast with
				// the same prefix but another app id matches no branch.
				if (new StringBuilder(CHECK_STATE_ACTION_PREFIX).append(mPref.getAppid()).toString().equals(action) ) {

				} else if(new StringBuilder("com.sina.heartbeat.action.").append(mPref.getAppid()).toString().equals(action)){
					
					LogUtil.info("AlarmReceiver onReceive, HEART_BEAT_ACTION_PREFIX");
					PushLogMgr.getInstance(context).writeLogHB("AlarmReceiver onReceive, HEART_BEAT_ACTION_PREFIX"); 
					// The heartbeat alarm is one-shot, and this branch only sends the trigger
					// command without re-arming it.
					Command command = new Command();
					command.setChannelCode(Configration.CHANNEL_CODE_MPS);
					command.setCmdCode(MPSChannel.CMD_TRIGGER_HB);
					mPushService.getChannelManager().onChannelOperation(command);
					
				} else if(new StringBuilder(LOG_EVENT_HANDLE_ACTION_CHECK_PREFIX).append(mPref.getAppid()).toString().equals(action)) {
					LogUtil.debug("\u68c0\u6d4bLog\u8bbe\u7f6e\u63a5\u53e3");
				} else if(new StringBuilder("com.sina.pushtask.isruning.action.").append(mPref.getAppid()).toString().equals(action)) {
					
					LogUtil.info("AlarmReceiver onReceive, PUSHTASK_ISRUNING_ACTION_PREFIX");
					PushLogMgr.getInstance(context).writeLogHB("AlarmReceiver onReceive, PUSHTASK_ISRUNING_ACTION_PREFIX");
					Command command = new Command();
					command.setChannelCode(Configration.CHANNEL_CODE_MPS);
					command.setCmdCode(MPSChannel.CMD_REFRESH_CONNECTION);
					mPushService.getChannelManager().onChannelOperation(command);
					
					// Cancelling first removes the stored PendingIntent, so the registerAlarm call
					// below builds and logs a fresh one instead of just moving the old trigger
					// time.
					cancleAlarm(ALARM_TYPE_PUSHTASK_ISRUNNING);
					
					// 定时任务，下次定时要10分钟以后了
					long checkAlarmFirstStartTime = SystemClock.elapsedRealtime() + CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL;
					// Trigger time uses the elapsed-realtime clock to match
					// ELAPSED_REALTIME_WAKEUP; for example an uptime of 5,000,000 ms gives a
					// trigger at 5,600,000 ms.
					registerAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING, CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL,checkAlarmFirstStartTime);
					
				} else if(new StringBuilder("com.sina.httppushtask.action.").append(mPref.getAppid()).toString().equals(action))
				{
					Command command2 = new Command();
					command2.setChannelCode(Configration.CHANNEL_CODE_MPS);
					command2.setCmdCode(MPSChannel.CMD_START_HTTP_PUSH);
					mPushService.getChannelManager().onChannelOperation(command2);
				}
				LogUtil.info("AlarmReceiver onReceive , action: " + intent.getAction());
			} catch (Exception e) {
				LogUtil.error("AlarmReceiver onReceive err:"+e.toString()+"action: " + intent.getAction());
			} finally {
				releaseLock();
				LogUtil.info("AlarmReceiver onReceive finally, mWakeLockCount: " + mWakeLockCount);
			}
		}
	}

	// acquire 防止 PushService休眠
	void acquireLock() {
		// Created lazily on first use; a partial wake lock keeps only the CPU running.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) mPushService
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"PushService");
		}
		// The lock is acquired only when not held, so overlapping receptions take it once while
		// the count tracks nesting: counts 1 then 2, the first release leaves 1 and keeps it, the
		// second drops to 0 and releases.
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		mWakeLockCount++;
	}

	// release
	void releaseLock() {
		// Decremented unconditionally, so a release without a matching acquire can push the count
		// negative; the <= 0 check still releases in that case.
		mWakeLockCount--;
		if (mWakeLock != null && mWakeLock.isHeld() && mWakeLockCount <= 0) {
			mWakeLock.release();
		}
	}

	// 初始化BroadcastReceiver
	private void initAlarmReceiver() {
		mAlarmReceiver = new AlarmReceiver();
	}

	/**
	 * Set on any successful registration so unregistering happens at most once per registration.
	 */
	private boolean isRegister = false;

	/**
	 * 注册广播监听
	 */

	public void registerAlarmReceiver(String action) {
		LogUtil.info("PushAlarmManager.register: action=" + action);
		// A null or empty action registers nothing and leaves isRegister unchanged.
		if (!TextUtils.isEmpty(action)) {
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			mPushService.registerReceiver(mAlarmReceiver, filter);
		}
	}

	public void unRegisterAlarmReceiver() {
		LogUtil.info("PushAlarmManager.unregister: isRegister=" + isRegister);
		// Skips unregisterReceiver for a receiver that was never registered, which would otherwise
		// throw IllegalArgumentException.
		if (mAlarmReceiver != null && isRegister) {
			isRegister = false;
			mPushService.unregisterReceiver(mAlarmReceiver);
		}
	}

	/**
	 * 注册或覆盖更新闹钟事件
	 * 
	 * @param interval
	 *            闹钟时间间隔
	 * @param triggerAtTime
	 *            闹钟触发时间
	 */
	public void registerAlarm(int type, long interval, long triggerAtTime) {
		// One lock covers both the PendingIntent map and the interval table, since callers expect
		// them to change together.
		synchronized (mPendingIntents) {
			alarmTypeIntervals.put(type, interval);
			// An existing PendingIntent is reused as is, so repeat calls only move the trigger
			// time through set().
			PendingIntent pi = mPendingIntents.get(type);
			if (pi == null) {
				Intent intent = null;
				switch (type) {
				case ALARM_TYPE_HEARTBEAT:
					intent = new Intent(new StringBuilder("com.sina.heartbeat.action.").append(mPref.getAppid()).toString());
					break;
				case ALARM_TYPE_PUSHTASK_ISRUNNING:
					intent = new Intent(new StringBuilder("com.sina.pushtask.isruning.action.").append(mPref.getAppid()).toString());
					break;
				// Types other than heartbeat and push-task check get no intent, so nothing is
				// scheduled for them.
				default:
					break;
				}
				if (intent == null) {
					return;
				}
				// 实例化PendingIntent
				pi = PendingIntent.getBroadcast(mPushService, 0,intent, 0);
				mPendingIntents.put(type, pi);
				LogUtil.info("regisiter alarm = " + type + ", inteval=" + interval
						+ ", triggerAtTime=" + triggerAtTime);
				logAllAlarm();
			}
			// 设置一次性闹钟
			mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,triggerAtTime, pi);
		}
	}

	/**
	 * 注销所有闹钟事件
	 */
	public void cancleAllAlarm() {
		synchronized (mPendingIntents) {
			// Cancels every scheduled alarm and then empties both tables, so containAlarm is false
			// for every type afterwards.
			for (PendingIntent pi : mPendingIntents.values()) {
				mAlarmManager.cancel(pi);
			}
			logAllAlarm();
			mPendingIntents.clear();
			alarmTypeIntervals.clear();
		}
	}

	/**
	 * 注销闹钟事件
	 * 
	 * @param type
	 *            闹钟类型
	 */
	public void cancleAlarm(int type) {
		synchronized (mPendingIntents) {
			// 删除时间间隔记录
			if (alarmTypeIntervals.get(type) != null) {
				alarmTypeIntervals.remove(type);
			}
			// 注销闹钟
			PendingIntent pi = mPendingIntents.get(type);
			// An unregistered type just logs; the call is harmless.
			if (pi != null) {
				mPendingIntents.remove(type);
				mAlarmManager.cancel(pi);
				LogUtil.info("cancleAlarm type=" + type);
			} else {
				LogUtil.info("cancleAlarm[type=" + type
						+ "] not get PendingIntent");
			}
			logAllAlarm();
		}
	}

	/**
	 * 获取闹钟事件间隔 
	 */
	public long getIntervalByType(int type) {
		// An unknown or cancelled type yields 0.
		long result = 0;
		if (alarmTypeIntervals != null
				&& alarmTypeIntervals.get(type) != null) {
			result = alarmTypeIntervals.get(type);
		}
		return result;
	}

	/**
	 * 输出当前注册的闹钟类型
	 */
	@Override
	public String toString() {
		synchronized (mPendingIntents) {
			StringBuffer buffer = new StringBuffer("Alarm:[" + "all="
					+ mPendingIntents.size() + ";type=");
			// Besides returning the summary, it also logs it.
			final Object[] mAlarmKeys = mPendingIntents.keySet().toArray();
			int key_nums = mPendingIntents.size();
			for (int i = 0; i < key_nums; i++) {
				buffer.append(mAlarmKeys[i] + ",");
			}
			buffer.append("]");
			LogUtil.info(buffer.toString());
			return buffer.toString();
		}
	}

	/**
	 * 日志输出当前闹钟
	 */
	private void logAllAlarm() {
		// Does no locking of its own; every caller in this class already holds the mPendingIntents
		// lock.
		StringBuffer buffer = new StringBuffer("Alarm:[" + "all="
				+ mPendingIntents.size() + ";type=");
		final Object[] mAlarmKeys = mPendingIntents.keySet().toArray();
		int key_nums = mPendingIntents.size();
		for (int i = 0; i < key_nums; i++) {
			buffer.append(mAlarmKeys[i] + ",");
			buffer.append(mPendingIntents.get(mAlarmKeys[i]));
		}
		buffer.append("]");
		LogUtil.info(buffer.toString());
	}

	/**
	 * 检测当前Alarm中是否含有某个mPendingIntents，若包含则表示启动成功
	 * 
	 */
	public boolean containAlarm(int type) {
		synchronized (mPendingIntents) {
			logAllAlarm();
			if (mPendingIntents != null) {
				// True from the moment registerAlarm stores a PendingIntent for the type until it
				// is cancelled.
				boolean result = mPendingIntents.containsKey(type);
				LogUtil.info("containAlarm function is invoked! result:"
						+ result);
				return result;
			} else {
				LogUtil.info("containAlarm function is invoked! result:false");
				return false;
			}
		}
	}
}
