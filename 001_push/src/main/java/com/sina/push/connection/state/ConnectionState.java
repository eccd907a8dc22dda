/*
 * Contacts the connect server to learn where the client should go next. It opens a socket to the
 * first address in mConnDNS that accepts a connection, sends a ConnectMessage built from
 * preferences and parses the single reply. A ConnectPacket with result 0 stores either an auth
 * server or a gateway on the SocketPushTask and switches it to the auth or login state. An
 * AuthPacket reply is passed straight to dealAuthResult, and that round is timed and logged
 * through connRecord. Other packets return the task to this state, and I/O or parse failures yield
 * SWITCH_NETWORK.
 */
package com.sina.push.connection.state;

import com.sina.push.PushConstant;
import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ConnectMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.ConnectPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 用于序列化长连接的链接建立，此时通过发送登陆连接信息，长连接SDK会请求Connect服务器，建立TCP链接。
 * 连接建立完成后才可以进行后面的工作，建立socket失败时会依次尝试各个服务器地址
 * 
 */
public class ConnectionState implements IPushState {
	private SocketPushTask mSocketTask;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;

	/**
	 * Overwritten in the constructor with mConnDNS.length, so the attempt count always equals the
	 * number of addresses.
	 */
	private int mRetryNum = 3;
	/**
	 * Holds the address currently being tried and is reassigned on each pass of the retry loop.
	 */
	private String mDNS = "203.0.113.10";
	/**
	 * Collects name, upload and download byte counts and elapsed time for the connect log entry.
	 * It is reused across calls, so values from an earlier request remain until overwritten.
	 */
	private EventRecord connRecord;
	
	/**
	 * Addresses are tried in array order; with three entries, up to three socket attempts are
	 * made.
	 */
	private String[] mConnDNS = {"203.0.113.10","203.0.113.10","203.0.113.10"};

	/**
	 * 长连接连接服务器信息
	 * 用于长连接SDK发送CONN请求时，
	 * 按照此种服务器信息访问服务器信息，连接服务器
	 * @param task 长连接PushTask，用以关联
	 */
	public ConnectionState(SocketPushTask task) {
		mSocketTask = task;
		mPref = task.getPrefUtil();
		mLogMgr = task.getLogMgr();
		mRetryNum = mConnDNS.length;
		connRecord = new EventRecord();
	}

	/**
	 * 链接Connect服务器，返回链接Connect服务的状态信息：0 正确返回，33 服务器返回错误，
	 * 48 连接或解析错误，49 未知返回包
	 * 
	 */
	@Override
	public int request() {
		LogUtil.info("PushTask.ConnectionState");
		connRecord.setName(String.valueOf(PushLogMgr.LOG_TYPE_CONN));
		long start = System.nanoTime();

		SocketManager socketManager = null;
		
		// Each address is tried in turn, and the loop breaks on the first socket that opens. After
		// the last address fails, SWITCH_NETWORK is returned without sending anything. Example: if
		// index 0 throws and index 1 opens, index 2 is never tried.
		for (int i = 0; i < mRetryNum; i++) {
			try {
				
				mDNS = mConnDNS[i];
				
				// create socket manager
				socketManager = new SocketManager(mDNS,
						PushConstant.CONNECT_PORT, mSocketTask.getSinaPushService());
				break;
			} catch (IOException e) {
				LogUtil.error("Conn IOException:" + e.getMessage());
				mLogMgr.writeIOExLog(e, "ConnectionState");
				if (i >= mRetryNum - 1) {
					return SocketPushTask.SWITCH_NETWORK;
				} else {
					continue;
				}
			}

		}

		try {
			String gw_id = mPref.getGateWay_ID();

			// push login
			ConnectMessage msg = new ConnectMessage(mPref.getAid(), gw_id,
					mPref.getClient_ua(), Integer.parseInt(mPref.getAppid()), mPref.getGsid(), 
					mPref.getUid(), "", 0);
			BinMessage bm = msg.getBinMessage();
			// socket send message,then get response
			connRecord.setUpdata(bm.getSize());
			// Blocks until the server's reply arrives. The connect exchange is a single request
			// and response, so the socket is closed straight afterwards.
			BinMessage resultMsg = socketManager.sendMessageWithResponse(bm);
			LogUtil.debug("socket->send: " + msg);

			socketManager.shutDownConnection();

			connRecord.setDowndata(resultMsg.getSize());
			
			// parser the result message
			Packet packetTemp = BinMessageParser.parse(resultMsg);
			
			LogUtil.debug("socket->recv: " + packetTemp);
			
			if (packetTemp instanceof ConnectPacket) {
				// 解析包
				ConnectPacket packet = (ConnectPacket) packetTemp;
				int result = packet.getResult();
				// Result 0 means the server accepted, and needAuth picks the next state. needAuth
				// 1 goes to AuthState with the returned address as auth server; 0 goes straight to
				// LoginState with it as gateway. Any other needAuth value leaves the state
				// unchanged but still returns SWITCH_NORMAL.
				if (result == 0) {
					
					int needAuth = packet.getNeedAuth();
					
					if (1 == needAuth) {
						mSocketTask.setAuthServer(packet.getServerIp());
						mSocketTask.setAuthPort(packet.getServerPort());
						mSocketTask.setState(mSocketTask.getAuthState());
					} else if (0 == needAuth) {
						
						mSocketTask.setGateway(packet.getServerIp());
						mSocketTask.setGatewayPort(packet.getServerPort());
						
						mSocketTask.setState(mSocketTask.getLoginState());
					
				}//else if
					return SocketPushTask.SWITCH_NORMAL;
				} else {
					// 配置了服务器不可登录，回到初始状态
					mSocketTask.setState(mSocketTask.getConnectionState());
					// A refusal is reported as SWITCH_APIERR, which differs from the
					// SWITCH_NETWORK used for socket and parse failures.
					return SocketPushTask.SWITCH_APIERR;
				}
					
			} else if(packetTemp instanceof AuthPacket) {
				
				// Only this branch measures elapsed time, dividing nanoseconds by 1,000,000
				// (250,000,000 ns becomes 250 ms), and writes the connect log record with the byte
				// counts.
				int ret = mSocketTask.dealAuthResult((AuthPacket) packetTemp);
				long time = (System.nanoTime() - start);
				connRecord.setTime(time/1000000);
				mLogMgr.writeLog(connRecord.getName(), mPref.getAid(), 
						NetworkState.netStatus.toString(), String.valueOf(connRecord.getTime()), 
						String.valueOf(connRecord.getUpdata()), String.valueOf(connRecord.getDowndata()));
				return ret;
						
			}else {
				// Any other packet type leaves the try block and reaches the final return of
				// SWITCH_LOCALERR.
				mSocketTask.setState(mSocketTask.getConnectionState());
			}

		} catch (PushParseException e) {
			LogUtil.error("CoonnetionState: msg purse Error");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
					ConnectionState.class.getName(), "request", e.getMessage());
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			mLogMgr.writeIOExLog(e, "ConnectionState");
			LogUtil.error("Conn IOExcption : " + e.getMessage());
			// Unlike the parse-error path, an I/O error at this stage leaves the task's state as
			// it was.
			return SocketPushTask.SWITCH_NETWORK;
			
		} finally {
			// This covers the failure paths; on success the socket was already shut down right
			// after the reply arrived.
			if (socketManager != null) {
				socketManager.shutDownConnection();
			}
		}

		return SocketPushTask.SWITCH_LOCALERR;
	}

}
