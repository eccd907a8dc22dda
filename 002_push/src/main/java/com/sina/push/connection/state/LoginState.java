/*
 * Performs the login handshake for a push connection. It puts a new socket manager for the task's
 * gateway on the task and sends a login message, choosing the SAE or non-SAE form. It then parses
 * the reply as a LoginPacket. Result 0 moves the shared task into its data state and logs time and
 * traffic; any other result or error shuts the socket, restores the connection state and returns a
 * switch code.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushException;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.LoginNonSAEMessage;
import com.sina.push.message.LoginSAEMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
import com.sina.push.utils.SinaPushUtil;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * 登录状态。
 * 
 */
public class LoginState implements IPushState {

	private SocketPushTask mSocketPushTask;
	private PreferenceUtil mPref;
	/**
	 * The record is reused on every call; each successful login overwrites its name, sizes and
	 * time before logging.
	 */
	private EventRecord loginRecord;

	/**
	 * @param socketPushTask
	 */
	public LoginState(SocketPushTask socketPushTask) {
		this.mSocketPushTask = socketPushTask;
		this.mPref = socketPushTask.getPrefUtil();
		loginRecord = new EventRecord();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sina.push.connection.state.IPushState#request()
	 */
	@Override
	public int request() {
		LogUtil.info("PushTask.LoginState");
		loginRecord.setName(String.valueOf(PushLogMgr.LOG_TYPE_LOGIN));
		// The start time is in nanoseconds; on success it becomes milliseconds, so 250,000,000 ns
		// gives 250 ms.
		long startTimeInLogin = System.nanoTime();
		try {
			// Each login replaces the task's socket manager with a fresh one, so later states use
			// this connection.
			mSocketPushTask.setSocketMgr(new SocketManager(mSocketPushTask.getGateway(), mSocketPushTask.getGatewayPort(),
					mSocketPushTask.getSinaPushService(), SocketPushTask.isProxy()));
			String gw_id = mPref.getGateWay_ID();
			String appVersionName = mPref.getVersion();
			LoginSAEMessage msg = null;
			if (SinaPushUtil.isSAEVersion(mSocketPushTask.getSinaPushService())) {
				msg = new LoginSAEMessage(gw_id, Integer.parseInt(mPref.getAppid()), mPref.getAid(), 0);
			} else {
				// LoginNonSAEMessage is a LoginSAEMessage subtype that adds the app version name.
				msg = new LoginNonSAEMessage(gw_id, Integer.parseInt(mPref.getAppid()), mPref.getAid(), 0, appVersionName);
			}
			LogUtil.info("發出登錄消息::" + msg);

			BinMessage bm = msg.getBinMessage();
			// The record keeps the bytes sent (updata) and the bytes received in the reply
			// (downdata) for the login log.
			loginRecord.setUpdata(bm.getSize());
			BinMessage resultMsg = mSocketPushTask.getSocketMgr().sendMessageWithResponse(bm);
			loginRecord.setDowndata(resultMsg.getSize());

			Packet packet = BinMessageParser.parse(resultMsg);
			LogUtil.debug("接收登錄消息::" + resultMsg);
			// The parsed reply is cast directly to LoginPacket.
			int result = ((LoginPacket) packet).getResult();

			if (result == 0) { // 成功
				// The task's next request() call runs DataState on the connection just opened.
				mSocketPushTask.setState(mSocketPushTask.getDataState()); // 让下次连接直接进入数据流通道
				loginRecord.setTime((System.nanoTime() - startTimeInLogin) / 1000000);
				mSocketPushTask
						.getLogMgr()
						.writeLog(
								loginRecord.getName(),
								mPref.getAid(),
								PreferenceUtil.getInstance(mSocketPushTask.getSinaPushService()).getNetStatus().toString(),
								String.valueOf(loginRecord.getTime()), String.valueOf(loginRecord.getUpdata()),
								String.valueOf(loginRecord.getDowndata()));
				return SocketPushTask.SWITCH_NORMAL;
			} else { // 失败
				// A nonzero login result maps to SWITCH_APIERR, unlike the network codes used for
				// exceptions.
				shutdownConnection();
				mSocketPushTask.setState(mSocketPushTask.getConnectionState()); // 恢复链接状态
				return SocketPushTask.SWITCH_APIERR;
			}
		} catch (UnknownHostException e) {
			// UnknownHostException is a subclass of IOException, so this catch must stay first. It
			// is the path that yields SWITCH_LOCALERR instead of SWITCH_NETWORK.
			shutdownConnection();
			mSocketPushTask.getLogMgr().writeIOExLog(e, "LoginState");
			mSocketPushTask.setState(mSocketPushTask.getConnectionState()); // 恢复链接并退出
			return SocketPushTask.SWITCH_LOCALERR;
		} catch (PushParseException e) {
			shutdownConnection();
			LogUtil.error("LoginState: msg purse Error", e);
			mSocketPushTask.getLogMgr().writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), LoginState.class.getName(),
					"request", e.getMessage());
			mSocketPushTask.setState(mSocketPushTask.getConnectionState()); // 恢复链接状态
			return SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			shutdownConnection();
			LogUtil.error("LoginState: io Error", e);
			mSocketPushTask.getLogMgr().writeIOExLog(e, "LoginState");
			mSocketPushTask.setState(mSocketPushTask.getConnectionState()); // 恢复链接状态
			return SocketPushTask.SWITCH_NETWORK;
		} catch (PushException e) {
			shutdownConnection();
			LogUtil.error("LoginState: Data Error", e);
			mSocketPushTask.setState(mSocketPushTask.getConnectionState()); // 恢复链接状态
			return SocketPushTask.SWITCH_NETWORK;
		}

	}

	private void shutdownConnection() {
		// The socket manager may be null if the SocketManager constructor threw before it was set.
		if (mSocketPushTask.getSocketMgr() != null) {
			mSocketPushTask.getSocketMgr().shutDownConnection();
		}
	}
}
