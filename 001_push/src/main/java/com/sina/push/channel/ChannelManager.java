/*
 * Runs inside SinaPushService and routes each Command to the current Channel, creating that
 * channel from the type stored in preferences. A channel switch stores appid, wm and from, creates
 * and starts the channel, and reports an ActionRltServiceMsg of type 1 back through the service.
 * CMD_REFRESH_GDID starts a GdidRegister, whose result returns later as CMD_GET_GDID. closeChannel
 * and sendUploadMessageViaMPS dereference currentChannel, so a channel must already exist.
 */
package com.sina.push.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.sina.push.GdidRegister;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.model.Command;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.ActionRltServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

import java.util.List;

public class ChannelManager {
	
	public static final int CMD_SWITCH_CHANNEL = 2;
	public static final int CMD_GET_GDID = 3;
	public static final int CMD_REFRESH_GDID = 4;
	public static final int CMD_BOOT_COMPLETE = 5;
	public static final int CMD_CONNECTIVITY_CHANGED = 6;
	public static final int CMD_SEND_UPLOAD_DATA = 7;
	
	private SinaPushService mService;
	private Channel currentChannel;
	private PreferenceUtil mPref;
	private int channelType = 0;

	
	public ChannelManager(SinaPushService service){
		mService = service;
		mPref = PreferenceUtil.getInstance(mService);
	}
	
	//判断当前进程服务是否启动
	public int getRunningChannel() {
		ActivityManager am = (ActivityManager) mService.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceInfos = am.getRunningServices(1000);

		for (ActivityManager.RunningServiceInfo service : serviceInfos
				) {
			if (service.pid == android.os.Process.myPid()) {
				if ((mService.getPackageName()+":remote").equals( service.process )
						&& mService.getPushAlarmManager().containAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING)){
					return 0;
				}
			}
		}
		
