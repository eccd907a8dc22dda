/*
 * Fronts one SocketPushTask, created in the constructor and given this manager. It forwards start,
 * check, stop, restart, heartbeat, feedback and upload calls to that task, and most forwarding
 * methods skip the call when the task reference is null. The status queries fall back to "not
 * running" and SOCKET_STATUS_UNAVAILABLE in that case. The owning SinaPushService is kept and
 * returned by getSinaPushService. The two logSocketState overloads read the task's loop and
 * connection state to write logs, and one of them also broadcasts to the app.
 */
package com.sina.push.connection;

import android.content.Intent;

import com.sina.push.message.BusinessMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PushLogMgr;

/**
 * 推送管理类
 **/

public class PushTaskManager {

	private SinaPushService mSinaPush;
	private SocketPushTask mSocketPushTask;

	public PushTaskManager(SinaPushService sinaPush) {
	    this.mSinaPush = sinaPush;
		// mSinaPush is assigned first, so the service is already set when this manager is handed
		// to the new task.
		this.mSocketPushTask = new SocketPushTask(this);
	}
	
	public void startSocketPush() {
		if(mSocketPushTask != null){
			mSocketPushTask.startSocketPush();
		}
	}

	public void checkSocketPush(boolean resetFlag,boolean isNotify) {
		if(mSocketPushTask != null){
			mSocketPushTask.checkSocketPush(resetFlag,isNotify);
		}
	}	
	
	public void stopSocketPush() {
		if(mSocketPushTask != null){
			mSocketPushTask.stopSocketPush();
		}
	}

	public void restartSocketPush() {
		if(mSocketPushTask != null){
			mSocketPushTask.restartSocketPush();
		}
	}
	
	/**
	 * Logs the socket state and then broadcasts action 10009. The action string ends with the
	 * app id, so only receivers registered for that id get it; socketTryAttempts is only logged.
	 */
	public void logSocketState(long socketTryAttempts) {
		boolean socketPushTaskRunnerRunning = this.isSocketPushTaskRunnerRunning();	
		LogUtil.info("长连接中死循環状态:"+socketPushTaskRunnerRunning);
		int socketConnectionState = this.getSocketConnectionState();
		if(socketConnectionState == SocketPushTask.SOCKET_STATUS_UNAVAILABLE){
			LogUtil.info("線程长连接連接狀態:不可用");
		}else if(socketConnectionState == SocketPushTask.SOCKET_STATUS_AVAILABLE){
			LogUtil.info("線程长连接連接狀態:可用");
		}else{
			LogUtil.info("線程长连接連接狀態:未知");
		}
		LogUtil.info("长连接重试次数:"+socketTryAttempts);
		Intent intent = new Intent();
		// The only extra is the fixed action code 10009; no state value or retry count is attached
		// to the broadcast.
		intent.putExtra("action",10009);
		intent.setAction("com.sina.push.msg.broadcast."+this.mSinaPush.getPreferenceUtil().getAppid());
		this.mSinaPush.sendBroadcast(intent);
	}

	/**
	 * Runs the same state checks as the overload above, but collects both messages into one string
	 * and writes it through PushLogMgr instead of broadcasting.
	 */
	public void logSocketState(){
		StringBuilder builder = new StringBuilder();
		boolean socketPushTaskRunnerRunning = this.isSocketPushTaskRunnerRunning();	
		LogUtil.info("长连接中死循環状态:"+socketPushTaskRunnerRunning);
		builder.append("长连接中死循環状态:"+socketPushTaskRunnerRunning);
		int socketConnectionState = this.getSocketConnectionState();
		if(socketConnectionState == SocketPushTask.SOCKET_STATUS_UNAVAILABLE){
			LogUtil.info("線程长连接連接狀態:不可用");
			builder.append("線程长连接連接狀態:不可用");
		}else if(socketConnectionState == SocketPushTask.SOCKET_STATUS_AVAILABLE){
			LogUtil.info("線程长连接連接狀態:可用");
			builder.append("線程长连接連接狀態:可用");
		}else{
			LogUtil.info("線程长连接連接狀態:未知");
			builder.append("線程长连接連接狀態:未知");
		}
		// The two pieces are appended back to back with no separator, so the log entry is one
		// continuous line.
		PushLogMgr.getInstance(getSinaPushService()).writeLog("网络状态信息："+builder.toString());
	}
	
	/**
	 * Reports false when there is no task, so logSocketState logs the loop as not running.
	 */
	private boolean isSocketPushTaskRunnerRunning() {
		if(mSocketPushTask != null){
			return mSocketPushTask.isSocketPushTaskRunnerRunning();	
		}
		return false;
	}

	/**
	 * Falls back to SOCKET_STATUS_UNAVAILABLE without a task, so logSocketState reports 不可用 rather
	 * than 未知 in that case.
	 */
	public int getSocketConnectionState() {
		if(mSocketPushTask != null){
			return mSocketPushTask.getSocketConnectionState();
		}else{
			return SocketPushTask.SOCKET_STATUS_UNAVAILABLE;
		}
	}
	
	public SocketPushTask getSocketPushTask() {
		if(mSocketPushTask != null){
			return mSocketPushTask;
		}else{
			return null;
		}
	}
	
	public SinaPushService getSinaPushService() {
		return this.mSinaPush;
	}

	public void sendDeleteFeedBack(DeleteFeedBackMessage mDeleteMessage) {
		if(mSocketPushTask != null){
			mSocketPushTask.sendDeleteFeedBack(mDeleteMessage);
		}
	}

	public void sendHeartBeat() {
		if(mSocketPushTask != null){
			mSocketPushTask.sendHeartBeat();
		}
	}
	
	public void sendClickFeedBack(ClickFeedBackMessage feedBackMsg) {
		if(mSocketPushTask != null){
			mSocketPushTask.sendClickFeedBack(feedBackMsg);
		}
	}

	public void restartSocketPushByProxy(boolean isProxy) {
		if(mSocketPushTask != null){
			mSocketPushTask.restartSocketPushByProxy(isProxy);
		}
	}

	/**
	 * A null message is ignored; otherwise only its binary form is passed to the task.
	 */
	public void sendUploadData(UploadMessage message) {
		if(message != null && mSocketPushTask != null){
			mSocketPushTask.sendUploadMessage(message.getBinMessage());
		}
	}
	
	public void setHbTreadFlag(boolean flag) {
		if(mSocketPushTask != null){
			mSocketPushTask.sethBFlag(flag);
		}
	}
	/**
	 * A null message is ignored; otherwise its binary form goes to the task's business upload
	 * path.
	 */
	public void sendUploadBusinessData(BusinessMessage businessMessage){
		if(null!=businessMessage){
			mSocketPushTask.sendUploadBusinessMessage(businessMessage.getBinMessage());
		}
	}
}
