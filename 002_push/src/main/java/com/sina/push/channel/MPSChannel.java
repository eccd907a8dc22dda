/*
 * Runs a push channel on top of a SinaPushService: init registers a notification-delete receiver,
 * the heartbeat and socket-check alarm receivers, a periodic socket-check alarm and a screen-on
 * receiver, then creates a PushTaskManager and starts socket push. operate sends each incoming
 * Command by its code to a handler, and most handlers pass the work on to that PushTaskManager.
 * close stops the socket, drops the manager and undoes the registrations. Because the manager is
 * null before init and after close, every handler checks it first, so commands in those windows do
 * nothing. The anchor taken in init is used to log how long the channel has run.
 */
package com.sina.push.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.sina.push.connection.PushTaskManager;
import com.sina.push.connection.SocketPushTask;
import com.sina.push.datacenter.Configration;
import com.sina.push.message.BusinessMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.net.http.NetworkState;
import com.sina.push.receiver.ScreenMonitorReceiver;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
import com.sina.push.utils.SinaPushUtil;

/**
 * MPS通道
 * 
 */
public class MPSChannel implements Channel {
	
	/**
	 * Read by DebugThread on another thread, hence volatile; it is only written when
	 * LogUtil.DEBUGB is set.
	 */
	private volatile boolean isClose = false;
	/**
	 * Logs the socket state every 5 seconds until isClose is seen. The flag is checked after
	 * logging, so one last round runs after close.
	 */
	private class DebugThread extends Thread {
		@SuppressWarnings("static-access")
		@Override
		public void run() {
			while (true) {
				try {
					// close sets the manager to null, and this check keeps that round from
					// throwing.
					if (mPushTaskManager != null)
						mPushTaskManager.logSocketState();
					if (isClose)
						return ;
					sleep(5*1000);
				} catch (InterruptedException e) {
					// An interrupt is only printed and the loop goes on, so only isClose ends the
					// thread.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 心跳发送
	 */
	public static final String HEART_BEAT_ACTION_PREFIX = "com.sina.heartbeat.action.";
	/**
	 * socket请求状态
	 */
	public static final String PUSHTASK_ISRUNING_ACTION_PREFIX = "com.sina.pushtask.isruning.action.";
	/**
	 * 启动http线程
	 */
	public static final String HTTPPUSHTASK_ACTION_PREFIX = "com.sina.httppushtask.action.";
	/**
	 * 通知栏传递参数
	 */
	public static final String KEY_NOTIFICATION_FROM_SINA_MPS_PREFIX = "key.notification.from.sina.mps.";
	/**
	 * Extra key for the message id in a delete intent, suffixed with the app id the same way as
	 * the action (read at 351).
	 */
	public static final String KEY_NOTIFICATION_DATA_FROM_SINA_MPS_PREFIX = "key.notification.data.from.sina.mps.";

	/**
	 * 通知栏删除
	 */
	public static final String NOTIFICATION_DELETE_ACTION_PREFIX = "com.sina.notification.delete.action.";

	/**
	 * 用于存放SDK内部命令的类型
	 */
	public static final int CMD_TRIGGER_HB = 600;
	public static final int CMD_START_HTTP_PUSH = 601;
	public static final int CMD_REFRESH_CONNECTION = 602;
	public static final int CMD_SWITCH_USER = 603;
	public static final int CMD_SET_NORMAL_LOGGABLE = 604;
	public static final int CMD_SCREEN_ON = 605;
	/**
	 * 点击反馈
	 */
	public static final int CMD_UPLOAD_CLICK_ACTION = 606;
	public static final int CMD_CHANGE_PROXY_ACTION = 607;
	/**
	 * 上传数据
	 */
	public static final int CMD_SEND_UPLOAD_DATA = 608;
	/**
	 * Any code that the switch in operate does not list falls to its default branch, which may
	 * trigger a socket check.
	 */
	public static final int CMD_CHANNEL_CONNECTED = 610;
	
	public static final int CMD_CHANNEL_STATE = 611;
	
	public static final int CMD_CHANNEL_HB = 612;
	
	/**
	 * 业务透传消息
	 */
	public static final int CMD_SEND_BUSINESS_DATA = 613;

	/**
	 * Set by casting the constructor's Context, so passing any other Context type throws
	 * ClassCastException.
	 */
	private SinaPushService mService;
	/**
	 * Null until init and again after close; each command handler tests it before use.
	 */
	private PushTaskManager mPushTaskManager = null;
	private PreferenceUtil mPref;
	private PushAlarmManager mAlarmManager;
	private NotifyDeleteReceiver mNotifyDeleteReceiver;
	private PushLogMgr mLogMgr;
	/**
	 * Keeps close from unregistering twice, since unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean isDeleteRegister = false;
	private BroadcastReceiver mScreenMonitorReceiver;
	private boolean isScreenRegister = false;

	/**
	 * 模块启动时间埋点
	 */
	private long anchor;

	/**
	 * Only collects the service's shared helpers; nothing is registered until init.
	 */
	MPSChannel(Context context) {
		mService = (SinaPushService) context;
		mPref = mService.getPreferenceUtil();
		mLogMgr = mService.getPushLogMgr();
		mAlarmManager = mService.getPushAlarmManager();
	}

	/**
	 * Must run before operate has any effect, because it creates the PushTaskManager that the
	 * handlers use.
	 */
	@Override
	public void init() {
		LogUtil.info("初始化MPS通道...");
		if (LogUtil.DEBUGB) {
			isClose = false;
		}
		// nanoTime is monotonic, so the durations later taken from this anchor are not affected by
		// wall-clock changes.
		anchor = System.nanoTime();
		mNotifyDeleteReceiver = new NotifyDeleteReceiver();
		IntentFilter deleteFilter = new IntentFilter();
		// The action is the prefix plus the app id; NotifyDeleteReceiver rebuilds the same string
		// to match incoming intents.
		deleteFilter.addAction(NOTIFICATION_DELETE_ACTION_PREFIX + mPref.getAppid());
		mService.registerReceiver(mNotifyDeleteReceiver, deleteFilter);
		isDeleteRegister = true;
		mAlarmManager.registerAlarmReceiver(HEART_BEAT_ACTION_PREFIX + mPref.getAppid());
		mAlarmManager.registerAlarmReceiver(PUSHTASK_ISRUNING_ACTION_PREFIX + mPref.getAppid());
		/**
		 * 定时检查socket（闹钟类型5）, 每间隔10分钟触发一次
		 */
		long checkAlarmFirstStartTime = SystemClock.elapsedRealtime() + PushAlarmManager.CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL;
		// Both the first trigger and the repeat use the same interval on the elapsedRealtime
		// clock, so the first check comes one full interval after init.
		mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING, PushAlarmManager.CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL, checkAlarmFirstStartTime);
		/**
		 * 启动socket
		 */
		mPushTaskManager = new PushTaskManager(mService);
		/**
		 * 埋点记录启动
		 */
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_MPS_INIT), mPref.getAppid(), mPref.getChannelId());
		LogUtil.info("MPS通道缓存Gdid值:" + mPref.getGdid());
		/**
		 * start screen receiver
		 */
		mScreenMonitorReceiver = new ScreenMonitorReceiver();
		// Only ACTION_SCREEN_ON is filtered; screen-off broadcasts are not received.
		mService.registerReceiver(mScreenMonitorReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		isScreenRegister = true;
		// Socket push starts last, after all receivers and alarms are in place.
		mPushTaskManager.startSocketPush();
	}

	@Override
	public void close() {
		// Stopping and dropping the manager first turns any later command into a no-op.
		if (mPushTaskManager != null) {
			mPushTaskManager.stopSocketPush();
			mPushTaskManager = null;
		}
		if (mNotifyDeleteReceiver != null && isDeleteRegister) {
			isDeleteRegister = false;
			mService.unregisterReceiver(mNotifyDeleteReceiver);
		}
		if (mAlarmManager != null) {
			// Cancels every alarm, including the heartbeat alarm that onTriggerHB registers again.
			mAlarmManager.cancleAllAlarm();
		}
		if (mScreenMonitorReceiver != null && isScreenRegister) {
			isScreenRegister = false;
			mService.unregisterReceiver(mScreenMonitorReceiver);
		}
		// Nanoseconds to milliseconds: 5,000,000,000 ns gives 5000 ms. It is logged only when
		// strictly between STAT_TIME_MIN and STAT_TIME_MAX.
		long duration = (System.nanoTime() - anchor) / 1000000;
		if (duration > Configration.STAT_TIME_MIN && duration < Configration.STAT_TIME_MAX) {
			LogUtil.info("MPS quit, duration= " + duration + "ms");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_TIME), String.valueOf(duration));
		}
		if (LogUtil.DEBUGB) {
			isClose = true;
		}
	}

