/*
 * Owns one socket push task and one HTTP polling task and chooses between them from the connect
 * type the HTTP server returns. Construction registers the polling alarm when SwitchTagManager
 * says HTTP is open; most other methods forward to one task and do nothing when that task is null.
 * updatePushTaskStatus, called by HttpPushTask after a normal answer, starts the socket task if
 * needed, may stop polling, saves the connect type and re-times the alarm.
 * startHttpPushIfSocketIsNotWork lets the socket task fall back to HTTP polling after repeated
 * failed attempts.
 */
package com.sina.push.connection;

import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.mps.MPSChannel;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.util.Random;

public class PushTaskManager {
	  private SinaPushService mSinaPush;
	  private PreferenceUtil mPref;
	  private HttpPushTask mHttpPushTask;
	  private SocketPushTask mSocketPushTask;
	  private SwitchTagManager mSwitchManager;
	  private MPSChannel mpsChannel;
	  
	  /**
	   * mSinaPush must be set before the tasks are built, because the HttpPushTask constructor
	   * reads it back through getSinaPushService.
	   */
	  public PushTaskManager(SinaPushService sinaPush){
		  this.mSinaPush = sinaPush;
		  this.mPref = sinaPush.getPreferenceUtil();
		  this.mSocketPushTask = new SocketPushTask(this);
		  this.mHttpPushTask = new HttpPushTask(this);
		  this.mSwitchManager=SwitchTagManager.getInstance(mPref);
		  if(mSwitchManager.isHttpConnectionOpen()){
			  //通道开启
			  mHttpPushTask.registerHttpPushTaskAlarm();
		  }
	  }
      /**
       * mpsChannel is assigned after the delegated constructor returns, so getMpsChannel gives
       * null during construction.
       */
      public PushTaskManager(MPSChannel mpsChannel){
    	  this(mpsChannel.getService());
    	  this.mpsChannel = mpsChannel;
	  }
      /**
       * Start Socket Push
       */
	  public void startSocketPush(){
		  if(this.mSocketPushTask!=null){
			 this.mSocketPushTask.startSocketPush();
		  }
	  }
	  
	  /**
	   * Check Socket Push
	   */
	  public void checkSocketPush(){
		  if(this.mSocketPushTask!=null){
		     this.mSocketPushTask.checkSocketPush();
		  }
	  }
	   
	  public void stopSocketPush(){
		  if(this.mSocketPushTask!=null){
			  this.mSocketPushTask.stopSocketPush();
		  }
	  }
	  
	  public void restartSocketPush(){
		  if(this.mSocketPushTask!=null){
			  this.mSocketPushTask.restartSocketPush();
		  }
	  }
	  
	  public void startHttpPush(int type){
		  if(this.mHttpPushTask!=null){
			  this.mHttpPushTask.startHttpPush(type);
		  }
	  }
	  
	  /**
	   * Cancels the polling alarm only; a running request is not stopped.
	   */
	  public void stopHttpPush(){
		  if(this.mHttpPushTask!=null){
			  this.mHttpPushTask.cancelHttpPushTaskAlarm();
		  }
	  }

	  /**
	   * Attempt 1 re-arms the fallback; from attempt 2 a poll with TYPE_SOCKET_UNAVAILABLE runs
	   * only while it is armed. For example attempt 2 polls, a normal answer disarms it, and
	   * attempts 3 and 4 do not poll until the socket task reports attempt 1 again.
	   */
	  public void startHttpPushIfSocketIsNotWork(long socketTryAttempts){
		 if(socketTryAttempts==1){
			 //重置状态
			 mHttpPushTask.setStartHttpConnWhenSocketUnavailable(true);
		 } 
		 if(socketTryAttempts>=2){
			//启动HTTP轮询
		    LogUtil.warning("SocketPushTaskRunner.doesn't work，Run HttpPushTask, StartHttpWhenSocketUnavailable="+mHttpPushTask.isStartHttpConnWhenSocketUnavailable());
			if(mHttpPushTask.isStartHttpConnWhenSocketUnavailable()){
				startHttpPush(HttpPushTask.TYPE_SOCKET_UNAVAILABLE);
			}
		 }
	  }
	  
	  public void interrupteSocketRunner(){
		  if(this.mSocketPushTask!=null){
			  this.mSocketPushTask.interrupteSocketRunner();
		  }
	  }
	  
