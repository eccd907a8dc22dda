/*
 * Runs the live phase of a logged-in push connection. request() sends a heartbeat, arms the
 * heartbeat alarm, then loops reading binary messages from the task's socket manager, parsing each
 * into a packet and passing it by type to a private handler. A disconnect packet ends the loop
 * with its handler's code, and a thrown exception ends it with a switch code. On interrupt, IO or
 * push errors, the shared SocketPushTask is first moved back to its connection state. Whatever the
 * exit, the finally block cancels heartbeat timers, shuts the socket, re-arms the is-running check
 * alarm and logs the session length.
 */
package com.sina.push.connection.state;

import android.content.Intent;
import android.os.SystemClock;

import com.sina.push.connection.PushTaskManager;
import com.sina.push.connection.SocketPushTask;
import com.sina.push.datacenter.Configration;
import com.sina.push.exception.PushException;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ActionFeedbackMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.PushFeedBackMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.model.ControlInfo;
import com.sina.push.net.socket.BinMessage;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.WesyncMsgPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * DataState;数据传输状态，通道临界值集中之处。数据发送，接收，数据接口。数据解析与处理接口，网络状态流量统计等等。
 * 
 */
public class DataState implements IPushState {
	private SocketPushTask mSocketTask;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;
	private PushTaskManager pushTaskManager;
	private PushAlarmManager mAlarmMgr;

	/**
	 * @param socketPushTask
	 */
	public DataState(SocketPushTask socketPushTask) {
		// Every collaborator is read from the task once; the alarm manager comes from the task's
		// service.
		this.mSocketTask = socketPushTask;
		this.pushTaskManager = socketPushTask.getPushTaskManager();
		this.mPref = socketPushTask.getPrefUtil();
		this.mLogMgr = socketPushTask.getLogMgr();
		this.mAlarmMgr = socketPushTask.getSinaPushService().getPushAlarmManager();
	}

	/**
	 * 长连通道建立成功，回调客户端接口
	 */
	private void callbackToApp() {
		// Reports "SwitchUser" when the task has the switch flag set, clearing it so that only the
		// next channel opening reports it; otherwise it reports "openChannel". The result code is
		// 1 in both cases.
		ActionResult actResult = new ActionResult();
		if (mSocketTask.isSwitchUser()) {
			actResult.setAction("SwitchUser");
			mSocketTask.setSwitchUser(false);
		} else {
			actResult.setAction("openChannel");
		}
		actResult.setResultCode(1);

		Intent intent = new Intent();
		intent.putExtra("action", 10008);
		intent.putExtra("KEY_MSG_ACTION_SWITCH_CHANNEL", actResult);
		// The broadcast action ends in the app id, so only receivers registered for this app's
		// action string match.
		intent.setAction("com.sina.push.msg.broadcast." + mPref.getAppid());
		mSocketTask.getSinaPushService().sendBroadcast(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sina.push.connection.state.IPushState#request()
	 */
	@Override
	public int request() {
		LogUtil.info("PushTask.DataState");
		// 通道建立回调客户端接口
		if ("1004".equals(mPref.getAppid())) {
			callbackToApp();
		}

		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_STATUS_DATASTATE),
				PreferenceUtil.getInstance(mSocketTask.getSinaPushService()).getNetStatus().toString());
		try {
			// Nanosecond anchor for the connection duration computed in finally, set first so that
			// a failure below never measures from an earlier session's anchor.
			mSocketTask.setDataStateAnchor(System.nanoTime());
			// 发送心跳包,并注册定时器
			mSocketTask.sendHeartBeat();
			// The last-active time and the heartbeat alarm share one elapsed-realtime stamp, with
			// the current heartbeat interval as the alarm period.
			long curSysTime = SystemClock.elapsedRealtime();
			long activeTime = mSocketTask.getHeartBeatActiveInteval();
			mSocketTask.setLastSocketActiveTime(curSysTime);
			mAlarmMgr.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, activeTime, curSysTime);
			// The is-running check alarm stays off while this loop runs; the finally block arms it
			// again.
			mAlarmMgr.cancleAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING);