	@Override
	public void operate(Command command) {
		// Null commands and any channel code other than 0 are dropped silently.
		if (command == null || !isCommandValid(command.getChannelCode())) {
			return;
		}
		int cmdCode = command.getCmdCode();
		LogUtil.debug("mpschannel.operate:cmdCode=" + cmdCode);
		switch (cmdCode) {
		case CMD_TRIGGER_HB:
			onTriggerHB();
			break;
		case CMD_START_HTTP_PUSH:
			LogUtil.info("短连接暂不支持");
			break;
		case CMD_SWITCH_USER:
			onSwitchUser(command);
			break;
		case CMD_SET_NORMAL_LOGGABLE:
			setupLogValue(command);
			break;
		case CMD_SCREEN_ON:
		// Screen-on falls through to refresh; both check the socket with reset and notify off.
		case CMD_REFRESH_CONNECTION:
			//连接断开，需要走重连策略
			checkAndDebugSocketState(false, false);
			break;
		case CMD_UPLOAD_CLICK_ACTION:
			String msgId = command.getParam();
			sendClickAction(msgId);
			break;
		case CMD_CHANGE_PROXY_ACTION:
			triggerProxyAction(command);
			break;
		case CMD_SEND_UPLOAD_DATA:
			uploadWesync(command);
			break;
		case CMD_CHANNEL_CONNECTED:
			LogUtil.info("MPSChannel CMD_CHANNEL_CONNECTED!");
			//连接中，不需要重连策略
			checkAndDebugSocketState(true, true);
			break;
		case CMD_CHANNEL_STATE:
			LogUtil.info("MPSChannel CMD_CHANNEL_STATE!");
			checkChannelState(command);
			break;
		case CMD_CHANNEL_HB:
			LogUtil.info("MPSChannel CMD_CHANNEL_HB");
			setHBThreadFlag(command);
			break;
		case CMD_SEND_BUSINESS_DATA:
			LogUtil.info("MPSChannel CMD_SEND_BUSINESS_DATA");
			uploadBusinessData(command);
			break;
		default:
			// An unknown code checks the socket with reset on and notify off, but only when the
			// network status is not UNKNOW.
			if (PreferenceUtil.getInstance(mService).getNetStatus() != NetworkState.NetStatus.UNKNOW) {
				//未知事件，check socket
				checkAndDebugSocketState(true, false);
			}
			break;
		}
	}

