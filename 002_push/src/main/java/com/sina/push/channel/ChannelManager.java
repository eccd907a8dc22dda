/*
 * Runs inside SinaPushService and turns incoming Command objects into work on a single current
 * Channel. onChannelOperation is synchronized and dispatches init and close itself; it passes
 * every other command to the current channel. Before that hand-off, a set of wake-up commands
 * (refresh, heartbeat trigger, screen on, boot, connectivity change, proxy, code 0) rebuilds the
 * channel when none is running. Init parameters are saved to preferences before the channel is
 * built, because initChannel reads its channel type back from there. A running channel is detected
 * from the :remote service process and its alarms.
 */
package com.sina.push.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.sina.push.message.BusinessMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 通道管理器
 * 
 */
public class ChannelManager {

    /* ChannelManager Command */
    public static final int CMD_INIT_CHANNEL = 500;
    public static final int CMD_CLOSE_CHANNEL = 501;
    public static final int CMD_SWITCH_CHANNEL = 502;
    public static final int CMD_QUERY_CHANNEL = 503;
    public static final int CMD_BOOT_COMPLETE = 504;
    public static final int CMD_CONNECTIVITY_CHANGED = 505;//网络切换消息
    public static final int CMD_WEIBO_PUSHSERVICEPROXY = 506;//发送给PushServiceProxy指令
    /**
     * Used for preferences, alarms, broadcasts and stopping the service; every method that reaches
     * it dereferences it except initChannel, which checks it for null.
     */
    private SinaPushService mService;//运行在哪个service中
    private PreferenceUtil mPref;

    /**
     * Copy of the channel type last read from preferences in initChannel; closeChannel only logs
     * it.
     */
    private int channelType = 0;
    /**
     * Null until initChannel builds a channel; commands arriving while it is null are dropped,
     * except in sendViaMPS.
     */
    private Channel currentChannel;

    public ChannelManager(SinaPushService service) {
        super();
        mService = service;
        mPref = PreferenceUtil.getInstance(mService);
    }

    /**
     * 当前通道操作
     */
    public synchronized void onChannelOperation(Command command) {
    	
        if (command == null)
            return;
        //还原 tag
        LogUtil.initTag(mPref.getAppid());
        // Every command resets the log tag from the stored app id first.
        switch (command.getCmdCode()) {
        case CMD_INIT_CHANNEL:
            initChannelWithParams(command);
            break;
            
        case CMD_CLOSE_CHANNEL:
            closeChannel();
            break;
            
        default:
            defaultAction(command);
            break;
        }
    }

    private void defaultAction(Command command) {
        LogUtil.info("defaultAction command:"+command.getCmdCode());
        //检测到当前通道不存在，就需要去尝试去启动通道
        int commandCode= command.getCmdCode();
        // Only these wake-up codes may rebuild a missing channel; any other command is passed on
        // when a channel exists and dropped otherwise.
        if(commandCode == MPSChannel.CMD_REFRESH_CONNECTION
        		|| commandCode == MPSChannel.CMD_TRIGGER_HB
        		|| commandCode == MPSChannel.CMD_SCREEN_ON
        		|| commandCode == CMD_BOOT_COMPLETE
        		|| commandCode == CMD_CONNECTIVITY_CHANGED
        		|| commandCode == 0
        		|| commandCode == CMD_WEIBO_PUSHSERVICEPROXY){
        	// A rebuild needs both checks to fail: no remote service with a push alarm, and no
        	// channel object in this manager.
        	if(getRunningChannel() == -1 && currentChannel == null){
        		LogUtil.info("没有任何通道，需要重新初始化");
            	initChannel();//重新初始化通道
        	}else{
        		LogUtil.info("通道存在，不需要重新初始化");
        	}
        }
        if (currentChannel != null) {
            currentChannel.operate(command);// 其他，交给当前通道执行
        }
    }

