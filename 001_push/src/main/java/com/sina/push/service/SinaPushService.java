/*
 * Runs the push client as an Android service and elects one master among the app instances that
 * talk over permission-protected detect broadcasts. onCreate reads preferences, logs the start and
 * calls init, which registers the receivers, builds the managers, starts the receive and send
 * handlers and the detect thread, creates the channel manager and goes to the foreground. Each
 * instance starts as Master stamped with its creation time; DetectReceiver compares incoming
 * infos, and an older master turns this one into a Slave that binds to it. onDestroy undoes init,
 * clears the enabled flags and broadcasts a restart action carrying the app id.
 */
package com.sina.push.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;

import com.sina.push.LangChangeReceiver;
import com.sina.push.channel.ChannelManager;
import com.sina.push.event.PushEventManager;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.net.NetworkState;
import com.sina.push.packetprocess.PushPacketProcessManager;
import com.sina.push.packetprocess.ShowDialogBroadcastReceiver;
import com.sina.push.parser.PushDataParser;
import com.sina.push.response.PushDataPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.UploadServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

public class SinaPushService extends Service {

	/**
	 * init appends the app id to this prefix, so each app's dialog receiver gets its own action.
	 */
	public static final String SHOW_DIALOG_ACTION_PREFIX = "com.sina.showdialog.action."; 
	//收到重启Service广播的Action
	public static final String RESTART_SERVICE_ACTION_PREFIX = "com.sina.restart.action.";
	
	public static final String PUSH_SERVICE_ACTION_PREFIX = "sina.push.action.service";
	public static final String PUSH_MSGRECV_ACTION_PREFIX = "sina.push.action.msgreceive";

	private final String ERROR_CODE_INVALID_GDID = "100";
	
	// 主从服务信息
	private PushServiceInfo mServiceInfo, mMasterServiceInfo;

	public static final int CMD_STOPSELF = 0x01; 

	/**
	 * Extra key under which detect broadcasts carry a PushServiceInfo parcelable; DetectReceiver
	 * reads it back with the same key.
	 */
	public static final String KEY_SERVICE_INFO = "key.service.info";
	public static final String KEY_LOG_EVENT = "key.event.type";
	
	public static final String MPS_SERVICE_NAME = "com.sina.push.service.SinaPushService";
	/**
	 * Detect broadcasts are both sent and received under SINA_PUSH_PERMISSION, so only holders of
	 * that permission take part in the election.
	 */
	public static final String DETECT_MASTER_ACTION = "com.sina.detect.master.action";
	public static final String SINA_PUSH_PERMISSION = "com.sina.permission.SINA_PUSH";
	private DetectReceiver mReceiver;

	// 事件、消息报处理对象
	private PushEventManager mPushEventManager;
	private PushPacketProcessManager mPacketProcessMgr;

	// 上下文
	private Context mContext;
	private PreferenceUtil mPref = null;

	// 日志接口
	private PushLogMgr mLogMgr;
	// 定时器管理、通道管理、连接管理、接收消息队列对象
	private ServiceConnMgr mServiceConnMgr;
	private MessageReceiveHandler mMessageHandler = null;
	private MessageSendHandler mSendHandler = null; 
	private PushAlarmManager mPushAlarmManager;
	private ChannelManager mChannelManager = null;

	/**
	 * Set by processStopSelf and read through isShutDown().
	 */
	private boolean isShutDown = false;
	/**
	 * Created during construction, so it is bound to the thread that builds the service, and the
	 * delayed stopSelf runs there.
	 */
	private Handler mHandler = new Handler();
	enum ServiceState {
		Slave, Master

	};

