/*
 * An Android Service that hosts the push connection for one app. onCreate calls init, which marks
 * push as enabled and builds the connection manager, packet processor, broadcast receivers, alarm
 * manager, receive and send handlers and the channel manager, then goes foreground. onStart turns
 * each start Intent into a Command: upload and business data go to the send queue, and any other
 * command goes to the channel manager. Incoming push packets arrive through onPush, where they are
 * parsed, de-duplicated by message id and queued, while Wesync packets in onBusiness are
 * rebroadcast. Shutdown runs through processStopSelf, which disconnects clients and stops after
 * one second, and through onDestroy, which tears everything down and clears the enabled flags.
 */
package com.sina.push.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.sina.push.channel.ChannelManager;
import com.sina.push.channel.MPSChannel;
import com.sina.push.message.BusinessMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.model.WesyncData;
import com.sina.push.net.http.NetworkState;
import com.sina.push.packetprocess.PushPacketProcessManager;
import com.sina.push.packetprocess.ShowDialogBroadcastReceiver;
import com.sina.push.parser.PushDataParser;
import com.sina.push.receiver.LangChangeReceiver;
import com.sina.push.response.PushDataPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.WesyncMsgPacket;
import com.sina.push.service.message.BusinessServiceMsg;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.UploadServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.util.Random;

/**
 * 新浪推送SDK核心类
 */
public class SinaPushService extends Service {
	
	
	/**
	 * Application context, used for the preference and log-manager singletons so they do not hold
	 * the service instance.
	 */
	private Context mContext;

	private PreferenceUtil mPref = null;

	private PushLogMgr mLogMgr;
	
	// 数据包处理管理类
	private PushPacketProcessManager mPacketProcessMgr;

	// 接收及发送数据处理
	private MessageReceiveHandler mMessageHandler = null;
	/**
	 * Queue for outgoing data; only onStart feeds it.
	 */
	private MessageSendHandler mSendHandler = null;
	
	// 闹钟管理操作类
	private PushAlarmManager mPushAlarmManager;
	
	/**
	 * 语言改变监听
	 */
	private BroadcastReceiver mLangChangeReceiver;

	public static final String SHOW_DIALOG_ACTION_PREFIX = "com.sina.showdialog.action.";
	
	private ChannelManager mChannelManager = null;
	/**
	 * Set before the delayed stop so other components can see through isShutDown that the service
	 * is stopping during the one-second gap.
	 */
	private boolean isShutDown = false;
	/**
	 * Created while the service object is constructed, so the delayed stop in processStopSelf runs
	 * on that thread's looper.
	 */
	private Handler mHandler = new Handler();

	// 服务信息及与客户端的通信
	private PushServiceInfo mServiceInfo;
	private ServiceConnMgr mServiceConnMgr;

	/**
	 * init always sets Master, and getMasterServiceInfo always returns null.
	 */
	enum ServiceState {
		Slave, Master
	};