	private void uploadBusinessData(Command command) {
		// The cast throws ClassCastException if the extra is not a BusinessMessage.
		BusinessMessage businessMessage = (BusinessMessage) command.getExtra();
		if (mPushTaskManager != null)
			mPushTaskManager.sendUploadBusinessData(businessMessage);
	}
	
	private void setHBThreadFlag(Command command)
	{
		try {
			// parseBoolean gives true only for "true" in any case; null or any other text gives
			// false.
			boolean flag = Boolean.parseBoolean(command.getParam());
			if (mPushTaskManager != null)
			{
				mPushTaskManager.setHbTreadFlag(flag);
			}
		
		} catch (Exception e) {
		}
	}

	/**
	 * Answers the query by writing "1" (socket available) or "0" into the same Command. If the
	 * manager is null, the param is left as it was.
	 */
	private void checkChannelState(Command command)
	{
		if (mPushTaskManager != null)
		{
			int state = mPushTaskManager.getSocketConnectionState();
			
			// 1 表示socket已连接
			if (state == SocketPushTask.SOCKET_STATUS_AVAILABLE)
			{
				command.setParam("1");
			}
			else 
			{
				command.setParam("0");
			}
		}
	}
	/**
	 * 上传数据
	 * @param command
	 */
	private void uploadWesync(Command command) {
		UploadMessage um = (UploadMessage) command.getExtra();
		if (mPushTaskManager != null)
			mPushTaskManager.sendUploadData(um);
		// Logged even when the manager is null and nothing was sent.
		LogUtil.info("Wesync上传数据:" + um);
	}

