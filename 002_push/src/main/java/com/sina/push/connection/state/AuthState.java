/*
 * Marked deprecated, this state runs one authentication round trip. It opens a SocketManager with
 * an empty host and port 0, then sends an AuthMessage built from stored preferences. The reply is
 * parsed as an AuthPacket, and SocketPushTask.dealAuthResult supplies the return code. On a parse,
 * I/O or push error it logs the error, puts the task back in its connection state and returns
 * SWITCH_NETWORK.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushException;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.AuthMessage;
import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 目前已经不再使用
 */
@Deprecated
public class AuthState implements IPushState {

	private SocketPushTask mSocketTask;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;

	public AuthState(SocketPushTask task) {
		this.mSocketTask = task;
		this.mPref = task.getPrefUtil();
		this.mLogMgr = task.getLogMgr();
	}
	
	@Override
	public int request() {
		LogUtil.info("PushTask.AuthState");
		SocketManager socketManager = null;
		try {
			socketManager = new SocketManager("", 0, mSocketTask.getSinaPushService(), SocketPushTask.isProxy());
			// The app id is stored as a string and parsed to int here; a non-numeric value throws
			// NumberFormatException, which none of the catch blocks below handle.
			AuthMessage msg = new AuthMessage( 
					mPref.getAid(),
					mPref.getGdid(),
					mPref.getClient_ua(),
					"",
					Integer.parseInt(mPref.getAppid()),
					"",
					1,
					0);
			BinMessage resultMsg = socketManager.sendMessageWithResponse(msg.getBinMessage());
			
			LogUtil.debug("socket->send: " + msg);
			socketManager.shutDownConnection();
			
			// The reply is cast straight to AuthPacket, so another packet type raises
			// ClassCastException rather than one of the caught exceptions.
			AuthPacket packet =  (AuthPacket) BinMessageParser.parse(resultMsg);
			
			LogUtil.debug("socket->recv: " + packet);
			return mSocketTask.dealAuthResult(packet);
		} catch (PushParseException e) {
			LogUtil.error("AuthState: msg purse Error");

			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
					AuthState.class.getName()
					, "request", e.getMessage());
		
			// The task is put back into its connection state before SWITCH_NETWORK is returned;
			// the other two catch blocks do the same.
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			mLogMgr.writeIOExLog(e,"AuthState");
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (PushException e) {
			LogUtil.error("PushException" + e.getMessage());
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} finally{
			// Runs on every path, so the socket is closed even when sending or parsing throws.
			if(socketManager != null)
				socketManager.shutDownConnection();
		}
	}

}
