/*
 * Polls the server over HTTP for push messages, either on an AlarmManager schedule or on demand.
 * Each startHttpPush call runs request once on a new thread: it posts device, account and network
 * state, hands every message of a normal answer to SinaPushService.onPush, and passes the packet
 * to PushTaskManager, which may start the socket task, stop polling, or change the interval
 * through setHttpRequestLoopInterval and the alarm methods. When the server reports the aid as
 * missing or invalid, AidReport stores and reports the new aid and the request is repeated. The
 * polling interval is static, so every instance shares it.
 */
package com.sina.push.connection;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.sina.push.exception.PushParseException;
import com.sina.push.net.HttpManager;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.HttpMessageParser;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.util.ArrayList;

/**
 * HttpPushTask
 * 通过HTTP轮询获取推送消息
 */
public class HttpPushTask {

	/**
	 * Sent as the "type" field so the server knows what triggered the request.
	 */
	public final static int TYPE_MPS_FIRST_CHECK_IN 		= 1;
	public final static int TYPE_NETWORK_SWITCH 			= 2;
	public final static int TYPE_USER_SWITCH 				= 3;
	public final static int TYPE_TIMER_LOOP 				= 4;
	public final static int TYPE_SOCKET_UNAVAILABLE 		= 5;

	/**
	 * Result codes the server can return; request acts on these two only.
	 */
	public final static int RESULT_NORMAL 					= 0;
	public final static int RESULT_NO_AID_OR_AID_IS_INVALID = 1;
	
	public final static int FLAG_RUN_WHEN_SOCKET_UNAVAILABLE = 1;    //Socket无法连接时是否运行HttpPushTask,0:不运行1：运行
	public final static int FLAG_CLOSE_WHEN_SOCKET_UNAVAILABLE = 0;
	
	private SinaPushService mSinaPush;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;
	private PushTaskManager mPushTaskManager=null;
	/**
	 * Milliseconds between polls, 300000 (five minutes) by default; static and volatile because it
	 * is written from a request thread via updatePushTaskStatus and read when the alarm is
	 * registered.
	 */
	private static volatile long mHttpRequestLoopInterval =300000L;
	private Thread runner = null;
	private volatile boolean mIsRunning = false;
	
    /**
     * Gates the fallback poll when the socket keeps failing; PushTaskManager clears it after each
     * normal answer and sets it again when the socket task reports its first attempt.
     */
    private boolean startHttpConnWhenSocketUnavailable=true;      //socket连接失败是否启动httppushtask标志位
    
	public HttpPushTask(PushTaskManager manager) {
		this.mSinaPush =  manager.getSinaPushService();
		this.mPref = mSinaPush.getPreferenceUtil();
		this.mLogMgr = mSinaPush.getPushLogMgr();
		this.mPushTaskManager=manager;
		this.startHttpConnWhenSocketUnavailable=true;
	}

	/**
	 * 注册AlarmManager
	 */
	public void registerHttpPushTaskAlarm() {
		if (mSinaPush.getPushAlarmManager() != null) {
			// The first alarm is one interval after now on the elapsed-realtime clock, which keeps
			// counting in deep sleep and ignores wall-clock changes; with the default, five
			// minutes from now.
			long startTime=SystemClock.elapsedRealtime()+mHttpRequestLoopInterval;
			mSinaPush.getPushAlarmManager().registerAlarm(PushAlarmManager.ALARM_TYPE_HTTPPUSHTASK, mHttpRequestLoopInterval,startTime);
		}
	}
	
	/**
	 * 取消AlarmManager
	 */
	public void cancelHttpPushTaskAlarm(){
		if (mSinaPush.getPushAlarmManager() != null) {
			mSinaPush.getPushAlarmManager().cancleAlarm(PushAlarmManager.ALARM_TYPE_HTTPPUSHTASK);
		}
	}