		return -1;
	}
	
	public void initChannel(){
		channelType = mPref.getPushChannelType();
		LogUtil.info("ChannelManager.initChannel=" + channelType);
		currentChannel = ChannelFactoty.create(mService, channelType);
		// ChannelFactoty returns null for unsupported types, so a stored type other than MPS makes
		// this call throw.
		currentChannel.init();
	}
	
	public void closeChannel() {
		LogUtil.info("ChannelManager.closeChannel=" + channelType);
		currentChannel.close();
	}
	
	public void onChannelOperation(Command command) {
		if (command == null) {
			return;
		}
		switch (command.getCmdCode()) {
			case CMD_SWITCH_CHANNEL:
				execSwitchChannel(command);
				break;
			case CMD_REFRESH_GDID:
				onRegisterGdid(command);
				break;
			// Code 106 is handled as switch user: gsid and uid are stored, then the command is
			// forwarded.
			case 106:
				onSwitchUser(command);
				break;
			case CMD_BOOT_COMPLETE:
			case CMD_CONNECTIVITY_CHANGED:
				// Boot and connectivity commands create the channel the first time; after that
				// they go to the existing channel.
				if (currentChannel == null ) {
					initChannel();
				}else{
					currentChannel.operate(command);
				}
				break;
			default:
				// Every other command re-creates the channel when getRunningChannel reports none,
				// then forwards the command if a channel exists.
				if (getRunningChannel() == -1) {
					initChannel();
				}
				if (currentChannel != null) {
					currentChannel.operate(command);
				}
				break;
		}
	}

	/**
	 * Always ends by queuing an action result of type 1. Its extra is the requested channel
	 * number, which MessageDispatcher uses to pick a dispatcher. Result code 1 means opened or
	 * already running; 0 means rejected. For example, with running 0 and requested 0, the action
	 * is "switchChannel" with code 1 and nothing is rebuilt.
	 */
	private void execSwitchChannel(Command command) {
		ActionResult actResult = new ActionResult();
		ActionRltServiceMsg actionsm = new ActionRltServiceMsg();
		actionsm.setType(1);
		actResult.setAction("openChannel");
		int newChannel = command.getChannelCode();
		int runningChannel = getRunningChannel();
		LogUtil.info("current running Channel=" + runningChannel);
		actResult.setExtra(String.valueOf(newChannel));
		if (runningChannel != -1) {
			actResult.setAction("switchChannel");
			if (newChannel == runningChannel) {
				LogUtil.warning("Channel[type=" + newChannel + "] already exists!");
				actResult.setResultCode(1);
				actionsm.setResult(actResult);
				actionsm.setAppId(mPref.getAppid());
				mService.insertMessage(actionsm);
				return;
			}
			 //关闭当前通道
			if(currentChannel != null){
				currentChannel.close();
			}
		}
		
		// refresh the channel type
		mPref.setPushChannelType(newChannel);
		
		String[] params = command.getParams();
		LogUtil.debug("ChannelManager.onChannelOperation:[" //
				+ "cmdCode=" + command.getCmdCode()//
				+ ",params=" + SinaPushUtil.getFormatStrings(params) + "]");
		
		// Expects {appid, wm, from}, as sent by PushManager.openChannel. The appid also serves as
		// the channel id and builds the service action.
		if (params != null && params.length == 3) {
			LogUtil.initTag(params[0]);
			mPref.setAppid(params[0]); 		// appid
			mPref.setServiceAction("sina.push.action.service." + params[0]);
			mService.getServiceInfo().setAppId(params[0]);
			mPref.setChannelId(params[0]); 	// ChannelId
			mPref.setWM(params[1]); 		// wm
			mPref.setFrom(params[2]);  		// from
			// create the channel
			currentChannel = ChannelFactoty.create(mService, newChannel);
			if (currentChannel != null) {
				// The gdid is refreshed for the new type before the channel is started.
				mPref.refreshGdid(newChannel);
				currentChannel.init(); 
				actResult.setResultCode(1);
			} else {
				actResult.setResultCode(0);
				actResult.setReason("Not supported channel: " + newChannel);
			}
		} else {
			LogUtil.error("switch Channel params error:"+SinaPushUtil.getFormatStrings(params));
			actResult.setResultCode(0);
			actResult.setReason("switch Channel params error:"+SinaPushUtil.getFormatStrings(params));
		}
		actionsm.setResult(actResult);
		actionsm.setAppId(mPref.getAppid());
		mService.insertMessage(actionsm);
	}

	/**
	 * Does nothing without a stored token. Otherwise it clears the stored gdid and registers
	 * again, using the token as device_key and the channel id as app_id.
	 */
	private void onRegisterGdid(Command command) {
		LogUtil.debug("ChannelManager.onChannelOperation:[" //
				+ "channelCode=" + command.getChannelCode()//
				+ ",cmdCode=" + command.getCmdCode() + "]");
		String token = mPref.getToken();
		if (!TextUtils.isEmpty(token)) {
			mPref.setGdid("");
			new GdidRegister(mService, token, mPref.getChannelId()).request();
		}
		
	}

	private void onSwitchUser(Command command) {
		//操作Channel
		String[] params = command.getParams();
		LogUtil.debug("mpschannel.operate:cmdParams="   
				+ SinaPushUtil.getFormatStrings(params));

		// gsid and uid are stored only when exactly two params arrive, but the command is
		// forwarded either way.
		if (params != null && params.length == 2) {
			
			mPref.setGsid(params[0]);
			mPref.setUid(params[1]);
		}

		if (currentChannel != null) {
			currentChannel.operate(command);
		}
	
	}
	
	/**
	 * Wraps the message as the extra of a CMD_SEND_UPLOAD_DATA command on channel 0;
	 * currentChannel must already exist.
	 */
	public void sendUploadMessageViaMPS(UploadMessage message) {
		Command command = new Command();
		command.setChannelCode(0);
		command.setCmdCode(CMD_SEND_UPLOAD_DATA);
		command.setExtra(message);
		currentChannel.operate(command);
	}

	public int getChannelType() {
		return channelType;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	public Channel getChannel() {
		return currentChannel;
	}

	public void setChannel(Channel channel) {
		this.currentChannel = channel;
	}


}
