/*
 * Runs the long-lived phase of the push connection after login. It schedules the heartbeat alarm,
 * then loops reading packets from the task's socket manager and handles each by type until a
 * disconnect packet or an exception ends the loop. Heartbeats and pushes refresh the task's
 * last-active time, and pushes go to the service and may be acknowledged. Click results update the
 * task's pending click-feedback map, and action packets either toggle command logging with a reply
 * or go to the service as control info. On exit the alarm and timeout timer are cancelled, the
 * socket is closed, and sessions lasting between 1 s and 1 h are logged.
 */
package com.sina.push.connection.state;

import android.os.SystemClock;

import com.sina.push.connection.PushTaskManager;
import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ActionFeedbackMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.PushFeedBackMessage;
import com.sina.push.model.ControlInfo;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.message.ControlInfoServiceMsg;
import com.sina.push.socket.BinMessage;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 用于长连接完成连接建立，获取连接后，长连接所处的状态
 * 当长连接出现IOExeception，外部用于会将Socket及其相关连接清楚，然后更改State状态，比如回初始状态
 * 
 */
public class DataState implements IPushState {

	private PreferenceUtil mPref;
	private PushTaskManager pushTaskManager;
	private PushAlarmManager mAlarmMgr;
	private PushLogMgr mLogMgr;
	private SocketPushTask mSocketTask;

