/*
 * Runs one authentication round trip for the push connection. It opens a short-lived socket to the
 * auth server and port stored on the SocketPushTask, sends an AuthMessage built from preference
 * values, parses the reply as an AuthPacket and hands it to the task's dealAuthResult, whose
 * return value becomes the result. On a parse or I/O failure the task goes back to its connection
 * state and SWITCH_NETWORK is returned.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.AuthMessage;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 鉴权状态
 * 
 */
public class AuthState implements IPushState {

	/**
	 * Shared task that supplies the auth server, port, preferences and log manager, and whose
	 * state is switched when authentication fails.
	 */
	private SocketPushTask mSocketTask;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;

	/**
	 * 鉴权流程
	 * 此状态下执行长连接的鉴权功能，SocketPushTask会调用此状态的request()方法完成
	 * 鉴权基本工作，最后通过收到经过解析的鉴权回执包进行善后工作。
	 * @param task 长连接PushTask，用以关联调用
	 *
	 */
	public AuthState(SocketPushTask task) {
		mSocketTask = task;
		mPref = task.getPrefUtil();
		mLogMgr = task.getLogMgr();
	}

	@Override
	public int request() {

		LogUtil.info("PushTask.AuthState");

		SocketManager socketManager = null;

		try {
			// create socket manager
			socketManager = new SocketManager(mSocketTask.getAuthServer(),
					mSocketTask.getAuthPort(), mSocketTask.getSinaPushService());

			// The app id is stored as text in preferences and is parsed to an int here.
			AuthMessage msg = new AuthMessage(mPref.getAid(), mPref.getGdid(),
					mPref.getClient_ua(), "", Integer.parseInt(mPref.getAppid()), "", 1, 0);
			// socket send message,then get response
			BinMessage resultMsg = socketManager
					.sendMessageWithResponse(msg.getBinMessage());
			LogUtil.debug("socket->send: " + msg);

			// after authed, close the socket
			socketManager.shutDownConnection();

			// parser the result message
			AuthPacket packet = (AuthPacket) BinMessageParser
					.parse(resultMsg);
			LogUtil.debug("socket->recv: " + packet);

			return mSocketTask.dealAuthResult(packet);

		} catch (PushParseException e) {
			LogUtil.error("AuthState: msg purse Error");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
					AuthState.class.getName(), "request", e.getMessage());
			// A failure sends the task back to the connection state, so the next round starts with
			// connect rather than repeating auth.
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;

		} catch (IOException e) {
			mLogMgr.writeIOExLog(e, "AuthState");
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;

		} finally {
			// socketManager stays null when its constructor threw, so only a socket that was
			// opened is shut down here; on success it was already shut down before parsing.
			if (socketManager != null) {
				socketManager.shutDownConnection();
			}
		}
	}
}