			/* 循环读取长连接数据并进行解析 */
			for (;;) {
				Packet packet;
				LogUtil.info("循环读取长连接数据并进行解析");
				BinMessage resultMsg = mSocketTask.getSocketMgr().readBinMessage();
				packet = BinMessageParser.parse(resultMsg);
				LogUtil.info("接收到數據包::" + packet);
				// Records the gateway and the received message size as a URL-form string for
				// traffic logging.
				String netStr = "weibo://" + mSocketTask.getGateway() + "/" + resultMsg.getSize();
				LogUtil.info("记录push数据-->" + netStr);
				mLogMgr.recordNetUrL(netStr);
				// 超时重置时间间隔
				if (packet instanceof HeartBeatPacket) {
					LogUtil.verbose("PushTask.DataState.receiveHeartBeat");
					// A heartbeat refreshes the active time before it is handled. A push packet
					// refreshes it only after its handler returns, so a failed feedback send
					// leaves the time unchanged.
					mSocketTask.setLastSocketActiveTime(SystemClock.elapsedRealtime());
					dealHeartBeatPacket(packet);
					// 处理PushMsg消息
				} else if (packet instanceof PushMsgPacket) {
					dealPushMsgPacket(packet);
					mSocketTask.setLastSocketActiveTime(SystemClock.elapsedRealtime());
				} else if (packet instanceof DisconnectPacket) {
					LogUtil.info("接收离线包！");
					return dealDisconnectPacket(packet);
				} else if (packet instanceof ClickMsgPacket) {
					// Click, action and sync packets do not refresh the last-active time.
					dealClickMsgPacket(packet);
				} else if (packet instanceof ActionPacket) {
					dealActionPacket(packet);
				} else if (packet instanceof WesyncMsgPacket) {
					if ("1004".equals(mPref.getAppid()))
						dealSyncMsgPacket(packet);
				}

			}
		} catch (InterruptedException e) {
			// An interrupt can only come from the sleeps in dealDisconnectPacket; it maps to
			// SWITCH_BREAK.
			shutdownConnection();
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), DataState.class.getName(), "request",
					e.getMessage());
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_BREAK;
		} catch (PushParseException e) {
			// A parse error returns SWITCH_PARSE_ERROR without changing the task's state; the
			// socket is still shut in finally.
			LogUtil.error("DataState: msg purse Error", e);
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), DataState.class.getName(), "request",
					e.getMessage());
			return SocketPushTask.SWITCH_PARSE_ERROR;
		} catch (IOException e) {
			shutdownConnection();
			LogUtil.error("DataState IOExcption : ", e);
			mLogMgr.writeIOExLog(e, "DataState");
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (PushException e) {
			shutdownConnection();
			LogUtil.error("DataState PushExcption : ", e);
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} finally {
			// The finally block also runs after the disconnect-packet return, so every exit stops
			// heartbeats and closes the socket.
			mAlarmMgr.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			mSocketTask.cancleHBTimeOutTimer();
			shutdownConnection();

			// The trigger time is now plus the check interval. For example, with elapsed time
			// 10,000 ms and an interval of 60,000 ms, the alarm fires at 70,000.
			long triggerAtTime = SystemClock.elapsedRealtime() + PushAlarmManager.CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL;
			mAlarmMgr.registerAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING, PushAlarmManager.CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL, triggerAtTime);
			// Nanoseconds are converted to milliseconds; for example, 90,000,000,000 ns becomes
			// 90,000 ms. The value is logged only when it lies strictly between STAT_TIME_MIN and
			// STAT_TIME_MAX.
			long durationConn = (System.nanoTime() - mSocketTask.getDataStateAnchor()) / 1000000;
			if (durationConn > Configration.STAT_TIME_MIN && durationConn < Configration.STAT_TIME_MAX) {
				LogUtil.info("socket offline, duration= " + durationConn + "ms");
				mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SOCKET_TIME),
						PreferenceUtil.getInstance(mSocketTask.getSinaPushService()).getNetStatus().toString(),
						String.valueOf(durationConn));
			}
		}

	}

	private void shutdownConnection() {
		// The socket manager can be null, and shutting down is repeated on several paths, so each
		// call checks first.
		if (mSocketTask.getSocketMgr() != null) {
			mSocketTask.getSocketMgr().shutDownConnection();
		}
	}

	/**
	 * 更新心跳包间隔时间.
	 * 
	 * @param heartBeatInterval
	 */
	public void updateHeartBeatInterval(long heartBeatInterval) {
		// 重置心跳包时间间隔
		mSocketTask.setHeartBeatActiveInteval(heartBeatInterval);
	}

	/**
	 * 处理客户端和服务器通信的指令。
	 * 
	 * @param packet
	 * @throws IOException
	 */
	private void dealActionPacket(Packet packet) throws IOException {
		ActionPacket actionPacket = (ActionPacket) packet;

		// Types up to 100 are handled here, and only type 1 acts; other types up to 100 are
		// ignored. Types above 100 are broadcast to the app with action 10004.
		if (actionPacket.getType() <= 100) {
			// 日志记录
			if (actionPacket.getType() == 1) {
				// The logging flag is stored, then read back. The result is 0 when the read-back
				// value matches and 1 otherwise; for example, writing 1 and reading 1 gives 0.
				int logFlag = actionPacket.getValue();
				mPref.setCommandLoggableFlag(logFlag);
				int logJudge = mPref.getCommandLoggableFlag();
				LogUtil.verbose("setCommandLoggableFlag Result = " + logJudge);
				// 0：表示成功，1：表示不成功。
				int result = 1;
				if (logFlag == logJudge) {
					result = 0;
				}
				ActionFeedbackMessage actionFBMessage = new ActionFeedbackMessage(actionPacket.getType(), logFlag,
						result);
				try {
					BinMessage actionFBBinMessage = actionFBMessage.getBinMessage();
					mSocketTask.getSocketMgr().sendMessageOnly(actionFBBinMessage);
					LogUtil.debug("socket->send: " + actionFBMessage);
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_NET_TRAFFIC), "ActionMessage",
							String.valueOf(actionFBBinMessage), String.valueOf(actionPacket.getSize()));
				} catch (IOException e) {
					// The error is rethrown to request(), which shuts the connection and returns
					// SWITCH_NETWORK.
					throw e;
				}
			}
		} else {
			LogUtil.debug("控制指令大于100，透传给客户端处理");
			ControlInfo controlInfo = new ControlInfo();
			controlInfo.setType(actionPacket.getType());
			controlInfo.setValue(actionPacket.getValue());

			Intent intent = new Intent();
			intent.putExtra("action", 10004);
			intent.putExtra("KEY_MSG_COMMAND_INFO", controlInfo);
			intent.setAction("com.sina.push.msg.broadcast." + mPref.getAppid());
			mSocketTask.getSinaPushService().sendBroadcast(intent);
		}
	}

	/**
	 * 心跳包处理过程
	 * 
	 * @param packet
	 */
	private void dealHeartBeatPacket(Packet packet) {
		if (mSocketTask != null) {
			// The heartbeat packet is handed to the task, which handles the heartbeat logic.
			mSocketTask.dealHeartBeat((HeartBeatPacket) packet);
		}
	}

	/**
	 * 处理推送push消息
	 * 
	 * @param packet
	 * @throws IOException
	 */
	private void dealPushMsgPacket(Packet packet) throws IOException {
		PushMsgPacket pushMsg = (PushMsgPacket) packet;
		// The push is handed to the service before any feedback is sent. Feedback goes out only
		// when getFeedBack() returns 1 and carries the message id and the aid.
		mSocketTask.getSinaPushService().onPush(pushMsg);
		if (1 == pushMsg.getFeedBack()) {
			PushFeedBackMessage msg = new PushFeedBackMessage(String.valueOf(pushMsg.getMsgID()), mPref.getAid());
			try {
				BinMessage pushFBBinMsg = msg.getBinMessage();
				mSocketTask.getSocketMgr().sendMessageOnly(pushFBBinMsg);
				LogUtil.debug("socket->send: " + msg);
				if (packet != null) {
					// pushmessage反馈: msgid,aid,发送字节数,接收字节数
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_RECV_PUSH), pushMsg.getMsgID(),
							mPref.getAid(), String.valueOf(pushFBBinMsg.getSize()), String.valueOf(packet.getSize()));
				}
			} catch (IOException e) {
				// A failed feedback send propagates to request(), ending the loop with
				// SWITCH_NETWORK.
				throw e;
			}
		}
	}

	/**
	 * 离线包处理
	 * 
	 * @param packet
	 * @return
	 * @throws InterruptedException
	 */
	private int dealDisconnectPacket(Packet packet) throws InterruptedException {
		try {
			DisconnectPacket disPacket = (DisconnectPacket) packet;
			// Both waits are in seconds and are multiplied by 1000 for Thread.sleep. For example,
			// a closeWait of 3 sleeps 3000 ms before the socket is shut.
			int closeWait = disPacket.getCloseWait();
			int reconnectWait = disPacket.getReconnectWait();
			// 离线之前需要等待的秒数,服务器指定间隔
			Thread.sleep(closeWait * 1000);
			mSocketTask.getSocketMgr().shutDownConnection();
			// Cancelling the heartbeat alarm here stops heartbeats during the reconnect wait; the
			// finally block in request() cancels it again.
			mAlarmMgr.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			// 离线日志记录
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_DISCONNECT_PACKET), String.valueOf(disPacket.getReason()),
					String.valueOf(disPacket.getCloseWait()), String.valueOf(disPacket.getReconnectWait()));
			/* 此种状态应该是被踢掉，需要停止重连：eg 数据异常 */
			if (-1 == reconnectWait) {
				// A reconnectWait of -1 returns SWITCH_DISCONNECT without the second sleep.
				mSocketTask.setState(mSocketTask.getConnectionState()); // 回归链接的状态。方便接下来的操作
				return SocketPushTask.SWITCH_DISCONNECT;
			}
			// 离线之后需要等待的秒数,服务器指定间隔
			Thread.sleep(reconnectWait * 1000);
		} catch (InterruptedException e) {
			throw e;
		}
		// Otherwise the method sleeps reconnectWait seconds (5 gives 5000 ms), then returns
		// SWITCH_NORMAL with the task back in its connection state.
		mSocketTask.setState(mSocketTask.getConnectionState()); // 回归链接的状态。方便接下来的操作
		return SocketPushTask.SWITCH_NORMAL;
	}

	/**
	 * 点击反馈
	 * 
	 * @param packet
	 */
	private void dealClickMsgPacket(Packet packet) {
		ClickMsgPacket clickPacket = (ClickMsgPacket) packet;
		LogUtil.debug("ClickFeedBack received result : " + clickPacket.getResult());
		// Result 0 drops the pending click feedback for that message id. Result 1 removes it and
		// sends it again. Unknown ids and other result codes are ignored.
		if (clickPacket.getResult() == 0) {
			if (mSocketTask.getClickFeedBackMessageHashMaps().containsKey(clickPacket.getMsgID())) {
				mSocketTask.getClickFeedBackMessageHashMaps().remove(clickPacket.getMsgID());
				LogUtil.debug("ClickFeedBack received result = 0 and " + "remove msgid from hashMap. ");
			}
		} else if (clickPacket.getResult() == 1) {
			if (mSocketTask.getClickFeedBackMessageHashMaps().containsKey(clickPacket.getMsgID())) {
				ClickFeedBackMessage msg = mSocketTask.getClickFeedBackMessageHashMaps()
						.get(clickPacket.getMsgID());
				mSocketTask.getClickFeedBackMessageHashMaps().remove(clickPacket.getMsgID());
				mSocketTask.sendClickFeedBack(msg);
			}
		}

	}

	/**
	 * 同步数据处理
	 * 
	 * @param packet
	 */
	private void dealSyncMsgPacket(Packet packet) {
		WesyncMsgPacket syncPacket = (WesyncMsgPacket) packet;
		// The sync packet is passed to the service obtained through the push task manager, not
		// through mSocketTask.
		pushTaskManager.getSinaPushService().onBusiness(syncPacket);
	}

}
