/*
 * Client-side facade for the push SDK: a single instance turns each public call into a command
 * Intent that starts the push service, so channel work happens in that service and not in the
 * caller. initPushChannel stores the app id and channel code and sets the static isInit flag;
 * getGdid, switchUser, close and refreshConnection check that flag, so initPushChannel must run
 * first. The gdid is read back through a content provider chosen by the stored channel code. The
 * long-lived "wesync" socket is handled directly, through a WesyncSocketManager kept in a field
 * and shut down on a pool thread.
 */
package com.sina.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.push.channel.ChannelManager;
import com.sina.push.channel.MPSChannel;
import com.sina.push.concurrent.PushThreadPool;
import com.sina.push.datacenter.Configration;
import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.ProviderUtil;
import com.sina.push.net.socket.WesyncSocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

import java.net.Socket;

import javax.net.ssl.TrustManager;

/**
 * <pre>
 *  <font color='orange'>功能函数</font>
 *  1、获取gdid  -- 获取gdid，init函数必须调用 </br>
 *  2、获取gwid  -- getGwid </br>
 *  3、通道切换  -- switchChannelTo </br>
 *  4、账户切换  -- switchuser </br>
 *  5、关闭  -- close</br>
 *  6、日志保存关闭   -- setPushLoggable </br>
 *  7、后台上传数据   -- sendUploadData </br>
 *  8、刷新通道   -- refreshConnection </br>
 *  9、固定socket链接 -- getWesyncSocket </br>
 *  10、心跳配置   -- setStartHB </br>
 * </pre>
 */
public class PushManager implements IPushMethod{

	/**
	 * Created on the first getInstance call and kept after that, so the Context passed to later
	 * calls is ignored.
	 */
	private static PushManager manager = null;
	private Context mContext;
	/**
	 * Also becomes the suffix of the service action in sendCommand, so commands sent before
	 * initPushChannel use an action built from a null app id.
	 */
	private String appid;// 应用id
	/**
	 * Stays -1 until initPushChannel parses a channel, so setPushLoggable and setStartHB called
	 * earlier send channel -1.
	 */
	private int channelCode = -1;//当前通道
	/**
	 * Static, unlike the other fields, so the flag belongs to the class rather than to the single
	 * instance.
	 */
	private static boolean isInit = false;
	
	private PushManager(Context context) {
		super();
		mContext = context;
	}

	public synchronized  static PushManager getInstance(Context context) {
		if (manager == null) {
			manager = new PushManager(context);
		}
		return manager;
	}

	/**
	 * 初始化Push sdk channel渠道接口<br>
	 * 参数配置渠道，同{@link #switchChannelTo(String...)}<br>
	 */
	@Override
	public void initPushChannel(String... params) {
		
		isInit = true;
		//渠道切换的时候，先去改变渠道再次赋值
		if(params != null && (params.length == 4 || params.length == 6)) {
			// Only parameter arrays of length 4 or 6 are stored and forwarded; any other length
			// leaves appid, channelCode and the service untouched, apart from isInit.
			appid = params[0];
			// 服务（:remote进程）启动时经provider读取appid
			PreferenceUtil.getInstance(mContext).setAppid(appid);
			// 渠道，参见{@link #switchChannelTo(String...)}
			channelCode = Configration.parseChannelCode(params[1]);
			if(isInit){
				sendCommand(mContext, channelCode, ChannelManager.CMD_INIT_CHANNEL, params);
			}
		}
	}