	/**
	 * 建立好连接后，长连接SDK即处于活动状态
	 * @param task 
	 *
	 */
	public DataState(SocketPushTask task) {

		mSocketTask = task;
		pushTaskManager = task.getPushTaskManager();
		mPref = task.getPrefUtil();
		mLogMgr = task.getLogMgr();
		
		mAlarmMgr = task.getSinaPushService().getPushAlarmManager();
		
	}
	
	
	@Override
	public int request() {
		LogUtil.info("PushTask.DataState");

		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_STATUS_DATASTATE),
				NetworkState.netStatus.toString());
		
		// HTTP push is stopped while the socket connection is in this state.
		pushTaskManager.stopHttpPush();

		try {
			long currentTime = SystemClock.elapsedRealtime();
			long currentInterval = mSocketTask.getHeartBeatActiveInteval();
			
			mSocketTask.setLastSocketActiveTime(currentTime);
			// The first heartbeat fires one interval after now on the elapsedRealtime clock. For
			// example, at 10,000 ms with a 60,000 ms interval, the alarm starts at 70,000 ms.
			long startTime = currentTime + currentInterval; 
			mAlarmMgr.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, mSocketTask.getHeartBeatActiveInteval(), startTime);

			// Marks the start of the session; finally reads it back to work out how long the
			// socket stayed in this state.
			mSocketTask.setDataStateAnchor(System.nanoTime());
			
			// 重复处理包
			while (true) {

				// Blocks until the next message arrives. The loop has no exit other than a
				// disconnect packet or a thrown exception.
				BinMessage resultMsg = mSocketTask.getSocketMgr().readBinMessage();

				Packet packet = BinMessageParser.parse(resultMsg);

				LogUtil.debug("socket->recv: " + packet);
				// 更新心跳时间
				// deal with packet,if error, throw Exception, break this circle
				if (packet instanceof HeartBeatPacket) {
					// Active time is updated before the heartbeat is handled; for push messages it
					// is updated after the push has been delivered.
					mSocketTask.setLastSocketActiveTime(SystemClock.elapsedRealtime());
					dealHeartBeatPacket(packet);

				} else if (packet instanceof PushMsgPacket) {
					dealPushMsgPacket(packet);
					mSocketTask.setLastSocketActiveTime(SystemClock.elapsedRealtime());
					continue;
					
				} else if (packet instanceof DisconnectPacket) {
					// Returns whatever dealDisconnectPacket yields. finally still runs, cancelling
					// the alarm and shutting the socket down again.
					return dealDisconnectPacket(packet);

				} else if (packet instanceof ClickMsgPacket) {
					dealClickMsgPacket(packet);
					continue;
				} else if (packet instanceof ActionPacket) {
					dealActionPacket(packet);
					
				}
			}// while
		} catch (InterruptedException e) {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
					DataState.class.getName(), "request", e.getMessage());
			
			mSocketTask.setState(mSocketTask.getConnectionState());
			// Interruption, such as during the sleeps in dealDisconnectPacket, maps to
			// SWITCH_BREAK after the task is reset to the connection state.
			return SocketPushTask.SWITCH_BREAK;
		} catch (PushParseException e) {
			LogUtil.error("DataState: msg purse Error");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
					DataState.class.getName(), "request", e.getMessage());
			
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {

			LogUtil.error("DataState IOExcption : " + e.getMessage());
			mLogMgr.writeIOExLog(e, "DataState");
			// There is no return here; the I/O case falls through to the SWITCH_NETWORK return
			// after finally.
			mSocketTask.setState(mSocketTask.getConnectionState());
			
		} finally {
			// Cleanup runs on every exit from the try, so the heartbeat alarm and timeout timer
			// are cleared whichever way the session ended.
			mAlarmMgr.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			
			mSocketTask.cancleHBTimeOutTimer();
			
			if (mSocketTask.getSocketMgr() != null) {
				mSocketTask.getSocketMgr().shutDownConnection();
			}
			
			// Converts nanoseconds to milliseconds. A 90 s session gives 90,000 ms and is logged;
			// 500 ms or two hours is not.
			long dataStateTime = (System.nanoTime() - mSocketTask.getDataStateAnchor()) /1000000;
			if (dataStateTime > 1000
					&& dataStateTime < 3600000) {// 长连接处于data-state状态时间在1s至1hour之间，才记录离线事件
				LogUtil.info("socket offline, duration= " + dataStateTime
						+ "ms");
				mLogMgr.writeLog(String
						.valueOf(PushLogMgr.LOG_TYPE_SOCKET_TIME), NetworkState.netStatus
						.toString(), String.valueOf(dataStateTime));
			}
		}
		
		return SocketPushTask.SWITCH_NETWORK;

	}

	/**
	 * 更新心跳时间间隔
	 * @param interval
	 */
	public void updateHeartBeatInterval(long interval){
		// Stores the interval on the task; request() reads it from there when it registers the
		// heartbeat alarm.
		mSocketTask.setHeartBeatActiveInteval(interval);
	}
	
	/**
	 * 处理action包：类型1为日志开关设置并回送结果，类型大于100的透传给客户端处理。
	 * 
	 * @param packet
	 * @throws IOException 
	 */
	private void dealActionPacket(Packet packet) throws IOException{
		
		// Types up to 100 are handled locally, and of those only type 1 does anything; other types
		// in that range are ignored.
		ActionPacket actionPacket = (ActionPacket) packet;
		if(actionPacket.getType() <= 100){
			if(actionPacket.getType() == 1){
				
				int commandLoggableFlag = actionPacket.getValue();
				mPref.setCommandLoggableFlag(commandLoggableFlag);
				// The flag is read back after being stored, so the reply reports whether the
				// preference really took the value: result 0 when it matches, 1 when it differs.
				commandLoggableFlag = mPref.getCommandLoggableFlag();
				LogUtil.verbose("setCommandLoggableFlag Result = " + commandLoggableFlag);
				
				int actionResult = 0;
				if(actionPacket.getValue() != commandLoggableFlag){
					actionResult = 1;
				}
				
				ActionFeedbackMessage actionFBMessage = new ActionFeedbackMessage(
						actionPacket.getType(), actionPacket.getValue(), actionResult);
				
				try {
					BinMessage actionFBBinMessage = actionFBMessage.getBinMessage();
					// Sent without waiting for a reply. An IOException propagates to request() and
					// ends the session.
					mSocketTask.getSocketMgr().sendMessageOnly(actionFBBinMessage);
					LogUtil.debug("socket->send: " + actionFBMessage);
					
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_NET_TRAFFIC), "ActionMessage",
							String.valueOf(actionFBBinMessage), String.valueOf(actionPacket.getSize()));
					
				} catch (IOException e) {
					throw e;
				}
			}
		}else{
			
			LogUtil.debug("控制指令大于100，透传给客户端处理");
			// Types above 100 are wrapped with the app id into a ControlInfoServiceMsg and queued
			// on the service, and no reply is sent to the server.
			ControlInfo controlInfo = new ControlInfo();
			controlInfo.setType(actionPacket.getType());
			controlInfo.setValue(actionPacket.getValue());
			
			ControlInfoServiceMsg controlServiceMsg = new ControlInfoServiceMsg();
			controlServiceMsg.setAppId(mPref.getAppid());
			controlServiceMsg.setControlInfo(controlInfo);
			mSocketTask.getSinaPushService().insertMessage(controlServiceMsg);
			
		}
	}

	/**
	 * 用于处理心跳包
	 * 
	 * @param packet
	 */
	private void dealHeartBeatPacket(Packet packet) {
		if (mSocketTask != null) {
			// Heartbeat handling is delegated entirely to the task.
			mSocketTask.dealHeartBeat((HeartBeatPacket)packet);
		}
		
	}

	/**
	 * 用于处理消息推送包 如果需要客户端返回带有“需要回包”标识，那么收到命令后，向服务器端返回客户端的消息接收信息 与服务器端确认
	 * 
	 * @param packet
	 * @throws IOException
	 */
	private void dealPushMsgPacket(Packet packet) throws IOException {

		PushMsgPacket pushMsg = (PushMsgPacket) packet;
		// The push is delivered to the service before any acknowledgement, so it reaches the
		// service even if sending the feedback then fails.
		mSocketTask.getSinaPushService().onPush(pushMsg);

		// if need feed back, send message back to server
		if (1 == pushMsg.getFeedBack()) {

			// Only packets with feedback flag 1 are acknowledged, by message id and aid. The log
			// then records both the acknowledgement size and the received packet size.
			PushFeedBackMessage msg = new PushFeedBackMessage(
					String.valueOf(pushMsg.getMsgID()), mPref.getAid());

			
			try {
				BinMessage pushFBBinMsg = msg.getBinMessage();
				mSocketTask.getSocketMgr().sendMessageOnly(pushFBBinMsg);
				LogUtil.debug("socket->send: " + msg);
				
				if (packet != null) {
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_RECV_PUSH), pushMsg
							.getMsgID(), mPref.getAid(), String.valueOf(pushFBBinMsg.getSize()),
							String.valueOf(packet.getSize()));
				}
				
			} catch (IOException e) {
				throw e;
			}
		}

	}
	

	/**
	 * 处理服务器的断开请求，服务器端可能需要服务维护 收到此包，说明该断开与服务器端的长连接
	 * reconnectWait为-1时不等待重连间隔，否则等待reconnectWait秒
	 * 
	 */
	private int dealDisconnectPacket(Packet packet)
			throws InterruptedException {
		
		try {
			
			DisconnectPacket disPacket = (DisconnectPacket) packet;
			// 收到该报文，那么客户端应该在 CloseWait 秒内断开连接，并在 Reconnect wait 秒之后进行重连。
			int closeWait = disPacket.getCloseWait();
			int reconnectWait = disPacket.getReconnectWait();

			// closeWait and reconnectWait are in seconds. With closeWait 5 and reconnectWait 30,
			// this thread sleeps 5 s, closes the socket, then sleeps 30 s more before returning
			// SWITCH_NORMAL.
			Thread.sleep(closeWait * 1000);
			mSocketTask.getSocketMgr().shutDownConnection();
			mAlarmMgr.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_DISCONNECT_PACKET),
					String.valueOf(disPacket.getReason()),
					String.valueOf(disPacket.getCloseWait()),
					String.valueOf(disPacket.getReconnectWait()));

			// The value -1 skips the reconnect wait and returns SWITCH_DISCONNECT instead of
			// SWITCH_NORMAL. In both cases the next state is the connection state.
			if (-1 == reconnectWait) {
				mSocketTask.setState(mSocketTask.getConnectionState());
				return SocketPushTask.SWITCH_DISCONNECT;
			} else {
				// 按照服务器要求重连
				Thread.sleep(reconnectWait * 1000);
				// 将状态机恢复到connectionState
				mSocketTask.setState(mSocketTask.getConnectionState());
			}
			return SocketPushTask.SWITCH_NORMAL; //正常返回
		} catch (InterruptedException e) {
			throw e;
		}

	}// end method dealDisconnectPacket

	/**
	 * 处理收到的客户端点击任务消息回执
	 * 
	 * @param packet
	 */
	private void dealClickMsgPacket(Packet packet) {

		ClickMsgPacket clickPacket = (ClickMsgPacket) packet;
		LogUtil.debug("ClickFeedBack received result : " + clickPacket.getResult());
		// Result 0 confirms delivery, so the pending entry is dropped. Result 1 asks for a resend,
		// so the stored message is removed and passed to sendClickFeedBack. Unknown message ids
		// and other results are ignored.
		if (clickPacket.getResult() == 0) {
			// 回执成功，将msgid 从map中删除

			if (mSocketTask.getClickFeedBackMessageHashMaps().containsKey(
					clickPacket.getMsgID())) {
				mSocketTask.getClickFeedBackMessageHashMaps().remove(
						clickPacket.getMsgID());
				LogUtil
						.debug("ClickFeedBack received result = 0 and remove msgid from hashMap. ");
			}

		} else if (clickPacket.getResult() == 1) {
			// 重新发送点击回执
			if (mSocketTask.getClickFeedBackMessageHashMaps().containsKey(
					clickPacket.getMsgID())) {
				ClickFeedBackMessage feedBackMsg = mSocketTask
						.getClickFeedBackMessageHashMaps().get(
								clickPacket.getMsgID());

				mSocketTask.getClickFeedBackMessageHashMaps().remove(
						clickPacket.getMsgID());
				mSocketTask.sendClickFeedBack(feedBackMsg);
			}
		}
	}

}