	/**
	 * 开始HttpPush
	 */
	public void startHttpPush(final int request_type) {
		// Every call starts a new thread that performs exactly one request.
		mIsRunning = true;
		runner = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				try {
					request(request_type); //例行请求
				} catch (Exception e) {
					LogUtil.error("HttPPushTaskRunner ex: "+ LogUtil.parseException(e));
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), HttpPushTask.class.getName(), "startHttpPush", e.getMessage());
				}finally {
					mIsRunning = false;
					runner = null;
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		});
		runner.setName("HttpPush-task");
		runner.start();
	}

	
	/**
	 * 停止轮询
	 */
	public void stopHttpPush(){
		// Only cancels the alarm; a request thread already running still completes.
		cancelHttpPushTaskAlarm();
	}

	/**
	 * 发送Http请求
	 */
	private void request(int type) {
		LogUtil.info("HTTPPushTask.Request");
		Bundle mPostData = new Bundle();
		mPostData.putString("aid", mPref.getAid());
		mPostData.putString("gdid", mPref.getGdid());
		mPostData.putString("appid"	, mPref.getAppid());
		mPostData.putString("gsid", mPref.getGsid());
		mPostData.putString("uid", String.valueOf(mPref.getUid()));
		mPostData.putString("wm"	, mPref.getWM());
		mPostData.putString("network_type", NetworkState.netStatus.name());
		mPostData.putString("apn", NetworkState.getPreferApn(mSinaPush.getApplicationContext()));
		mPostData.putString("type", String.valueOf(type));
		mPostData.putString("client_ua", mPref.getClient_ua());
		// Tells the server the current socket state, which is SOCKET_STATUS_UNAVAILABLE when no
		// socket task exists.
		mPostData.putString("lc_state", String.valueOf(mPushTaskManager.getSocketConnectionState()));
		try {
			String retStr = HttpManager.post("http://api.weibo.cn/2/push/sc_get_msgs", mPostData,mSinaPush);
            HttpPushMsgPacket mHttpPushMsgPacket = HttpMessageParser.parse(retStr);
            LogUtil.debug("HTTPPushTask.Result: "+mHttpPushMsgPacket);
            if(mHttpPushMsgPacket != null){
            	mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_CALL_HTTPMSG), String.valueOf(mHttpPushMsgPacket.getResult()), NetworkState.netStatus.name());
            }
            // Only result 0 delivers messages and updates the channel state; other codes are just
            // logged above.
            if (mHttpPushMsgPacket != null && mHttpPushMsgPacket.getResult() == RESULT_NORMAL) {
				if (mHttpPushMsgPacket.getMessageCount() > 0) {
					ArrayList<PushMsgPacket> msgList = mHttpPushMsgPacket.getPushMsgList();
					for(int i=0;i<msgList.size();i++){
						PushMsgPacket pushMsg= msgList.get(i);
						mSinaPush.onPush(pushMsg);
					}
				}
				//根据返回结果更新推送任务状态
				mPushTaskManager.updatePushTaskStatus(mHttpPushMsgPacket);
			} else if (mHttpPushMsgPacket != null && mHttpPushMsgPacket.getResult() == RESULT_NO_AID_OR_AID_IS_INVALID) {
				String newAid=mHttpPushMsgPacket.getAid();
				String oldAid=mPref.getAid();
				// The new aid must be non-empty and accepted by isAidNeedReport, which also stores
				// it; that store is why the check below sees a change. For example old "a" and
				// server "b" stores "b", starts a report and repeats the request, while server "a"
				// again repeats nothing.
				if(newAid!=null&&!newAid.equals("")&&AidReport.getInstance(mSinaPush).isAidNeedReport(newAid))
				{
					AidReport.getInstance(mSinaPush).reportAid();
				}
				//仅在aid有更新时立即重新请求，避免服务器持续返回aid无效时无限重试
				if(!oldAid.equals(mPref.getAid()))
					startHttpPush(type);
			}
		} catch (IOException e) {
			// IO and parse errors are logged only; no retry is made here.
			mLogMgr.writeIOExLog(e, "http://api.weibo.cn/2/push/sc_get_msgs");
			LogUtil.error("get http push request err", e);
		} catch (PushParseException e) {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), HttpPushTask.class.getName(), "request", e.getMessage());
		}
	}
     
    /**
     * Affects only alarms registered after this call, so callers cancel and re-register, as
     * updatePushTaskStatus does.
     */
    public void setHttpRequestLoopInterval(long interval){
    	mHttpRequestLoopInterval = interval;
    }

	public long getHttpRequestLoopInterval(){
		return mHttpRequestLoopInterval;
	}
	
	public boolean isStartHttpConnWhenSocketUnavailable() {
		return startHttpConnWhenSocketUnavailable;
	}

	public void setStartHttpConnWhenSocketUnavailable(
			boolean startHttpConnWhenSocketUnavailable) {
		this.startHttpConnWhenSocketUnavailable = startHttpConnWhenSocketUnavailable;
	}

}