	@Override
	public void onCreate() {
		mContext = getApplicationContext();
		mPref = PreferenceUtil.getInstance(mContext);

		mLogMgr = PushLogMgr.getInstance(mContext);

		LogUtil.debug("SinaPushService.onCreate: [" + "push=" + mPref.isPushServiceEnabled() + ",gdid"
				+ "=" + mPref.getGdid() + "," + "appid" + "=" + mPref.getAppid() + "," + "aid" + "="
				+ mPref.getAid() + "," + "uid" + "=" + mPref.getUid() + "]");

		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_START), "SinaPushService.onCreate",
				String.valueOf(mPref.getAppid()), String.valueOf(mPref.isPushServiceEnabled()),
				mPref.getAid());

		init();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// An upload command is turned into UTF-8 bytes, wrapped with the uid, gdid and aid from
		// preferences and queued on the send handler; any other command goes to the channel
		// manager.
		Command command = new Command(intent);
		LogUtil.debug("SinaPushService onStart: " + command.toString());
		if(command != null && command.getCmdCode() == ChannelManager.CMD_SEND_UPLOAD_DATA) {
			 try {
				 byte content[] = command.getParam().getBytes("utf-8");
				 UploadMessage upMessage = new UploadMessage(content, LogUtil.generateLogid(), 
							 mPref.getUid(), mPref.getGdid(), mPref.getAid());
				 UploadServiceMsg sm = new UploadServiceMsg();
				 sm.setAppId(mPref.getAppid());
				 sm.setMessage(upMessage);
				 // Both handlers are null until init has run.
				 if(mSendHandler!=null) {
					 mSendHandler.insertMessage(sm);
				 }
			 } catch (UnsupportedEncodingException e) {
				LogUtil.error("Parse parameter: [" + command.getParam() + "] error");
			 }
		}else if(command != null){
			if(mChannelManager != null)
				mChannelManager.onChannelOperation(command);
		}
		super.onStart(intent, startId);
	}
	
	/**
	 * delay stopself
	 */
	public void processStopSelf(){
		// Disconnects first, marks shutdown, then posts stopSelf one second later instead of
		// stopping at once.
		if(mServiceConnMgr != null){
			LogUtil.debug("CMD_STOPSELF disconnectAll");
			mServiceConnMgr.disconnectAll();
		}
		isShutDown = true;
		LogUtil.warning("SinaPushService::delay 1S,  stopSelf()");
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopSelf();
			}
		}, 1000);
	}

	@Override
	public void onDestroy() {
		LogUtil.debug("onDestroy! appid=" + mPref.getAppid());
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_STOP), mPref.getAppid());

		// Stops the detect thread and unbinds from the master before unregistering the receivers
		// init registered, so no late broadcast can rebind.
		if (mDetectMasterThread != null) {
			mDetectMasterThread.stopThread();
		}

		if (mServiceConnMgr != null) {
			mServiceConnMgr.doUnbindMaster();
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		
		if(mNetworkChangedReceiver != null) {
			unregisterReceiver(mNetworkChangedReceiver);
		}
		
		if(mLangChangeReceiver != null) {
			unregisterReceiver(mLangChangeReceiver);
		}
		
		if(mShowDialogReceiver != null) {
			unregisterReceiver(mShowDialogReceiver);
		}

		if(mPushAlarmManager != null) {
			mPushAlarmManager.unRegisterAlarmReceiver();
			mPushAlarmManager.cancleAllAlarm();
		}
		if(mChannelManager != null){
			mChannelManager = null;
		}
		if(mMessageHandler != null){
			mMessageHandler.stopHandle();
		}
		if(mSendHandler != null){
			mSendHandler.stopHandle();
		}
		
		mMasterServiceInfo = null;
		// Reverses init, which set these to true and 1.
		mPref.setPushServiceEnabled(false);
		mPref.setCanPushFlag(0);
		// Broadcast after the flags are cleared, with the action suffixed by this app's id.
		this.sendBroadcast(new Intent(RESTART_SERVICE_ACTION_PREFIX+mPref.getAppid()));
		LogUtil.info("onDestroy send action:"+RESTART_SERVICE_ACTION_PREFIX+mPref.getAppid());
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the connection manager's messenger binder, or null when there is no manager or
		// messenger yet.
		if (mServiceConnMgr != null) {
			Messenger msger = mServiceConnMgr.getMessenger();
			if (msger != null) {
				return msger.getBinder();
			}
		}
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.debug("SinaPushService onUnbind, shutDown = "+isShutDown);
		return super.onUnbind(intent);
	}
	
	private BroadcastReceiver mNetworkChangedReceiver;
	private BroadcastReceiver mLangChangeReceiver;
	private BroadcastReceiver mShowDialogReceiver;
	
	@SuppressLint("NewApi")
	private void init() {
		
		LogUtil.initTag(mPref.getAppid());
		LogUtil.info("SinaPushService init....");
		mPref.setPushServiceEnabled(true);
		mPref.setCanPushFlag(1);
		mServiceInfo = new PushServiceInfo();
		// Every instance begins as Master; the creation time set below decides which master yields
		// when two meet.
		mServiceInfo.setState(ServiceState.Master);

		mServiceInfo.setAppId(String.valueOf(mPref.getAppid()));
		mServiceInfo.setAppPackageName(mPref.getPackageName());
		mServiceInfo.setAction(mPref.getServiceAction());
		mServiceInfo.setCreateTime(System.currentTimeMillis());
		

		mPushEventManager = new PushEventManager(this);
		mPacketProcessMgr = new PushPacketProcessManager(this);
		
		mNetworkChangedReceiver = new NetworkState.NetworkChangedReceiver();
		registerReceiver(mNetworkChangedReceiver, 
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		mLangChangeReceiver = new LangChangeReceiver();
		registerReceiver(mLangChangeReceiver,
				new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
		
		mShowDialogReceiver = new ShowDialogBroadcastReceiver();
		// Registering with the permission means only senders holding it can deliver this action.
		registerReceiver(mShowDialogReceiver, new IntentFilter(SHOW_DIALOG_ACTION_PREFIX+mPref.getAppid()),
				SINA_PUSH_PERMISSION, null);
		
		mReceiver = new DetectReceiver();
		registerReceiver(mReceiver, new IntentFilter(DETECT_MASTER_ACTION),
				SINA_PUSH_PERMISSION, null);
		
		mServiceConnMgr = new ServiceConnMgr(this);
		mPushAlarmManager = new PushAlarmManager(this);
		mMessageHandler = new MessageReceiveHandler(this);
		mMessageHandler.startHandle();
		mSendHandler = new MessageSendHandler(this);
		mSendHandler.startHandle();
		// Starts the five-second window DetectMasterThread uses before promoting a Slave to
		// Master.
		mDetectTimeAnchor = System.currentTimeMillis();
		mDetectMasterThread = new DetectMasterThread();
		mDetectMasterThread.startThread();
		NetworkState.check(getApplicationContext());
		mChannelManager = new ChannelManager(this);
		
		//set foreground
		startForeground(0, new Notification());
	}

	/**
	 * Sends this instance's info to every permitted receiver, including this service's own
	 * DetectReceiver.
	 */
	void detectBroadcast() {
		Intent intent = new Intent(DETECT_MASTER_ACTION);
		intent.putExtra(KEY_SERVICE_INFO, mServiceInfo);
		
		sendBroadcast(intent,SINA_PUSH_PERMISSION);
	}
	
	/**
	 * Parses the raw packet into a PushDataPacket and routes it through insertMessage, so
	 * duplicate message ids are dropped; any parse failure is printed and the packet is lost.
	 */
	public void onPush(PushMsgPacket packet){
		LogUtil.info("---RECV A　PUSH　MSG---");
		try {
			PushDataPacket pd = PushDataParser.parser(packet.getMsgID(), packet.getMsgData());
			PushDataServiceMsg msg = new PushDataServiceMsg();
			msg.setAppId(String.valueOf(pd.getAppID()));
			msg.setPayload(pd);
			insertMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reacts to detect broadcasts from all participating apps and drives the master and slave
	 * transitions.
	 */
	private class DetectReceiver extends BroadcastReceiver {

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// 过滤其他无关广播
				PushServiceInfo info = (PushServiceInfo) intent
						.getParcelableExtra(KEY_SERVICE_INFO);
				if (info != null) {
					// Each info not yet in the set is recorded once, along with its
					// package-to-app-id mapping; a non-numeric app id throws here and is caught
					// below.
					if (!appInfoList.contains(info)) {
						appInfoList.add(info);
						// 存储pkg 和 appid 的对应关系
						mPref.putPackageAppID(info.getAppPackageName(),
								Integer.parseInt(info.getAppId()));
					}

					// Infos with this instance's own app id, such as the echo of its own
					// broadcast, stop here.
					if (info.getAppId().equals(mServiceInfo.getAppId())) {
						return;
					}

					if (info.getState() == ServiceState.Master) {

						// A Slave without a master adopts the first master it hears and binds to
						// it; later masters are ignored.
						if (mServiceInfo.getState() == ServiceState.Slave) {
							if (mMasterServiceInfo == null) {
								LogUtil.info("receive master info my-appid="
										+ mServiceInfo.getAppId() + " master appid="
										+ info.getAppId());
								mMasterServiceInfo = info;
								bindMaster();
							}
						}

						if (mServiceInfo.getState() == ServiceState.Master) {
							// Two masters meet: the older one wins. With this instance created at
							// 2000 and the other at 1000, 1000 < 2000, so this one disconnects,
							// becomes Slave and binds; on the other side 2000 < 1000 is false, so
							// it stays Master. Equal times make neither side yield.
							if (info.getCreateTime() < mServiceInfo.getCreateTime()) {
								disconnect();
								mServiceInfo.setState(ServiceState.Slave);
								mMasterServiceInfo = info;
								bindMaster();
							}
						}
					}

					// A master answers every foreign info with its own, so a newly started
					// instance learns of it.
					if (mServiceInfo.getState() == ServiceState.Master) {
						detectBroadcast();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void bindMaster() {
		mServiceConnMgr.doBindMaster();
	}

	void disconnect() {
		LogUtil.debug("disConnect....");
		mServiceConnMgr.disconnect();
	}
	
	/**
	 * Push data whose message id the receive handler already holds is dropped; other message types
	 * are queued without a check.
	 */
	public void insertMessage(ServiceMsg sm){
		LogUtil.verbose("--SinaPushService-insertMessage---");
		try {
			if(mMessageHandler != null && sm != null) {
				if(sm instanceof PushDataServiceMsg) {
					PushDataPacket packet = ((PushDataServiceMsg)sm).getPayload();
					String msgid = packet.getMsgID();
					if(mMessageHandler.isMsgExist(msgid)) {
						LogUtil.info("Message [id="+msgid+"] exists, No need to insert!");
						return;
					}
				}
				mMessageHandler.insertMessage(sm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Deprecated
	public void insertSendMessage(ServiceMsg sm){
		if(mSendHandler != null ){
			mSendHandler.insertMessage(sm);
		}
	}
	private long mDetectTimeAnchor;
	private DetectMasterThread mDetectMasterThread;
	/**
	 * Infos seen from all apps; membership decides whether the package mapping is stored.
	 */
	private Set<PushServiceInfo> appInfoList = new HashSet<PushServiceInfo>();

	/**
	 * Thread for state checkeing
	 */
	private class DetectMasterThread {
		/**
		 * Volatile because stopThread writes it from other threads while the loop reads it.
		 */
		private volatile boolean running = false;
		// 最大寻MASTER持续时间：5秒
		private final long MAX_DETECT_DUR = 5 * 1000;
		private Thread mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (running) {
						if (mServiceInfo.getState() == ServiceState.Slave) {
							if (mMasterServiceInfo == null) {
								long now = System.currentTimeMillis();
								// With the anchor at 10000 and now at 15001, 5001 > 5000, so the
								// Slave gives up searching and becomes Master.
								if (now - mDetectTimeAnchor > MAX_DETECT_DUR) {
									LogUtil.info("MASTER is self, appid="
											+ mServiceInfo.getAppId());
									mServiceInfo
											.setState(ServiceState.Master);
								} else {
									LogUtil.debug("Slave search... my-appid="
											+ mServiceInfo.getAppId());
									detectBroadcast();
								}
							}
						}

						// 已经为主服务或已经获取到主服务信息时，寻主进程退出
						if (mServiceInfo.getState() == ServiceState.Master
								|| mMasterServiceInfo != null) {
							// Calling stopThread from inside the loop clears running and
							// interrupts this thread, so the following sleep throws and run ends.
							// The check-state alarm is registered with five minutes in
							// milliseconds and the current elapsed realtime. Because init starts
							// the thread while the state is already Master, the first pass ends
							// here.
							stopThread();
							mPushAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_CHECK_STATE, 
									5*60*1000, SystemClock.elapsedRealtime());
						}

						Thread.sleep(getRandomSleepTime());
					}
				} catch (InterruptedException e) {
				}
			}
		});

		public void stopThread() {
			running = false;
			mThread.interrupt();
		}

		public void startThread() {
			mThread.setName("Check-state");
			running = true;
			mThread.start();
		}

		private long getRandomSleepTime() {
			// Returns a random value from 500 to under 1500 ms.
			return (long) (500 + Math.random() * 1000);
		}
	}
	
	/**
	 * Restarts the search when Slave without a master, and re-broadcasts when Master.
	 */
	@Deprecated
	private void checkState() {
		// when the app has not a service, start find master first.
		if (mServiceInfo.getState() == ServiceState.Slave) {
			if (mMasterServiceInfo == null) {
				mDetectMasterThread.stopThread();
				mDetectMasterThread = new DetectMasterThread();
				mDetectMasterThread.startThread();
			} else {
				LogUtil.debug("Slave my-appid=" + mServiceInfo.getAppId()
						+ " master-appid=" + mMasterServiceInfo.getAppId());
			}
		}

		if (mServiceInfo.getState() == ServiceState.Master) {
			LogUtil.debug("Master broadcast... my-appid="
					+ mServiceInfo.getAppId());
			detectBroadcast();
		}
	}
	
	public ChannelManager getChannelManager() {
		return mChannelManager;
	}

	public void setChannelManager(ChannelManager mChannelManager) {
		this.mChannelManager = mChannelManager;
	}
	

	public ServiceConnMgr getServiceConnMgr() {
		return mServiceConnMgr;
	}

	public PushServiceInfo getServiceInfo() {
		return mServiceInfo;
	}
	
	PushEventManager getPushEventManager(){
		return mPushEventManager;
	}
	
	PushPacketProcessManager getPacketProcessManager(){
		return mPacketProcessMgr;
	}

	public void setServiceInfo(PushServiceInfo mServiceInfo) {
		this.mServiceInfo = mServiceInfo;
	}
	
	public PushServiceInfo getMasterServiceInfo() {
		return mMasterServiceInfo;
	}

	public PushAlarmManager getPushAlarmManager() {
		return mPushAlarmManager;
	}
	
	public PreferenceUtil getPreferenceUtil() { 
		return mPref;
	}
	
	public PushLogMgr getPushLogMgr() {
		return mLogMgr;
	}
	
	/**
	 * Forgets the master, opens a new five-second window and cancels the check-state alarm before
	 * restarting detection; the state is left unchanged, so a Master's new thread ends at once and
	 * registers the alarm again.
	 */
	void resetDetectMaster() {
		mMasterServiceInfo = null;
		mDetectTimeAnchor = System.currentTimeMillis();
		mPushAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_CHECK_STATE);
		mDetectMasterThread.stopThread();
		// A Java Thread cannot be started twice, so a fresh DetectMasterThread is created and
		// started, as init does.
		mDetectMasterThread = new DetectMasterThread();
		mDetectMasterThread.startThread();
	}
	
	public boolean isShutDown(){
		return isShutDown;
	}
}
