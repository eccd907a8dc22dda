/*
 * Handles the connect step of the push task. It opens a socket to a gateway host, sends a
 * ConnectMessage built from stored preferences, and passes an AuthPacket reply to
 * SocketPushTask.dealAuthResult, whose code it returns. Opening is tried once per entry in
 * mConnDNS, and SWITCH_NETWORK is returned only after the last attempt fails. An EventRecord
 * collects bytes sent, bytes received and elapsed milliseconds, and it is logged only when the
 * reply is an AuthPacket. Any other reply, or a parse, I/O or push error, closes the socket,
 * resets the task to its connection state and returns SWITCH_LOCALERR or SWITCH_NETWORK.
 */
package com.sina.push.connection.state;

import com.sina.push.PushConstant;
import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushException;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ConnectMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.Packet;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
import com.sina.push.utils.SinaPushUtil;

import java.io.IOException;
import java.util.Arrays;

public class ConnectionState implements IPushState {

	private SocketPushTask mSocketTask;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;
	
	/**
	 * SAE应用的接入地址，可由系统属性 sinapush.sae.host 指定
	 */
	private static final String SAE_HOST = System.getProperty("sinapush.sae.host", "203.0.113.10");

	/**
	 * Hosts are tried in index order, one per attempt; the list length becomes mRetryNum in the
	 * constructor.
	 */
	private String[] mConnDNS = {"gateway.push-service.example", "gateway.push-service.example", "gateway.push-service.example"};
	private int mRetryNum = 3;
	private int mConnPort = PushConstant.CONNECT_PORT;
	/**
	 * One record per state object, reused by every request() call; each successful call overwrites
	 * its name, sizes and time.
	 */
	private EventRecord connRecord;

	public ConnectionState(SocketPushTask task) {
		this.mSocketTask = task;
		this.mPref = task.getPrefUtil();
		this.mLogMgr = task.getLogMgr();
		// The initial 3 is replaced by the host list length, which is also 3, so each host gets
		// exactly one try.
		this.mRetryNum = mConnDNS.length;
		this.connRecord = new EventRecord();
	}
	@Override
	public int request() {

		LogUtil.info("PushTask.ConnectionState");
		connRecord.setName(String.valueOf(PushLogMgr.LOG_TYPE_CONN));
		long firstSendTag = System.nanoTime();
		SocketManager socketManager = null;
		
		// For SAE builds all three entries become SAE_HOST, so every retry goes to the same host;
		// the field keeps this replacement for later calls.
		if (SinaPushUtil.isSAEVersion(mSocketTask.getSinaPushService())) {
			mConnDNS = new String[]{SAE_HOST, SAE_HOST, SAE_HOST};
			mConnPort = PushConstant.CONNECT_PORT;
		}

		LogUtil.info("mConnDNS:"+Arrays.toString(mConnDNS));
		LogUtil.info("mConnPort:"+(mConnPort));
		// 增加连接重试机制
		for (int i = 0; i < mRetryNum; i++) {
			try {
				socketManager = new SocketManager(mConnDNS[i],mConnPort
						, mSocketTask.getSinaPushService(), SocketPushTask.isProxy());
				break;
			} catch (IOException e) {
				LogUtil.error("Conn IOException:" + e.getMessage());
				mLogMgr.writeIOExLog( e ,"ConnectionState");
				// True only on the last index, for example i == 2 with three hosts; earlier
				// failures fall through to the next host.
				if (i >= mRetryNum - 1) {
					LogUtil.error("ConnectionState: io Error", e);
					return SocketPushTask.SWITCH_NETWORK;
				}
			} catch (PushException e) {
				LogUtil.error("Conn IOException:" + e.getMessage());
				if (i >= mRetryNum - 1) {
					LogUtil.error("ConnectionState: Data Error", e);
					return SocketPushTask.SWITCH_NETWORK;
				}
			}
		}
		
		// The loop above either broke with an open socketManager or returned, so socketManager is
		// set here whenever mConnDNS is non-empty.
		try {
			String gw_id = mPref.getGateWay_ID();
			String appId = mPref.getAppid();
			
			ConnectMessage msg = new ConnectMessage(
					mPref.getAid(),
					gw_id,
					mPref.getClient_ua(),					
					Integer.parseInt(appId),
					mPref.getGsid(),
					mPref.getUid(),
					"", 
					0);
			BinMessage bm = msg.getBinMessage();
			connRecord.setUpdata(bm.getSize());
			LogUtil.info("发送连接信息::"+msg);
			BinMessage resultMsg = socketManager.sendMessageWithResponse(bm);
			// The socket is closed as soon as the reply arrives, so each connect is a single
			// request and response.
			socketManager.shutDownConnection();
			connRecord.setDowndata(resultMsg.getSize());
			Packet packetTemp =  BinMessageParser.parse(resultMsg);
			LogUtil.info("接收到连接信息::"+packetTemp);
			// Only an AuthPacket counts as a valid reply; any other packet closes the socket and
			// yields SWITCH_LOCALERR instead of SWITCH_NETWORK.
			if (packetTemp instanceof AuthPacket) {
				int result = mSocketTask.dealAuthResult((AuthPacket)packetTemp);
				// Elapsed nanoseconds are divided by 1,000,000 to give milliseconds; for example
				// 250,000,000 ns is stored as 250.
				connRecord.setTime((System.nanoTime() - firstSendTag) / 1000000);
				// Writes the event name, aid, network status, elapsed ms, bytes sent and bytes
				// received, in that order.
				mLogMgr.writeLog(connRecord.getName(), mPref.getAid()
						, PreferenceUtil.getInstance(mSocketTask.getSinaPushService()).getNetStatus().toString(),
						String.valueOf(connRecord.getTime()), String.valueOf(connRecord.getUpdata()),String.valueOf(connRecord.getDowndata()));
				return result;
			}
			else {
				shutdownConnection(socketManager);
				mSocketTask.setState(mSocketTask.getConnectionState());
				return SocketPushTask.SWITCH_LOCALERR;
			}
		} catch (PushParseException e) {
			shutdownConnection(socketManager);
			LogUtil.error("CoonnetionState: msg purse Error", e);
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
					ConnectionState.class.getName(), "request", e.getMessage());
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			shutdownConnection(socketManager);
			LogUtil.error("CoonnetionState: io Error:", e);
			mLogMgr.writeIOExLog(e,"ConnectionState");
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (PushException e) {
			shutdownConnection(socketManager);
			LogUtil.error("ConnetionState: Data Error:", e);
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		}
	}

	/**
	 * Null-tolerant close used by the failure paths.
	 */
	private void shutdownConnection(SocketManager socketManager) {
		if(socketManager != null)
			socketManager.shutDownConnection();
	}

}