    /**
     * 初始化指定通道
     */
    private void initChannelWithParams(Command command) {
        int newChannel = command.getChannelCode();
		int runningChannel = getRunningChannel();
		LogUtil.info("current running Channel="+runningChannel);
        // The new type is stored before the reuse check, because a later initChannel reads it back
        // from preferences.
        mPref.setPushChannelType(newChannel);//更新配置
        String[] params = command.getParams();
        		
        LogUtil.debug("ChannelManager.onChannelOperation:[cmdCode=" + command.getCmdCode() + ",params=" + SinaPushUtil.getFormatStrings(params)
                + "]");
        if (params != null && (params.length == 4 || params.length == 6)) {
        	
            LogUtil.initTag(params[0]);// 应用程序id
            mPref.setAppid(params[0]);
            mPref.setServiceAction("sina.push.action.service." + params[0]);
            
            // Parameter layout depends on the app id. For {"1004","a","b","c"}, WM is "a", from is
            // "b" and version is "c". For {"9","a","b","c"}, WM is "b" and from is "c"; "a" and
            // the version are not stored here.
            if("1004".equals(params[0])){
            	mPref.setChannelId(params[0]);// 渠道值
            	mPref.setWM(params[1]);// 微博渠道标识
            	mPref.setFrom(params[2]);// 自定义渠道
            	mPref.setVersion(params[3]);//版本号
            }
            
            else{
            	mPref.setChannelId(params[0]);// 渠道值
            	mPref.setWM(params[2]);// 微博渠道标识
            	mPref.setFrom(params[3]);// 自定义渠道
            }
            
            // A six-element array adds uid at index 4 and gsid at index 5.
            if (params.length == 6) {
                mPref.setUid(params[4]);// 用户id
                mPref.setGsid(params[5]);// 用户登录gsid
            }
        }
        // 1. 判断初始化的是否同一个通道，如果已经存在就不再初始化了
        if ( runningChannel != -1 && currentChannel != null && newChannel == runningChannel) {
        	
        	LogUtil.info("Channel[type=" + newChannel + "]" + " already exists!");
        	LogUtil.info("Channel[type=" + newChannel + "]" + " already exists! currentChannel:"+currentChannel);
        	
            if (currentChannel != null) {
                Command command2 = new Command();
                command2.setChannelCode(newChannel);
                command2.setCmdCode(MPSChannel.CMD_CHANNEL_CONNECTED);
                LogUtil.info("trigger CMD_CHANNEL_CONNECTED!");
                // The reused channel is told it is connected again instead of being rebuilt.
                currentChannel.operate(command2);
            }
//            拼装 gdid 结果数据
            GdidServiceMsg msg = new GdidServiceMsg();
            msg.setAppId(mPref.getAppid());
            msg.setGdid(mPref.getGdid());
            
//            设置 Intent 发送广播
            Intent intent = new Intent("com.sina.push.msg.broadcast." + mPref.getAppid());
//            设置 Intent Action 和 msg 参数
            intent.putExtra("action", 10003);
            intent.putExtra("KEY_MSG_GDID", msg.getParams());
//            发送
            if (mService!= null) {
                mService.sendBroadcast(intent);
                LogUtil.debug("gdid has not changed in channel already exists!" + mPref.getGdid());
            }

            
            LogUtil.warning("Channel[type=" + newChannel + "]" + " already exists!");
            return;
        }
        // 2. channel init
        initChannel();
        LogUtil.info("init Channel successed!" + SinaPushUtil.getFormatStrings(params));
    }

    /**
     * 初始化通道
     */
    private void initChannel() {

    	
        channelType = mPref.getPushChannelType();
        LogUtil.info("ChannelManager.initChannel=" + channelType);
        LogUtil.info("initChannel channel previous:"+currentChannel);
        LogUtil.info("initChannel mService:"+mService);
        if(mService != null){
        	// The channel being replaced is closed first, so its socket, alarms and receivers end.
        	if (currentChannel != null) {
        		// Closing the old channel first ends its socket, alarms and receivers before a
        		// replacement is created.
        		currentChannel.close();
        	}
        	//获取当前通道信息
        	currentChannel = ChannelFactoty.create(mService, channelType);
		}
        LogUtil.info("initChannel channel post:"+currentChannel);
        if (currentChannel != null) {
            // When mService is null, no new channel is created and any existing channel is
            // initialised again.
            currentChannel.init();
        }
       
    }

    /**
     * 关闭通道
     */
    private void closeChannel() {
        LogUtil.info("ChannelManager.closeChannel=" + channelType);

        if (currentChannel != null) {
            currentChannel.close();
        }
        // Closing always stops the hosting service, even when no channel was open.
        mService.processStopSelf();
    }
    
    /**
     * 上传数据交给当前通道发送
     */
    public void sendUploadMessageViaMPS(UploadMessage message) {
        sendViaMPS(MPSChannel.CMD_SEND_UPLOAD_DATA, message);
    }

    /**
     * 业务透传数据交给当前通道发送
     */
    public void sendBusinessMessageViaMPS(BusinessMessage message) {
        sendViaMPS(MPSChannel.CMD_SEND_BUSINESS_DATA, message);
    }

    private void sendViaMPS(int cmdCode, Parcelable message) {
        Command command = new Command();
        // Channel code 0 is fixed; currentChannel must already exist, because this method does not
        // check it for null.
        command.setChannelCode(0);
        command.setCmdCode(cmdCode);
        command.setExtra(message);
        currentChannel.operate(command);
    }

    /**
     * 当前进程的 :remote 服务在运行且存在闹钟 5 或 2 时返回 0，否则返回 -1
     */
    private int getRunningChannel() {
    	ActivityManager am = (ActivityManager) mService.getSystemService(Context.ACTIVITY_SERVICE);
    	// The list is capped at 1000 services. Because it matches against this process's own pid,
    	// only a :remote service running in this same process can count as running.
    	List<ActivityManager.RunningServiceInfo> serviceInfos = am.getRunningServices(1000);
    	Iterator<ActivityManager.RunningServiceInfo> iterator = serviceInfos.iterator();
    	ActivityManager.RunningServiceInfo info ;
    	while (iterator.hasNext()) {
    		info = iterator.next();
    		if (info.pid == android.os.Process.myPid()
    				&& (mService.getPackageName() + ":remote").equals(info.process)) {
    			if (mService.getPushAlarmManager().containAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING)
    					|| mService.getPushAlarmManager().containAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT)) {
    				return 0;
    			}
    		}
    	}
    	return -1;
	}
    
}