	private void triggerProxyAction(Command command) {
		LogUtil.info("MPSChannel CMD_CHANGE_PROXY_ACTION");
		// Only the exact string "1" turns the proxy on; null or anything else restarts with it
		// off.
		String proxyStr = command.getParam();
		if (mPushTaskManager != null)
			mPushTaskManager.restartSocketPushByProxy("1".equals(proxyStr));
	}

	/**
	 * Passes both flags to checkSocketPush, then logs the run time since init under the same
	 * bounds close uses.
	 */
	private void checkAndDebugSocketState(boolean isReset, boolean isNotify){
		if (mPushTaskManager != null) {
			mPushTaskManager.checkSocketPush(isReset, isNotify);
		}
		long duration = (System.nanoTime() - anchor) / 1000000;
		if (duration > Configration.STAT_TIME_MIN && duration < Configration.STAT_TIME_MAX) {
			LogUtil.info("MPS running, duration= " + duration + "ms");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_TIME), String.valueOf(duration));
		}
	}

	private void setupLogValue(Command command) {
		try {
			boolean loggable = Boolean.parseBoolean(command.getParam());
			mPref.setNormalLoggableFlag(loggable);
		} catch (Exception e) {
		}
	}

	private void onSwitchUser(Command command) {
		String[] params = command.getParams();
		LogUtil.debug("mpschannel.operate:cmdParams="
				+ SinaPushUtil.getFormatStrings(params));
		// gsid and uid are replaced only when exactly two params arrive, gsid first. The socket
		// restarts either way.
		if (params != null && params.length == 2) {
			mPref.setGsid(params[0]);
			mPref.setUid(params[1]);
		}
		if (mPushTaskManager != null) {
			mPushTaskManager.restartSocketPush();
		}
	}

	private class NotifyDeleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				LogUtil.info("NotifyDeleteReceiver onReceive , action: " + intent.getAction());
				/**
				 * 埋点 deleteFeedBackMessage
				 */
				String action = intent.getAction();
				String deleteAction = NOTIFICATION_DELETE_ACTION_PREFIX + mPref.getAppid();
				if (deleteAction.equals(action)) {
					LogUtil.debug("onReceive deleteAction:" + deleteAction);
					String msgId = intent.getStringExtra(KEY_NOTIFICATION_DATA_FROM_SINA_MPS_PREFIX
							+ mPref.getAppid());
					LogUtil.info("NotifyDeleteReceiver onReceive ,msgID: " + msgId);
					// Seconds since the epoch, stored in an int.
					int time = (int) (System.currentTimeMillis() / 1000);
					DeleteFeedBackMessage mDeleteMessage = new DeleteFeedBackMessage(msgId, mPref.getAid(),
							time);
					mPushTaskManager.sendDeleteFeedBack(mDeleteMessage);
					/**
					 * 通知栏（推送）消息被清除，刷新socket最后活跃时间
					 */
					mPushTaskManager.getSocketPushTask().setLastSocketActiveTime(SystemClock.elapsedRealtime());
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
	}

	private void sendClickAction(String msgId) {
		// Timestamp in epoch seconds, the same form the delete feedback uses.
		int time = (int) (System.currentTimeMillis() / 1000);
		ClickFeedBackMessage mClickFeedBackMsg = new ClickFeedBackMessage(msgId, mPref.getAid(),
				time);
		if (mPushTaskManager != null)
			mPushTaskManager.sendClickFeedBack(mClickFeedBackMsg);

		LogUtil.info("已经发送点击反馈");
	}

	private boolean isCommandValid(int channelCode) {
		LogUtil.debug("mpschannel.operate:cmdChannelCode=" + channelCode);
		// 0 is the only channel code accepted here.
		if (channelCode != 0) {
			LogUtil.error("cmdChannelCode invalid, current channel= 0");
			return false;
		}
		return true;
	}

	/**
	 * 心跳闹钟触发：到期则发送心跳，否则推迟心跳闹钟
	 */
	private void onTriggerHB() {
		// After close the manager is null and there is no socket to keep alive.
		if (mPushTaskManager == null)
			return;
		// interval and lastActive are both in elapsedRealtime milliseconds, which is why the
		// comparison below uses that clock.
		long interval = mPushTaskManager.getSocketPushTask()
				.getHeartBeatActiveInteval();
		LogUtil.info("Alarm HB: interval " + interval);
		
		long lastActive = mPushTaskManager.getSocketPushTask()
				.getLastSocketActiveTime();
		LogUtil.info("Alarm HB: lastActive " + lastActive);
		LogUtil.info("Alarm HB: current1 " + SystemClock.elapsedRealtime());
		LogUtil.info("Alarm HB: current2 " + System.currentTimeMillis());
		long curElapsedRealTime = SystemClock.elapsedRealtime();
		LogUtil.info("Alarm HB: curElapsedRealTime " + curElapsedRealTime);
		LogUtil.info("current-lastActive= "+(curElapsedRealTime-lastActive)+"ms");
		// Example: lastActive 100000 and interval 240000 give a due time of 340000. At now 300000
		// the else branch reschedules for 40000 ms later. At now 350000 a heartbeat is sent.
		if ((lastActive + interval) <= curElapsedRealTime) {
			if (mPushTaskManager != null) {
				LogUtil.info("Alarm HB: sent!");
				mPushTaskManager.sendHeartBeat();
				mLogMgr.writeLogHB("Alarm HB: sent!");
				/**
				 * 发送心跳以后重新开启心跳闹钟（闹钟类型2）
				 */
				mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
				// After the cancel above, this check is true, so a fresh alarm is registered to
				// fire one interval from now.
				if (!mAlarmManager.containAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT)) {
					long startTime = SystemClock.elapsedRealtime() + interval;
					mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, interval, startTime);
					LogUtil.info("no ALARM_TYPE_HEARTBEAT, add it! heartBeatActiveInteval:"  + interval);
				}
			}
		} else {
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			// The alarm is re-armed for the exact due time rather than a full interval from now,
			// so the heartbeat is not sent late.
			long triggerTime = lastActive + interval;
			mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, interval, triggerTime);
			mLogMgr.writeLogHB("Alarm HB: delayed "+(triggerTime - curElapsedRealTime) +"ms");
			LogUtil.info("Alarm HB: delayed "+(triggerTime - curElapsedRealTime) +"ms");
		}
		// Runs in both branches: socket online time is measured from the data-state anchor in
		// nanoseconds, converted to ms.
		long dataAnchor = mPushTaskManager.getSocketPushTask().getDataStateAnchor();
		long curAnchor = System.nanoTime();
		long duration = (curAnchor-dataAnchor)/1000000;
		// Logged only above 269000 ms and below STAT_TIME_MAX. The anchor is then reset, so each
		// later log needs that much more time to pass.
		if (duration > 269000L && duration < Configration.STAT_TIME_MAX) {
			LogUtil.debug("socket keep online, duration= "+duration+"ms");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SOCKET_TIME), PreferenceUtil.getInstance(mService).getNetStatus().toString(), String.valueOf(duration));
			mPushTaskManager.getSocketPushTask().setDataStateAnchor(curAnchor);
		}
	}
}
