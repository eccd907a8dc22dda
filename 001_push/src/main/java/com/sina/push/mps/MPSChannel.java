/*
 * Runs the push connection for one app id inside SinaPushService. init registers a
 * notification-click receiver, alarm receivers and a screen-on receiver, schedules a check alarm,
 * then creates a PushTaskManager and starts socket push; close undoes these. Between the two,
 * operate maps Command codes to actions on the PushTaskManager, preferences and service. Several
 * paths log elapsed milliseconds measured from nanoTime anchors, accepting only spans between one
 * second and one hour.
 */
package com.sina.push.mps;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.sina.push.ScreenMonitorReceiver;
import com.sina.push.channel.Channel;
import com.sina.push.channel.ChannelManager;
import com.sina.push.connection.HttpPushTask;
import com.sina.push.connection.PushTaskManager;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.ClickFeedBean;
import com.sina.push.model.Command;
import com.sina.push.net.NetworkState;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

public class MPSChannel implements Channel {
	public static final String HEART_BEAT_ACTION_PREFIX = "com.sina.heartbeat.action.";
	public static final String PUSHTASK_ISRUNING_ACTION_PREFIX = "com.sina.pushtask.isruning.action.";
	public static final String HTTPPUSHTASK_ACTION_PREFIX = "com.sina.httppushtask.action.";
	public static final String KEY_NOTIFICATION_CLICK_PACKET = "key.notification.click.packet";

	public static final String KEY_NOTIFICATION_FROM_SINA_MPS_PREFIX = "key.notification.from.sina.mps.";
	public static final String KEY_NOTIFICATION_DATA_FROM_SINA_MPS_PREFIX = "key.notification.data.from.sina.mps.";
	public static final String NOTIFICATION_CLICK_ACTION_PREFIX = "com.sina.notification.click.action.";

	public static final int CMD_INIT = 101;
	public static final int CMD_STOP = 1;
	public static final int CMD_TRIGGER_HB = 103;
	public static final int CMD_START_HTTP_PUSH = 104;
	public static final int CMD_REFRESH_CONNECTION = 105;
	public static final int CMD_SWITCH_USER = 106;
	public static final int CMD_RECORD_LOG = 107;
	public static final int CMD_SET_NORMAL_LOGGABLE = 108;
	public static final int CMD_SCREEN_ON = 109;
	
	public static final int MSG_TYPE_GET_GDID = 1001;
	public static final int MSG_TYPE_ON_PUSH_DATA = 1002;
	public static final int MSG_TYPE_UPLOAD_DATA = 1003;
	public static final int MSG_TYPE_ON_PUSH_CONTROL_INFO = 1004;
	public static final int MSG_TYPE_GET_AID = 1005;

	/**
	 * Five minutes in milliseconds; onTriggerHB uses it minus one second as the shortest
	 * socket-online span worth logging.
	 */
	public static final long LOCAL_HEARTBEAT_INTERVAL = 300000L;
	/**
	 * Holds a System.nanoTime value, so differences are divided by 1000000 to get milliseconds.
	 */
	private long anchor;//记录客户端SERVICE运行开始时间
	
	private SinaPushService mService;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;
	private PushAlarmManager mAlarmManager;
	private ChannelManager mChannelManager;
	/**
	 * Null until init and again after close, apart from setPushTaskManager; operate checks it
	 * before most calls, so those commands are skipped outside that window.
	 */
	private PushTaskManager mPushTaskManager = null;
	private ClickReceiver mClickReceiver;
	private BroadcastReceiver mScreenMonitorReceiver;

	public MPSChannel(Context context) {
		// The context must be the SinaPushService itself; any other Context fails this cast with
		// ClassCastException.
		this.mService = (SinaPushService) context;
		this.mPref = mService.getPreferenceUtil();
		this.mLogMgr = mService.getPushLogMgr();
		this.mAlarmManager = mService.getPushAlarmManager();
		this.mChannelManager = mService.getChannelManager();
		this.mLogMgr = mService.getPushLogMgr();
	}

	@Override
	public void init() {
		LogUtil.info("MPS Push Channel Init");
		anchor = System.nanoTime();
		
		mClickReceiver = new ClickReceiver();
		IntentFilter clickFilter = new IntentFilter();
		// Actions end with the app id, so this instance only registers for its own app's clicks
		// and alarms.
		clickFilter.addAction(NOTIFICATION_CLICK_ACTION_PREFIX
				+ mPref.getAppid());
		mService.registerReceiver(mClickReceiver, clickFilter);

		mAlarmManager.registerAlarmReceiver(HEART_BEAT_ACTION_PREFIX + mPref.getAppid());
		mAlarmManager.registerAlarmReceiver(PUSHTASK_ISRUNING_ACTION_PREFIX + mPref.getAppid());
		mAlarmManager.registerAlarmReceiver(HTTPPUSHTASK_ACTION_PREFIX + mPref.getAppid());

		// Measured on the elapsedRealtime clock, so the first check is due one
		// CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL after init.
		long checkAlarmFirstStartTime = SystemClock.elapsedRealtime() + PushAlarmManager.CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL;
		mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING,
				PushAlarmManager.CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL, checkAlarmFirstStartTime);