	@Override
	public String getGdid() {
		// The empty string is returned when the SDK is not initialised, when the channel code has
		// no provider URI, or when the provider read fails.
		String gdid = "";
		LogUtil.info("getGdid function is invoked,pid" +android.os.Process.myPid());
		LogUtil.info("getGdid function is invoked,channelCode" +channelCode);
		LogUtil.info("getGdid function is invoked,isInit" +isInit);
		// 在channa初始化未成功之前，不能获取gdid，所以需要判断是否执行了initPushChannel函数
		if (isInit) {
			try {
				Uri uri = null;
				switch (channelCode) {
					case Configration.CHANNEL_CODE_MPS:
						uri = Const.get_URI_GDID(mContext);
						break;
					case Configration.CHANNEL_CODE_GEXIN:
						uri = Const.get_URI_GX_GDID(mContext);
						break;
					// Any channel other than MPS or GEXIN (including -1) throws here; the catch
					// below logs it, so the caller still gets "".
					default:
						throw new IllegalStateException("Not channel exist!" + channelCode);
				}
				gdid = new ProviderUtil(mContext).getProviderValue(uri);
				LogUtil.info("getGdid function is invoked,gdid" +gdid);
			} catch (Exception e) {
				LogUtil.error(e.getMessage());
			}
		}
		return gdid;
	}

	
	@Override
	public void switchUser(String gsid,String uid) {
		// Gsid:gdid登陆后的用户gsid;uid:用户id
		if(TextUtils.isEmpty(gsid) || TextUtils.isEmpty(uid)){
			// Both ids are required; a missing one drops the request without any log.
			return;
		}
		if (isInit) {
			LogUtil.info("switchUser startTime:" + System.currentTimeMillis());
			// The old long connection is torn down on a pool thread, so it may still be open when
			// the switch command reaches the service.
			shutDownWesyncConnect();//先挂断长连接，执行重新登录后，自动重连
			// Always sent on the MPS channel code, whatever channel was initialised.
			sendCommand(mContext, Configration.CHANNEL_CODE_MPS,
					MPSChannel.CMD_SWITCH_USER, gsid,uid);
		} else {
			LogUtil.warning("NO channel exist! build one via openChannel firstly!");
		}
	}

	@Override
	public void close() {
		LogUtil.info("PushManager.close current channel!");
		// 关闭相应的通道，将状态全部初始化
		if (isInit) {
			// Cleared before the command is sent, so a second close() sends nothing until
			// initPushChannel runs again.
			isInit = false;
			sendCommand(mContext, channelCode, ChannelManager.CMD_CLOSE_CHANNEL);
		}
	}

	@Override
	public void switchChannelTo(String... params){
		// A channel switch is a re-init; the service compares the new channel with the running one
		// and builds a new channel only when they differ.
		initPushChannel(params);
	}
	
	@Override
	public void setPushLoggable(boolean loggable) {
		LogUtil.info("set push sdk loggable=" + loggable);
		sendCommand(mContext, channelCode, MPSChannel.CMD_SET_NORMAL_LOGGABLE, String.valueOf(loggable));
	}
	
	/**
	 * 向服务器发送上传数据
	 * @param data
	 *            For example new byte[] {0, 1, 2, 3, 4}
	 */
	@Override
	public void sendUploadData(byte[] data){
		LogUtil.info("Client request to send upload data!");
		LogUtil.info("Client request to send upload data, data:" + data);
		// Null or empty data is dropped here; non-empty data goes to the byte[] overload of
		// sendCommand.
		if(data != null && data.length > 0){
			sendCommand(mContext, Configration.CHANNEL_CODE_MPS,
					MPSChannel.CMD_SEND_UPLOAD_DATA, data);
		}
	}

	/**
	 * 向服务器发送上传数据
	 * 
	 * @param data
	 *            For example new byte[] {0, 1, 2, 3, 4}
	 */
	@Deprecated
	public void sendBusinessData( byte[] data){
		LogUtil.info("Client request to send Business data, data:" + data);
		if(data != null && data.length > 0){
			sendCommand(mContext, Configration.CHANNEL_CODE_MPS,
					MPSChannel.CMD_SEND_BUSINESS_DATA, data);
		}
	}
	
    /**
	 * 刷新连接，断开socket，重新建立
     */
	@Override
	public void refreshConnection() {
		LogUtil.info("refresh Socket Connection");
		// Needs both an initialised SDK and the MPS channel; otherwise only a warning is logged.
		if (channelCode == Configration.CHANNEL_CODE_MPS && isInit) {
			sendCommand(mContext, Configration.CHANNEL_CODE_MPS, MPSChannel.CMD_REFRESH_CONNECTION);
		}else{
			LogUtil.warning("Don't support this function");
		}
	}
	
