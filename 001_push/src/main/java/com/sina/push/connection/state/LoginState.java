/*
 * Logs the client in at the gateway chosen during the connect step. It opens a socket to the
 * task's gateway host and port, stores it as the task's socket manager, sends a LoginMessage and
 * parses the reply as a LoginPacket. Result 0 moves the task to DataState and writes a login log
 * record with elapsed time and byte counts. A non-zero result, an unknown host, a parse error or
 * another I/O error each send the task back to the connection state, and each returns its own
 * code.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.LoginMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * 链接建立完毕后的用户与服务器登录验证，如果用户验证不正确，返回连接状态 
 * 
 */
public class LoginState implements IPushState {

	private SocketPushTask mSocketPushTask;
	/**
	 * Reused across calls; its byte counts and time are overwritten during each attempt before
	 * being logged.
	 */
	private EventRecord loginRecord;
	private PreferenceUtil mPref;
	/**
	 * 构造方法
	 * @param task 
	 */
	public LoginState(SocketPushTask task) {
		mSocketPushTask = task;
		mPref = mSocketPushTask.getPrefUtil();
		loginRecord = new EventRecord();
	}

	/*
	 * 尝试进行用户与服务器连接的登录
	 */
	@Override
	public int request() {
		LogUtil.info("PushTask.LoginState");
		loginRecord.setName(String.valueOf(PushLogMgr.LOG_TYPE_LOGIN));
		long startTime = System.nanoTime();
		try {
			
			// The socket is kept on the task instead of in a local, because DataState reads
			// packets from it after login succeeds; it is not closed here on success.
			mSocketPushTask.setSocketMgr(new SocketManager(mSocketPushTask.getGateway(), mSocketPushTask.getGatewayPort(), mSocketPushTask.getSinaPushService()));
			String gw_id = mPref.getGateWay_ID();
			
			// Login identifies the client by gateway id, numeric app id and aid.
			LoginMessage msg = new LoginMessage(gw_id, Integer.parseInt(mPref.getAppid()), mPref.getAid(), 0);
			// socket send message,then get response
			LogUtil.debug("socket->send: " + msg);
			BinMessage bm = msg.getBinMessage();
			loginRecord.setUpdata(bm.getSize());
			BinMessage resultMsg = mSocketPushTask.getSocketMgr().sendMessageWithResponse(bm);
			loginRecord.setDowndata(resultMsg.getSize());
			Packet packet = BinMessageParser.parse(resultMsg);
			LogUtil.debug("socket->recv: " + packet);

			LoginPacket loginPacket = (LoginPacket)packet;
			int result = loginPacket.getResult();
			if (result == 0) {
				mSocketPushTask.setState(mSocketPushTask.getDataState());
				long currentTime = System.nanoTime();
				// Elapsed time in ms is measured from before the socket was opened, so it includes
				// connect time. For example, 120,000,000 ns is logged as 120.
				loginRecord.setTime((currentTime - startTime)/1000000);
				mSocketPushTask.getLogMgr().writeLog(loginRecord.getName(), mPref.getAid(), 
						NetworkState.netStatus.toString(), String.valueOf(loginRecord.getTime()),
						String.valueOf(loginRecord.getUpdata()), String.valueOf(loginRecord.getDowndata()));
				return SocketPushTask.SWITCH_NORMAL;
			} else {
				// 登录验证错误，返回connection状态
				mSocketPushTask.setState(mSocketPushTask.getConnectionState());
				return SocketPushTask.SWITCH_APIERR;
			}

		} catch (UnknownHostException e) {
			
			// if connection error, to the connection step
			mSocketPushTask.getLogMgr().writeIOExLog(e, "LoginState");
			// UnknownHostException is caught before its superclass IOException, so a bad gateway
			// host returns SWITCH_LOCALERR rather than SWITCH_NETWORK.
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			return SocketPushTask.SWITCH_LOCALERR;
		} catch (PushParseException e) {
			// if parser error, to the connection step
			LogUtil.error("LoginState: msg purse Error");
			mSocketPushTask.getLogMgr().writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
					LoginState.class.getName(), "request", e.getMessage());
			
			// Parse errors are reported as SWITCH_NETWORK, the same code used for general I/O
			// failures.
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			
			mSocketPushTask.getLogMgr().writeIOExLog(e, "LoginState");
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} 

	}
}