	  public boolean isSocketPushTaskRunnerRunning(){
		  if(this.mSocketPushTask!=null){
			  return this.mSocketPushTask.isSocketPushTaskRunnerRunning();
		  }
		  return false;
	  }
        
      public int  getSocketConnectionState(){
    	  if(this.mSocketPushTask!=null){
			  return this.mSocketPushTask.getSocketConnectionState();
		  }
		  return SocketPushTask.SOCKET_STATUS_UNAVAILABLE;
      }
	  
	  /**
	   * 根据服务器端返回HTTP状态更新本地状态
	   * @param mHttpPushMsgPacket
	   */
	  public void updatePushTaskStatus(HttpPushMsgPacket mHttpPushMsgPacket){
		  // HTTP-only leaves the tasks as they are; socket-only starts the socket task if idle and
		  // cancels polling; both starts the socket task if idle and keeps polling.
		  int newConnType =  mHttpPushMsgPacket.getConnectType();
		  if(newConnType!=SwitchTagManager.ConnectionType.HTTPCONNECTION_OPEN){
			 if(newConnType==SwitchTagManager.ConnectionType.SOCKETCONNECTION_OPEN){
				 if(!isSocketPushTaskRunnerRunning()){
					 //如果Socket通道未启动，先启动Socket通道
					 startSocketPush();
				 }
				 //停止HTTP轮询
				 mHttpPushTask.cancelHttpPushTaskAlarm();
			 } else
			 if(newConnType==SwitchTagManager.ConnectionType.HTTP_AND_SOCKET_CONNECTION_OPEN){
				 if(!isSocketPushTaskRunnerRunning()){
					 //如果Socket通道未启动，先启动Socket通道
					 startSocketPush();
				 }
			 }
		  }
		  mSwitchManager.setConnectType(mHttpPushMsgPacket.getConnectType());
		  // Disarms fallback polling because the server has just answered and set the channel
		  // type.
		  mHttpPushTask.setStartHttpConnWhenSocketUnavailable(false);
		  //检查是否要更新HTTP轮询周期
		  if(mSwitchManager.isHttpConnectionOpen()){
			  //更新客户端周期，叠加服务器端定义的reconnectWait±diff
			  long interval=mHttpPushMsgPacket.getReconnectWait()*1000;
			  LogUtil.verbose("HttpConnectionOpen, reset HttpPushTaskAlarm interval="+interval);
			  // reconnectWait is taken as seconds; nextInt(120)-60 gives a jitter from -60 to +59
			  // seconds. For example 300 seconds with nextInt 30 gives 300000-30000 = 270000 ms;
			  // if the sum is not positive the old interval and alarm are kept.
			  if(interval>0){
				  long diff=(new Random().nextInt(120)-60)*1000;
				  if(interval+diff>0){
					  interval=interval+diff;
					  LogUtil.verbose("adjust http connection interval="+interval+",var="+diff);
					  mHttpPushTask.setHttpRequestLoopInterval(interval);
					  mHttpPushTask.cancelHttpPushTaskAlarm();
				      mHttpPushTask.registerHttpPushTaskAlarm();
				  }
			  }
		  }
	  }

	  public void sendHeartBeat(){
		  if(this.mSocketPushTask!=null){
		      this.mSocketPushTask.sendHeartBeat();
		  }
	  }
	  
	  public void sendClickFeedBack(ClickFeedBackMessage feedBackMsg){
		  if(this.mSocketPushTask!=null){
		      this.mSocketPushTask.sendClickFeedBack(feedBackMsg);
		  }
	  }
	  
	  public void sendUploadData(UploadMessage message){
		  // A null message is ignored; only its binary form reaches the socket task.
		  if(message!=null&&this.mSocketPushTask!=null){
		      this.mSocketPushTask.sendUploadMessage(message.getBinMessage());
		  }
	  }
	  
	  public SocketPushTask getSocketPushTask() {
			if(this.mSocketPushTask!=null){
				  return this.mSocketPushTask;
			}
			return null;
	  }
	  
	  public HttpPushTask getHttpPushTask() {
		  if(this.mHttpPushTask!=null){
			  return this.mHttpPushTask;
		  }
		  return null;
      }
	  
	  public SinaPushService getSinaPushService(){
			return mSinaPush;
	  }
		
	  public void setSinaPushService(SinaPushService mSinaPush){
		    this.mSinaPush = mSinaPush;
	  }
	  
	  public MPSChannel getMpsChannel() {
		    return mpsChannel;
	  }
}