		mPushTaskManager = new PushTaskManager(this);

		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_MPS_INIT),
				mPref.getAppid(), mPref.getChannelId());
		LogUtil.info("MPS Push Channel gdid =============== " + mPref.getGdid());

		mScreenMonitorReceiver = new ScreenMonitorReceiver();
		mService.registerReceiver(mScreenMonitorReceiver,
				new IntentFilter(Intent.ACTION_SCREEN_ON));
		mPushTaskManager.startSocketPush();
	}

	@Override
	public void close() {
		if (mPushTaskManager != null) {
			mPushTaskManager.stopSocketPush();
			// Clearing the reference turns later heartbeat, upload, HTTP push and switch-user
			// commands into no-ops.
			mPushTaskManager = null;
		}
		if(mClickReceiver != null){
			mService.unregisterReceiver(mClickReceiver);
		}
		if(mAlarmManager != null ){
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING);
		}
		if(mScreenMonitorReceiver != null){
			mService.unregisterReceiver(mScreenMonitorReceiver);
		}
		
		// Only spans above 1000 ms and below AlarmManager.INTERVAL_HOUR (3600000 ms) are logged: a
		// 20-minute run writes 1200000, a 2-hour run writes nothing.
		long duration = (System.nanoTime() - anchor)/1000000;
		//记录Service运行的时长信息
		if(duration > 1000 && duration < AlarmManager.INTERVAL_HOUR){
			LogUtil.info("MPS quit, duration= " + duration + "ms");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_TIME),
					String.valueOf(duration));
		}
	}

	@Override
	public void operate(Command command) {
		// Null commands and any channel code other than 0 are dropped.
		if (command == null || !isCommandValid(command.getChannelCode()))
			return;
		int cmdCode = command.getCmdCode();
		LogUtil.debug("mpschannel.operate:cmdCode=" + cmdCode);
		switch (cmdCode) {
		case CMD_INIT:
			onCreateMPS();
			break;
		case CMD_STOP:
			onDestoryMPS();
			break;
		case ChannelManager.CMD_GET_GDID:
			String param = command.getParam();
			if (param != null && param.length() > 0) {
				LogUtil.verbose("mpsChannel.operate:params=" + param);
				onCatchGdid(param);
			}
			break;
		case CMD_TRIGGER_HB:
			if (mPushTaskManager != null)
				onTriggerHB();
			break;
		case ChannelManager.CMD_SEND_UPLOAD_DATA:
			// The extra must be an UploadMessage; another Parcelable type throws
			// ClassCastException here.
			UploadMessage um = (UploadMessage) command.getExtra();
			if (mPushTaskManager != null)
				mPushTaskManager.sendUploadData(um);
			LogUtil.debug("MPS Channel->send: " + um);
			break;
		case CMD_START_HTTP_PUSH:
			if (mPushTaskManager != null)
				mPushTaskManager.startHttpPush(HttpPushTask.TYPE_TIMER_LOOP);
			break;
		case CMD_REFRESH_CONNECTION:
			// Unlike close, a logged span here resets anchor, so each entry covers only the time
			// since the previous one; a span outside the range leaves anchor unchanged.
			checkPushTaskIsRunning();

			//记录Service运行的时长信息
			long duration = (System.nanoTime() - anchor)/1000000;
			if(duration > 1000 && duration < AlarmManager.INTERVAL_HOUR){
				LogUtil.info("MPS running, duration= " + duration + "ms");
				mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_TIME),
						String.valueOf(duration));
				anchor = System.nanoTime();
			}
			
			break;
		case CMD_SWITCH_USER :
			if (mPushTaskManager != null)
				mPushTaskManager.restartSocketPush();
			break;
		case CMD_RECORD_LOG :
			
			break;
		case CMD_SET_NORMAL_LOGGABLE:
			try {
				// parseBoolean gives true only for "true" in any letter case; null or other text
				// gives false.
				boolean loggable = Boolean.parseBoolean(command.getParam());
				mPref.setNormalLoggableFlag(loggable);
			} catch (Exception e) {
			}
			break;
		case CMD_SCREEN_ON:
			checkPushTaskIsRunning();
			break;
		default:
			// Unknown command codes only trigger a connection check, and only when the network
			// status is known.
			if (NetworkState.netStatus != NetworkState.NetStatus.UNKNOW)
				checkPushTaskIsRunning();
			break;
		}
	}

	private boolean isCommandValid(int channelCode) {
		LogUtil.debug("mpschannel.operate:cmdChannelCode=" + channelCode);
		if (channelCode != 0) {
			LogUtil.error("cmdChannelCode invalid, current channel= 0");
			return false;
		}
		return true;
	}

	private class ClickReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				LogUtil.debug("ClickReceiver onReceive , action: " + intent.getAction());
				String action = intent.getAction();
				// Rebuilt on each broadcast from the current app id, and the bean is read from an
				// extra whose key ends with that same id.
				String clickAction = NOTIFICATION_CLICK_ACTION_PREFIX + mPref.getAppid();
				if (clickAction.equals(action)) {
					LogUtil.debug("onReceive clickAction:" + clickAction);
					ClickFeedBean clickFeedBean = intent.getParcelableExtra(KEY_NOTIFICATION_CLICK_PACKET + mPref.getAppid());
					if(clickFeedBean != null){
						LogUtil.debug("ClickReceiver onReceive , ClickFeedBackMessage, msgID: " + clickFeedBean.getMsgId());
						// Seconds since the Unix epoch, narrowed to int for ClickFeedBackMessage.
						int time = (int) (System.currentTimeMillis() / 1000);
						ClickFeedBackMessage mClickFeedBackMsg = new ClickFeedBackMessage(
								clickFeedBean.getMsgId(),
								mPref.getAid(), time);
						mPushTaskManager.sendClickFeedBack(mClickFeedBackMsg);
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void onCreateMPS() {
		// A running channel of 0 is taken as this channel already being active, so init is
		// skipped; any other value closes the current channel before init runs.
		int runningChannel = mChannelManager.getRunningChannel();
		switch (runningChannel) {
		case 0:
			LogUtil.info("MPS Channel already exist! ");
			break;

		default:
			mChannelManager.closeChannel();
			init();
			break;
		}
	}

	private void onDestoryMPS() {
		close();
		// close runs first so receivers and alarms are released before the service is asked to
		// stop.
		mService.processStopSelf();
	}
	

	/**
	 * Empty gdids are ignored; a non-empty one is saved in preferences and also handed to the
	 * service as a GdidServiceMsg tagged with the app id.
	 */
	private void onCatchGdid(String gdid) {
		if (gdid != null && gdid.length() > 0) {
			mPref.setGdid(gdid);
			GdidServiceMsg msg = new GdidServiceMsg();
			msg.setAppId(mPref.getAppid());
			msg.setGdid(gdid);
			mService.insertMessage(msg);
		}
	}

	/**
	 * Sends a heartbeat now if a full interval has passed since the socket's last activity;
	 * otherwise replaces the heartbeat alarm to fire at lastActive + interval. For example,
	 * interval 240000, lastActive 1000000 and now 1100000 give 1240000 > now, so the alarm is set
	 * 140000 ms ahead.
	 */
	private void onTriggerHB() {
		long interval = mPushTaskManager.getSocketPushTask()
				.getHeartBeatActiveInteval();
		//上次长连接活动时间
		long lastActive = mPushTaskManager.getSocketPushTask()
				.getLastSocketActiveTime();
		long curElapsedRealTime = SystemClock.elapsedRealtime();
		
		LogUtil.debug("lastActive~current = " + (curElapsedRealTime - lastActive) + "ms");
		if ((lastActive + interval) <= curElapsedRealTime) {
			if (mPushTaskManager != null) {
				LogUtil.debug("Alarm HB: sent!");
				mPushTaskManager.sendHeartBeat();
			}
		} else {
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			long triggerTime = lastActive + interval;
			mAlarmManager
					.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, interval,
							triggerTime);
			LogUtil.debug("Alarm HB: delayed " + (triggerTime - curElapsedRealTime) + "ms");
		}

		//记录长连接网络状态的变化时长信息（心跳消息数据）
		long dataAnchor = mPushTaskManager.getSocketPushTask().getDataStateAnchor();
		long curAnchor = System.nanoTime();
		// Socket-online span in milliseconds; it is logged with the network status only when above
		// 299000 ms and under an hour, after which the socket task's anchor moves to now.
		long duration = (curAnchor - dataAnchor)/1000000;
		if(duration > (MPSChannel.LOCAL_HEARTBEAT_INTERVAL - 1000) 
				&& duration < AlarmManager.INTERVAL_HOUR){
			LogUtil.debug("socket keep online, duration= " + duration + "ms");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SOCKET_TIME),
					NetworkState.netStatus.toString(),
					String.valueOf(duration));
			mPushTaskManager.getSocketPushTask()
			.setDataStateAnchor(curAnchor);
		}
	}

	/**
	 * Does nothing before init or after close.
	 */
	public void checkPushTaskIsRunning() {
		if (mPushTaskManager != null)
			mPushTaskManager.checkSocketPush();
	}

	public PushTaskManager getPushTaskManager() {
		return mPushTaskManager;
	}

	public void setPushTaskManager(PushTaskManager mPushTaskManager) {
		this.mPushTaskManager = mPushTaskManager;
	}

	public SinaPushService getService(){
		return mService;
	}
}