	public void sendClickFeedBack(Intent intent){
		try {
			// The extra keys end with the integer "sinapush_appid" meta-data value, so only
			// notifications tagged for this app are reported; a missing flag defaults to false.
			boolean flag = intent.getBooleanExtra("key.notification.from.sina.mps."
					+ SinaPushUtil.MetaDataUtil.getInt(mContext, "sinapush_appid"), false);
			if(flag) {
				String msgId = intent.getExtras()
						.getString("key.notification.data.from.sina.mps."
								+ SinaPushUtil.MetaDataUtil.getInt(mContext, "sinapush_appid"));
				sendCommand(mContext, Configration.CHANNEL_CODE_MPS, 
						MPSChannel.CMD_UPLOAD_CLICK_ACTION, msgId);
			}
		}
		 catch(Exception e) {
			 e.printStackTrace();
		 }
	}
	
	//================工具方法===============//
	
	private void sendCommand(Context context, int channel, int cmdCode, String... params) {
		LogUtil.info("sendCmd--->[channel=" + channel + ",cmdcode=" + cmdCode + ",params="
				+ SinaPushUtil.getFormatStrings(params) + "]");
		String serviceAction = "sina.push.action.service." + appid;
		Intent cmdIntent = new Intent(serviceAction);
		cmdIntent.putExtra("key.command.channel", channel);
		cmdIntent.putExtra("key.command", cmdCode);
		// One parameter goes in the single-string extra "key.command.param"; two or more go in the
		// array extra "key.command.params"; none adds neither. For example, setPushLoggable(true)
		// sends only "true" under the single key.
		if(params != null && params.length > 0) {
			if(params.length == 1) {
				cmdIntent.putExtra("key.command.param", params[0]);
			}
			else {
				cmdIntent.putExtra("key.command.params", params);
			}
		}
		context.startService(SinaPushUtil.getExplicitIntent(context, cmdIntent));
	}
	

	private void sendCommand(Context context, int channel, int cmdCode,byte[] data) {
		// The action suffix is the fixed string "1004", not the stored appid as in the String
		// overload.
		String serviceAction = "sina.push.action.service." + "1004";
		Intent cmdIntent = new Intent(serviceAction);
		cmdIntent.putExtra("key.command.channel", channel);
		cmdIntent.putExtra("key.command", cmdCode);
		if(data != null && data.length > 0) {
			// The payload travels whole inside the Intent under "key.command.byteArray".
			cmdIntent.putExtra("key.command.byteArray", data);
		}
		context.startService(SinaPushUtil.getExplicitIntent(context, cmdIntent));
	}
	
	
	@Override
	public String getGwid() {
		return PreferenceUtil.getInstance(mContext).getGwid();
	}
	
	
	private Socket mSocket = null;
	private WesyncSocketManager wesyncSocketManager  =null;

	/**
	 * 获取固定长连接socket
	 * @param connectTimeout socket超时时间，毫秒
	 */
	public Socket getWesyncSocket(String host,int port,TrustManager[] trustManager,Context context,int connectTimeout) {
			long startTime = System.currentTimeMillis();
			// Each call builds a new manager and replaces the field, so shutDownWesyncConnect only
			// reaches the socket from the most recent call.
			wesyncSocketManager = new WesyncSocketManager(context, host, port, trustManager, connectTimeout);
			mSocket = wesyncSocketManager.getWeSyncSocket();
			long duration = System.currentTimeMillis() - startTime;
			LogUtil.info("WesyncSocketManager" + " duration:" + duration);
			return mSocket;
	}

	public void shutDownWesyncConnect(){
		// The field is read when the task runs, not when it is queued, so a getWesyncSocket call
		// made in between decides which connection is shut.
		PushThreadPool.getInstance().executeRunnable(new Runnable() {
			@Override
			public void run() {
				if (wesyncSocketManager != null) {
					wesyncSocketManager.shutDownConnection();
				}
			}
		});
	}
	

	/**
	 * 配置 push sdk 心跳线程开启状态
	 * @param flag 开启的状态
	 */
	public void setStartHB(boolean flag) {
		LogUtil.info("set push sdk HBThread start" + flag);
		sendCommand(mContext, channelCode, MPSChannel.CMD_CHANNEL_HB, String.valueOf(flag));
	}

}