	/**
	 * Preferences and the log manager are set up before init, because both the logging below and
	 * init read them.
	 */
	public void onCreate() {
		mContext = this.getApplicationContext();
		//get PreferenceUtil
		mPref = PreferenceUtil.getInstance(mContext);
		//mLogMgr
		mLogMgr = PushLogMgr.getInstance(mContext);
		LogUtil.initTag("1004");
		LogUtil.info("SinaPushService.onCreate: [push="+mPref.isPushServiceEnabled()+",gdid="+mPref.getGdid()+",appid="+mPref.getAppid()+",aid="+mPref.getAid()+",uid="+mPref.getUid()+"]");
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_START),"SinaPushService.onCreate",String.valueOf(mPref.getAppid()), String.valueOf(mPref.isPushServiceEnabled()),mPref.getAid());
		// init
		init();
	}
	

	@Override
	public void onStart(Intent intent, int startId) {
		Command command = new Command(intent);
		LogUtil.info("SinaPushService onStart: " + command.toString()+",time:"+System.currentTimeMillis());
		mLogMgr.writeLog("SinaPushService onStart: "+command.toString());
		// Only the two data-sending command codes are queued here; every other command is passed
		// unchanged to the channel manager.
		if(command != null && (command.getCmdCode()==MPSChannel.CMD_SEND_UPLOAD_DATA || command.getCmdCode()==MPSChannel.CMD_SEND_BUSINESS_DATA))
		{
			// Upload data gets an UploadMessage with a fresh log id only when the stored app id
			// equals the string "1004"; for any other app id, upload commands fall into the
			// business branch below.
			if("1004".equals(mPref.getAppid()) && command.getCmdCode()==MPSChannel.CMD_SEND_UPLOAD_DATA)
			{
				byte[] data = command.getData();
				UploadMessage upMessage= new UploadMessage(data, generateLogid());
				UploadServiceMsg sm = new UploadServiceMsg();
				sm.setAppId(mPref.getAppid());
				sm.setMessage(upMessage);
				if(mSendHandler != null)
				{
					mSendHandler.insertMessage(sm);
				}
			}else
			{
				byte[] data = command.getData();
				BusinessMessage businessMessage = new BusinessMessage(data);
				BusinessServiceMsg bm = new BusinessServiceMsg();
				bm.setAppId(mPref.getAppid());
				bm.setBusinessMessage(businessMessage);
				if(mSendHandler != null)
				{
					mSendHandler.insertMessage(bm);
				}
			}
			
		}else if(command != null)
		{
			if(mChannelManager != null)
			{
				mChannelManager.onChannelOperation(command);
			}
		}
		super.onStart(intent, startId);
	}
	
	/**
	 * 生成LOGID 
	 * 此logid格式为mpc+UTC标准时间戳+7位随机数值。
	 */
	private static String generateLogid()
	{
		final String PREFIX_LOGID = "mpc";
		// rNumber is 1000000 + nextInt(8999999), so it ranges from 1000000 to 9999998 and always
		// has 7 digits; a clock of 1234567890123 ms plus a draw of 4823911 gives
		// "mpc12345678904823911".
		final int NUMBER_COLUMN= 8999999;
		int timestamp = (int) (System.currentTimeMillis()/1000);
		Random random = new Random();
		int rNumber = 1000000 + random.nextInt(NUMBER_COLUMN);
		return new StringBuilder(PREFIX_LOGID).append(timestamp).append(rNumber).toString();
	}

	public void processStopSelf()
	{
		// Clients are told to unbind first, so they see the disconnect before the service stops.
		if(mServiceConnMgr != null)
		{
			// 先通知已绑定的客户端解绑
			mServiceConnMgr.disconnectAll();
		}
		isShutDown = true;
		LogUtil.info("SinaPushService::delay 1S,  stopSelf()");
		// The alarm cleanup is wrapped so an exception cannot escape into the Handler. onDestroy
		// repeats it, which is harmless: the isRegister guard skips a second unregister, and
		// cancelling an empty table does nothing.
		mHandler.postDelayed( new Runnable ()
		{
			@Override
			public void run() 
			{
				SinaPushService.this.stopSelf();
				try{
					if(mPushAlarmManager!=null)
					{
						mPushAlarmManager.unRegisterAlarmReceiver();
						mPushAlarmManager.cancleAllAlarm();
					}
				}catch (Exception e) 
				{
					LogUtil.error("SinaPushService PushAlarmManager error", e);
					e.printStackTrace();
				}
			}
		}, 1000);
	}
	
	@Override
	public void onDestroy() {
		LogUtil.info("onDestroy! appid=" + mPref.getAppid());
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_STOP), mPref.getAppid());
		// Undoes the two registerReceiver calls made in init.
		if (mLangChangeReceiver != null) {
			unregisterReceiver(mLangChangeReceiver);
		}

		if (mShowDialogReceiver != null) {
			unregisterReceiver(mShowDialogReceiver);
		}
		
		try {
			if(mPushAlarmManager!=null)
			{
				mPushAlarmManager.unRegisterAlarmReceiver();
				mPushAlarmManager.cancleAllAlarm();
			}
		}catch (Exception e) 
		{
			LogUtil.error("SinaPushService PushAlarmManager error", e);
			e.printStackTrace();
		}
		
		// The close command goes out before the handlers stop. Nulling the field makes
		// getChannelManager return null, and onStart then skips channel dispatch.
		if(mChannelManager != null)
		{
			Command command = new Command();
			command.setCmdCode(ChannelManager.CMD_CLOSE_CHANNEL);
			mChannelManager.onChannelOperation(command);
			mChannelManager = null;
		}
		
		if(mMessageHandler != null)
		{
			mMessageHandler.stopHandle();
		}
		if(mSendHandler != null)
		{
			mSendHandler.stopHandle();
		}
		// Reverses the enabled flag and the push flag that init set to true and 1.
		mPref.setPushServiceEnabled(false);
		mPref.setCanPushFlag(0);
		super.onDestroy();
	}

	// 客户端（PushServiceReceiver）绑定后通过Messenger注册
	public IBinder onBind(Intent intent) {
		// mServiceConnMgr is created in init from onCreate, which runs before any bind, so the
		// Messenger already exists here.
		return mServiceConnMgr.getMessenger().getBinder();
	}
	
	/**
	 * 初始化服务
	 */
	private void init() {
		LogUtil.info("初始化SinaPushService....");
		// The flags are set before anything else so they reflect the running service while the
		// rest of init proceeds.
		mPref.setPushServiceEnabled(true);
		mPref.setCanPushFlag(1);
		mServiceInfo = new PushServiceInfo();
		mServiceInfo.setState(ServiceState.Master);
		mServiceInfo.setAppId(String.valueOf(mPref.getAppid()));
		mServiceInfo.setAppPackageName(mPref.getPackageName());
		mServiceInfo.setAction(mPref.getServiceAction());
		mServiceInfo.setCreateTime(System.currentTimeMillis());
		mServiceConnMgr = new ServiceConnMgr(this);
		mPacketProcessMgr = new PushPacketProcessManager(this);
		// 注册语言广播
		mLangChangeReceiver = new LangChangeReceiver();
		registerReceiver(mLangChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
		// 注册自定义弹出框广播
		mShowDialogReceiver = new ShowDialogBroadcastReceiver();
		// Listens only for the show-dialog prefix plus this app's id.
		registerReceiver(mShowDialogReceiver, new IntentFilter(new StringBuilder(SHOW_DIALOG_ACTION_PREFIX).append(mPref.getAppid()).toString()));
		// 初始化alarm
		mPushAlarmManager = new PushAlarmManager(this);
		// push消息接收处理
		mMessageHandler = new MessageReceiveHandler(this);
		mMessageHandler.startHandle();
		// 发送数据接口处理
		mSendHandler = new MessageSendHandler(this);
		mSendHandler.startHandle();
		NetworkState.check(getApplicationContext());
		// 初始化channelManager
		mChannelManager = new ChannelManager(this);
		// 启动为前台站位，防止进程被杀
		startForeground(0, new Notification());
	}
	
	/**
	 * 接收到PUSH数据的动作
	 * @param packet PUSH的消息数据
	 */
	public void onPush(PushMsgPacket packet)
	{
		LogUtil.info("---RECV A　PUSH　MSG---");
		try
		{
			PushDataPacket pd;
			// Parsing happens before the duplicate check, so a malformed packet throws into the
			// catch below and is dropped silently.
			pd = PushDataParser.parser(packet.getMsgID(), packet.getMsgData());
			String msgid = packet.getMsgID();
			// A message id the receive handler already knows is ignored, so a redelivered push is
			// processed once.
			if(mMessageHandler.isMsgExist(msgid))
			{
				LogUtil.info("Message [id=" + msgid + "] exists, No need to insert!");
				return;
			}
			PushDataServiceMsg msg = new PushDataServiceMsg();
			// The app id comes from the parsed payload, not from preferences.
			msg.setAppId(String.valueOf(pd.getAppID()));
			msg.setPayload(pd);
			insertMessage(msg);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 将Push消息放入处理队列 
	 * @param sm
	 */
	void insertMessage(ServiceMsg sm)
	{
		LogUtil.verbose("--SinaPushService-insertMessage---"); 
		try
		{
			// A null message is ignored, and queue exceptions are printed and swallowed so a
			// failing insert never reaches the caller.
			if(mMessageHandler != null && sm != null)
			{
				mMessageHandler.insertMessage(sm);
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
		}
	}
	
	public PushServiceInfo getServiceInfo()
	{
		return mServiceInfo;
	}

	public ServiceConnMgr getServiceConnMgr()
	{
		return mServiceConnMgr;
	}

	/**
	 * 每个应用只运行自己的服务，没有master服务
	 */
	public PushServiceInfo getMasterServiceInfo()
	{
		return null;
	}

	void resetDetectMaster()
	{
	}

	public ChannelManager getChannelManager()
	{
		return mChannelManager;
	}
	
	public PushPacketProcessManager getPacketProcessManager()
	{
		return mPacketProcessMgr;
	}

	public PushAlarmManager getPushAlarmManager() {
		return mPushAlarmManager;
	}
	
	public PreferenceUtil getPreferenceUtil()
	{
		return mPref;
	}
	
	public PushLogMgr getPushLogMgr()
	{
		return mLogMgr;
	}
	
	public boolean isShutDown()
	{
		return isShutDown;
	}
	
	/**
	 * 接收到Wesync数据包，以广播形式转发
	 * @param packet Wesync数据包
	 */
	public void onBusiness(WesyncMsgPacket packet) {
		LogUtil.debug("PUSH SERVICE---RECV A WESYNC PACKET---");
		WesyncData sd = new WesyncData();
		sd.setPacket(packet.getDowndata());
		Intent intent = new Intent();
		intent.putExtra("action", 10005);
		intent.putExtra("KEY_MSG_WESYNC_DATA", sd);
		// The action is the broadcast prefix plus this app's id, so only receivers filtering on
		// that exact action get the packet.
		intent.setAction(new StringBuilder("com.sina.push.msg.broadcast.").append(mPref.getAppid()).toString());
		sendBroadcast(intent);
		LogUtil.debug("Wesync packet: data=" + String.valueOf(sd.getPacket()) + ", logid=" + packet.getLogid());
	}

	/**
	 * Assigned in init and unregistered in onDestroy.
	 */
	private BroadcastReceiver mShowDialogReceiver;

}
