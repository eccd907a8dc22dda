/*
 * Drives a push socket connection through a chain of states (connection, auth, login, data), each
 * an IPushState whose request() returns a switch code. A background runner thread calls request()
 * in a loop and, from the code, keeps going, backs off and retries, stops, or clears the stored
 * gdid and re-registers it. dealAuthResult moves the current state on to login and stores the
 * gateway address. Interrupts, failed auth and heartbeat send errors put it back to the connection
 * state. In the data state, heartbeats, click feedback and upload messages go out through the
 * shared SocketManager, and each heartbeat arms a 10-second timer that closes the connection
 * unless dealHeartBeat cancels it first.
 */
package com.sina.push.connection;

import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.push.GdidRegister;
import com.sina.push.connection.state.AuthState;
import com.sina.push.connection.state.ConnectionState;
import com.sina.push.connection.state.DataState;
import com.sina.push.connection.state.IPushState;
import com.sina.push.connection.state.LoginState;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.AidServiceMsg;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SocketPushTask {

	/**
	 * Switch codes returned by request(). The runner treats 0 as success, 48 as retry after
	 * backoff, and 33, 34, 49 and 64 as stop. It treats 17 as re-register the gdid. Any other
	 * code, 1 and 32 included, loops again at once without waiting.
	 */
	public static final int SWITCH_NORMAL = 0;
	public static final int SWITCH_BREAK = 1;
	public static final int SWITCH_WAIT = 32;
	public static final int SWITCH_APIERR = 33;
	public static final int SWITCH_SERVERERR = 34;
	public static final int SWITCH_NETWORK = 48;
	public static final int SWITCH_LOCALERR = 49;
	public static final int SWITCH_DISCONNECT = 64;
	/**
	 * Auth results share this numbering: dealAuthResult passes an auth result of 17 through
	 * unchanged.
	 */
	public static final int GDID_INVALIDATE = 17;

	private static final int AUTHRESULT_SUCCESS = 0;

	private String mAuthServer;
	private int mAuthPort;
	private String mGateway;
	private int mGatewayPort;

	IPushState mConnectionState;
	IPushState mAuthState;
	IPushState mLoginState;
	IPushState mDataState;

	/**
	 * The state whose request() the runner calls next. startPush, interrupt, failed auth and
	 * heartbeat send errors reset it to mConnectionState.
	 */
	IPushState mCurrentState;

	/**
	 * Values returned by getSocketConnectionState.
	 */
	public static final int SOCKET_STATUS_UNAVAILABLE = 0;
	public static final int SOCKET_STATUS_AVAILABLE = 1;
	public static final int SOCKET_STATUS_UNKNOWN = 2;

	private SocketManager mSocketMgr = null;

	private SinaPushService mSinaPushService;
	private PushTaskManager pushTaskManager;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;
	private PushAlarmManager mAlarmManager;
	private SocketPushTaskRunner mPushTaskRunner;
	private HeartBeatMessage mHeartBeatMessage;
	private long dataStateAnchor;

	/**
	 * Starts at construction time on the elapsedRealtime clock, in milliseconds; this class only
	 * reads and writes it through its accessors.
	 */
	private long lastSocketActiveTime = SystemClock.elapsedRealtime();
	/**
	 * Heartbeat interval in milliseconds: 5 minutes (300000) until dealHeartBeat replaces it with
	 * the server's value.
	 */
	private long heartBeatActiveInteval = 1000 * 60 * 5;
	private Timer mHeartBeatOutTimer;
	/**
	 * Click feedback keyed by message id. Only the first message for an id is stored; later ones
	 * with the same id are sent but not stored. Nothing here removes entries.
	 */
	private HashMap<String, ClickFeedBackMessage> clickFeedBackMessageHashMaps = new HashMap<String, ClickFeedBackMessage>();

	public SocketPushTask(PushTaskManager mPushTaskManager) {
		super();
		this.mSinaPushService = mPushTaskManager.getSinaPushService();
		this.pushTaskManager = mPushTaskManager;
		init();
	}

	/**
	 * The state objects are built after the preference, log and alarm helpers are fetched, and
	 * each receives this instance. The connection state is the starting point.
	 */
	private void init() {
		this.mPref = mSinaPushService.getPreferenceUtil();
		this.mLogMgr = mSinaPushService.getPushLogMgr();
		this.mAlarmManager = mSinaPushService.getPushAlarmManager();
		this.mConnectionState = new ConnectionState(this);
		this.mAuthState = new AuthState(this);
		this.mLoginState = new LoginState(this);
		this.mDataState = new DataState(this);
		this.mCurrentState = this.mConnectionState;
		mPushTaskRunner = new SocketPushTaskRunner(this);
	}

	/**
	 * Runs one step of the current state; the runner thread calls it on every loop pass.
	 */
	public int request() {
		return mCurrentState.request();
	}

	public void setState(IPushState state) {
		this.mCurrentState = state;
	}

	/**
	 * Closing the socket and resetting to the connection state makes the next request() start a
	 * fresh connection. The heartbeat alarm is cancelled so no heartbeat fires on the closed
	 * socket.
	 */
	public void interrupt() {
		if (mSocketMgr != null) {
			mSocketMgr.shutDownConnection();
		}
		this.mCurrentState = this.mConnectionState;
		if (this.mSinaPushService.getPushAlarmManager() != null) {
			this.mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);

		}
	}

	/**
	 * Resetting attempts makes the next backoff wait 0 to 5 seconds. A new thread starts only if
	 * none is running.
	 */
	public void startSocketPush() {
		if (mPushTaskRunner != null) {
			mPushTaskRunner.resetAttemps();
			if (!mPushTaskRunner.isRunning()) {
				LogUtil.debug("PushTaskRunner isnot running: start");
				mPushTaskRunner.startPush();
			}
		}
	}

	// 检测socket重试线程：正在运行则唤醒，否则启动
	public void checkSocketPush() {
		if (mPushTaskRunner != null) {
			mPushTaskRunner.resetAttemps();
			// Interrupting has an effect only while the thread sleeps in its backoff wait; with
			// attempts reset, its next wait is short.
			if (mPushTaskRunner.isRunning()) {
				LogUtil.debug("Check PushTaskRunner. status: running. action: interrupt");
				interrupteSocketRunner();
			} else {
				LogUtil.debug("Check PushTaskRunner. status: not running. action: start");
				mPushTaskRunner.startPush();
			}
		}
	}

	/**
	 * stopPush clears the running flag, interrupts the thread and closes the socket, so the loop
	 * exits instead of retrying.
	 */
	public void stopSocketPush() {
		if (mPushTaskRunner != null) {
			if (mPushTaskRunner.isRunning()) {
				mPushTaskRunner.stopPush();
			}
		}
	}

	/**
	 * When running, the existing thread is kept: restartPush interrupts it and closes the socket,
	 * and its loop carries on from the connection state.
	 */
	public void restartSocketPush() {
		if (mPushTaskRunner != null) {
			if (mPushTaskRunner.isRunning()) {
				LogUtil.debug("restartSocketPush. status: running. action: restart");
				mPushTaskRunner.restartPush();
			} else {
				LogUtil.debug("restartSocketPush. status: not running. action: start");
				mPushTaskRunner.startPush();
			}
		}
	}

	public void interrupteSocketRunner() {
		if (mPushTaskRunner != null) {
			if (mPushTaskRunner.isSleeping()) {
				mPushTaskRunner.interruptRunner();
			}
		}
	}

	public boolean isSocketPushTaskRunnerRunning() {
		if (mPushTaskRunner != null) {
			return mPushTaskRunner.isRunning();
		}
		return false;
	}

	/**
	 * AVAILABLE only when the thread runs, attempts is 0 and the state is DataState. UNKNOWN when
	 * attempts is 0 but an earlier state is current. Otherwise UNAVAILABLE; for example, one
	 * failed network attempt gives UNAVAILABLE.
	 */
	public int getSocketConnectionState() {
		if (mPushTaskRunner != null && mPushTaskRunner.isRunning()) {
			if (mPushTaskRunner.getRetryAttempts() == 0) {
				if (mCurrentState instanceof DataState) {
					return SOCKET_STATUS_AVAILABLE;
				}
				return SOCKET_STATUS_UNKNOWN;
			}
			return SOCKET_STATUS_UNAVAILABLE;
		}
		return SOCKET_STATUS_UNAVAILABLE;
	}

	/**
	 * Owns one worker thread. mIsRunning and the runner reference together decide whether that
	 * thread keeps looping, and attempts picks the backoff wait.
	 */
	private class SocketPushTaskRunner {

		private volatile boolean mIsRunning = false;
		private volatile boolean mIsSleeping = false;
		private volatile Thread runner = null;

		private SocketPushTask mSocketPushTask;

		/**
		 * Counts consecutive SWITCH_NETWORK results. It goes back to 0 on success, on resetAttemps
		 * and when the thread ends.
		 */
		private long attempts;

		public SocketPushTaskRunner(SocketPushTask mSocketPushTask) {
			super();
			this.mSocketPushTask = mSocketPushTask;
		}

		/**
		 * Synchronized with resetThreadStatus, so an ending thread cannot clear the reference to
		 * the one started here. Replacing runner makes the old thread's loop check runner == this
		 * fail, so it exits after its current request.
		 */
		public synchronized void startPush() {
			mIsRunning = true;
			mSocketPushTask.mCurrentState = mSocketPushTask.mConnectionState;
			runner = new SocketPushTaskThread("SocketPushTask-Runner");
			runner.start();
		}

		/**
		 * The flag is cleared before the interrupt so the woken thread leaves its loop rather than
		 * retrying.
		 */
		public void stopPush() {
			mIsRunning = false;
			if (runner != null) {
				runner.interrupt();
				if (mSocketPushTask != null) {
					mSocketPushTask.interrupt();
				}
			}
		}

		/**
		 * A new thread starts only when none exists; otherwise the current one is interrupted and
		 * the socket closed.
		 */
		public void restartPush() {
			if (runner != null) {
				runner.interrupt();
				if (mSocketPushTask != null) {
					mSocketPushTask.interrupt();
				}
			} else {
				startPush();
			}
		}

		public void interruptRunner() {
			if (runner != null) {
				runner.interrupt();
			}
		}

		boolean isRunning() {
			return mIsRunning;
		}

		boolean isSleeping() {
			return mIsSleeping;
		}

		private long getRetryAttempts() {
			return attempts;
		}

		public void resetAttemps() {
			attempts = 0;
		}

		private synchronized void resetThreadStatus() {
			// Only the current runner may clear the state; an old thread ending after a new
			// startPush() must not clear the new thread's flag and reference.
			if (this.runner != Thread.currentThread()) {
				return;
			}
			mIsRunning = false;
			mIsSleeping = false;
			this.runner = null;
			attempts = 0;
		}

		/**
		 * Upper bounds are exclusive. attempts 0 gives 0 to 4999 ms, 1 to 2 gives 10 to 20 s, 3 to
		 * 6 gives 120 to 150 s, and 7 or more gives 600 to 660 s. For example, attempts 4 gives
		 * 120000 plus a random value below 30000.
		 */
		private long retryWaitTime() {
			long waitTime = 0;
			if (attempts == 0) {
				waitTime = (new Random()).nextInt(5 * 1000);
			} else if (attempts <= 2) {
				waitTime = (10 * 1000) + (new Random()).nextInt(10 * 1000);
			} else if (attempts <= 6) {
				waitTime = (120 * 1000) + (new Random()).nextInt(30 * 1000);
			} else {
				waitTime = (600 * 1000) + (new Random()).nextInt(60 * 1000);
			}
			LogUtil.debug("socket will retry after " + waitTime + "ms");
			return waitTime;
		}

		private class SocketPushTaskThread extends Thread {
			private String name;

			public SocketPushTaskThread(String name) {
				super();
				this.name = name;
			}

			public void run() {
				int result = 0;
				try {
					// The loop ends once stopPush clears the flag or startPush installs a newer
					// thread.
					while (SocketPushTaskRunner.this.mIsRunning && runner == this) {
						if (mSocketPushTask != null) {
							result = mSocketPushTask.request();
							if (result == SWITCH_NORMAL) {
								// success
								attempts = 0;
								continue;
							} else if (result == SWITCH_NETWORK) {
								LogUtil.debug("attempts ===" + attempts);
								sleepSometimeToConnect();
								continue;
							} else if (result == SWITCH_APIERR || result == SWITCH_SERVERERR || result == SWITCH_LOCALERR || result == SWITCH_DISCONNECT) {
								// kill Runner
								LogUtil.warning("PushTaskRunner.stop result:" + result);
								// Returning ends the thread; the finally block clears its status
								// so a later startPush can start again.
								return;
							} else if (result == GDID_INVALIDATE) {
								// gdid is null or
								// invalidated ,need
								// stop runner and
								// re Register gdid

								mPref.setGdid("");
								// Clears the stored gdid first, then registers a new one. The
								// thread then exits, so reconnecting needs a later start call.
								new GdidRegister(mSinaPushService, mPref.getDeviceSerial(), mPref.getChannelId()).request();
								return;
							}

						}
					}
				} catch (Exception e) {
					// Any exception ends the thread and is also written to the log manager as a
					// local error.
					LogUtil.error("PushTaskRunner ex: " + LogUtil.parseException(e));
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(), "startPush", e.getMessage());
				} finally {
					// This runs on every exit, including exceptions, so isRunning() turns false
					// again and a later startPush() can create a new thread. It changes nothing
					// when this thread has already been replaced by a newer one.
					resetThreadStatus();
				}
			}

			/**
			 * Passes the current attempt count to the push task manager before sleeping.
			 * mIsSleeping marks the wait, so interrupteSocketRunner interrupts only here. attempts
			 * grows in finally, so an interrupted wait still counts.
			 */
			private void sleepSometimeToConnect() {
				try {
					if (pushTaskManager != null) {
						pushTaskManager.startHttpPushIfSocketIsNotWork(attempts);
					}
					SocketPushTaskRunner.this.mIsSleeping = true;
					Thread.sleep(retryWaitTime());
				} catch (InterruptedException e) {
					LogUtil.debug("SocketPushTaskThread Wake up ");
				} finally {
					SocketPushTaskRunner.this.mIsSleeping = false;
					attempts++;
				}
			}
		}

	}

	/**
	 * 处理MPS_AUTH返回的结果?
	 * 
	 * @param packet
	 * 
	 * @return SWITCH_NORMAL=正常, GDID_INVALIDATE=gdid失效, SWITCH_APIERR=其他错误
	 */
	public int dealAuthResult(AuthPacket packet) {
		// On success it stores the aid, and queues an AidServiceMsg only when the aid is new. It
		// then saves the gateway and moves to the login state. On failure it logs the result and
		// returns to the connection state.
		int result = packet.getResult();
		if (result == AUTHRESULT_SUCCESS) {
			if (isAidNeedTransfer(packet.getAid())) {
				mPref.setAid(packet.getAid());
				AidServiceMsg aidServiceMsg = new AidServiceMsg(packet.getAid());
				aidServiceMsg.setAppId(mPref.getAppid());
				mSinaPushService.insertMessage(aidServiceMsg);
			}
			// need set NextStatus to LoginStatus
			this.mGateway = packet.getGatewayIp();
			this.mGatewayPort = packet.getGatewayPort();
			mCurrentState = mLoginState;
			return SWITCH_NORMAL;
		} else {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR), "deal AuthPacket", String.valueOf(result), packet.toString());
			mCurrentState = mConnectionState;
			// For example, result 17 returns GDID_INVALIDATE and result 5 returns SWITCH_APIERR.
			// If request() passes these on, the runner re-registers the gdid or stops.
			return (result == GDID_INVALIDATE) ? GDID_INVALIDATE : SWITCH_APIERR;
		}
	}

	private boolean isGdidNeedRegister(String newAid) {
		if (TextUtils.isEmpty(mPref.getGdid())) {
			LogUtil.debug("Gdid is empty, need Register");
			return true;
		} else if (!mPref.getAid().equals(newAid)) {
			LogUtil.debug("aid is update, need Register");
			return true;
		}
		return false;
	}

	/**
	 * True when the stored aid is empty or differs from the packet's. For example, stored "" gives
	 * true, and a stored aid equal to newAid gives false.
	 */
	private boolean isAidNeedTransfer(String newAid) {
		if (TextUtils.isEmpty(mPref.getAid())) {
			LogUtil.debug("Aid is empty, need Transfer");
			return true;
		} else if (!mPref.getAid().equals(newAid)) {
			LogUtil.debug("aid is update, need Transfer");
			return true;
		}
		return false;
	}

	/**
	 * Ignored outside the data state. The message is stored before sending, so it stays recorded
	 * even if the send throws; an IOException is only logged.
	 */
	public void sendClickFeedBack(ClickFeedBackMessage feedBackMsg) {
		try {
			if (mCurrentState.equals(this.mDataState)) {
				LogUtil.verbose("PushTask.DataState.sendClickFeedBack");
				if (!clickFeedBackMessageHashMaps.containsKey(feedBackMsg.getMsgid())) {
					clickFeedBackMessageHashMaps.put(feedBackMsg.getMsgid(), feedBackMsg);
				}
				mSocketMgr.sendMessageOnly(feedBackMsg.getBinMessage());
				LogUtil.debug("socket->send: " + feedBackMsg);
			}
		} catch (IOException e) {
			mLogMgr.writeIOExLog(e, "sendClickFeedBack");
		}
	}

	/**
	 * Order matters: the old timeout is cancelled and a new 10-second one armed before sending, so
	 * a heartbeat that gets no reply closes the connection. An IO error or a bad appid closes the
	 * socket and returns to the connection state.
	 */
	public void sendHeartBeat() {
		try {
			if (mCurrentState.equals(this.mDataState)) {
				LogUtil.verbose("PushTask.DataState.sendHeartBeat");
				// Integer.parseInt throws NumberFormatException for a non-numeric appid; that case
				// is handled below.
				mHeartBeatMessage = new HeartBeatMessage(mPref.getAid(), Integer.parseInt(mPref.getAppid()));
				cancleHBTimeOutTimer();
				mHeartBeatOutTimer = getHBTimeOutTimer();
				mSocketMgr.sendMessageOnly(mHeartBeatMessage.getBinMessage());
				LogUtil.debug("socket->send: " + mHeartBeatMessage);
				useHeatBeatLocalStrategy();
			}
		} catch (IOException e) {
			mLogMgr.writeIOExLog(e, "sendHeartbeat");
			mSocketMgr.shutDownConnection();
			mCurrentState = mConnectionState;
		} catch (NumberFormatException enf) {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(), "sendHeartBeat", enf.getMessage());
			mSocketMgr.shutDownConnection();
			mCurrentState = mConnectionState;
		}
	}

	/**
	 * The server interval is in seconds; for example, 240 becomes 240000 ms. The alarm is
	 * re-registered only when the value changes, first firing one interval from now.
	 */
	public void dealHeartBeat(HeartBeatPacket packet) {
		cancleHBTimeOutTimer();
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_HEARTBEAT), mPref.getAid(), mPref.getAppid(), String.valueOf(getHBMessageSize()), String.valueOf(packet.getSize()));
		long beatTime = packet.getHeartBeatTime() * 1000;
		if (heartBeatActiveInteval != beatTime) {
			LogUtil.debug("previous=" + heartBeatActiveInteval + ",server set HB inteval= " + beatTime);
			heartBeatActiveInteval = beatTime;
			// 调整心跳间隔时相应的调整alarm的心跳间隔
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			long startTime = SystemClock.elapsedRealtime() + heartBeatActiveInteval;
			mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, heartBeatActiveInteval, startTime);
		}
	}

	private void useHeatBeatLocalStrategy() {
	}

	/**
	 * Creates a new Timer on each call, holding the socket manager current at that moment. On
	 * failure it returns null, and that heartbeat has no timeout.
	 */
	private Timer getHBTimeOutTimer() {
		LogUtil.verbose("HeartBeat gettimeOutTimer");
		Timer timer = null;
		try {
			timer = new Timer();
			timer.schedule(new CancleHBTimerTask(mSocketMgr), 10 * 1000);
			return timer;
		} catch (Exception e) {
			LogUtil.error(e.getMessage());
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(), "getHBTimeOutTimer", e.getMessage());
			return null;
		}
	}

	/**
	 * Closes the socket manager captured when the task was scheduled, not whichever one is current
	 * when it runs.
	 */
	private class CancleHBTimerTask extends TimerTask {

		private SocketManager mgr;

		public CancleHBTimerTask(SocketManager socketManager) {
			mgr = socketManager;
		}

		public void run() {
			LogUtil.debug("HeartBeat No Response, shut down Connection");
			if (null != mgr) {
				mgr.shutDownConnection();
			}
		}
	}

	private int getHBMessageSize() {
		// 18 is used only until a heartbeat message has been built.
		int size = 18;
		if (mHeartBeatMessage != null) {
			size = mHeartBeatMessage.getSize();
		}
		return size;
	}

	/**
	 * Drops messages outside the data state and ignores null. On an IO error it only logs and
	 * leaves the state unchanged.
	 */
	public void sendUploadMessage(BinMessage binMessage) {
		// send upload packet
		if (!mCurrentState.equals(this.mDataState)) {
			LogUtil.warning("MPS not ready! cannot send messages!");
			return;
		}
		try {
			if (binMessage != null) {
				mSocketMgr.sendMessageOnly(binMessage);
				LogUtil.info("SocketPushTask.DataState.sendUploadMessage");
				mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_NET_TRAFFIC), "UploadMessage", String.valueOf(binMessage.getSize()), "0");
			}
		} catch (IOException e) {
			// process exception
			LogUtil.error("sendBusinessUploadMessage failed:" + e.getMessage());
		}
	}

	/**
	 * The field keeps the cancelled timer; calling Timer.cancel again has no further effect.
	 */
	public void cancleHBTimeOutTimer() {
		if (null != mHeartBeatOutTimer) {
			LogUtil.debug("HeartBeat cancel Timer");
			mHeartBeatOutTimer.cancel();
		}
	}

	public String getAuthServer() {
		return mAuthServer;
	}

	public void setAuthServer(String mAuthServer) {
		this.mAuthServer = mAuthServer;
	}

	public int getAuthPort() {
		return mAuthPort;
	}

	public void setAuthPort(int mAuthPort) {
		this.mAuthPort = mAuthPort;
	}

	public String getGateway() {
		return mGateway;
	}

	public void setGateway(String mGateway) {
		this.mGateway = mGateway;
	}

	public SocketManager getSocketMgr() {
		return mSocketMgr;
	}

	public void setSocketMgr(SocketManager mSocketMgr) {
		this.mSocketMgr = mSocketMgr;
	}

	public int getGatewayPort() {
		return mGatewayPort;
	}

	public void setGatewayPort(int mGatewayPort) {
		this.mGatewayPort = mGatewayPort;
	}

	public PushLogMgr getLogMgr() {
		return mLogMgr;
	}

	public HashMap<String, ClickFeedBackMessage> getClickFeedBackMessageHashMaps() {
		return clickFeedBackMessageHashMaps;
	}

	public IPushState getConnectionState() {
		return mConnectionState;
	}

	public IPushState getAuthState() {
		return mAuthState;
	}

	public IPushState getLoginState() {
		return mLoginState;
	}

	public IPushState getDataState() {
		return mDataState;
	}

	public PreferenceUtil getPrefUtil() {
		return mPref;
	}

	public SinaPushService getSinaPushService() {
		return mSinaPushService;
	}

	public long getLastSocketActiveTime() {
		return lastSocketActiveTime;
	}

	public void setLastSocketActiveTime(long mLastSocketActive) {
		this.lastSocketActiveTime = mLastSocketActive;
	}

	public long getHeartBeatActiveInteval() {
		return heartBeatActiveInteval;
	}

	public void setHeartBeatActiveInteval(long mHeartBeatActiveInteval) {
		this.heartBeatActiveInteval = mHeartBeatActiveInteval;
	}

	public PushTaskManager getPushTaskManager() {
		return pushTaskManager;
	}

	public void setPushTaskManager(PushTaskManager pushTaskManager) {
		this.pushTaskManager = pushTaskManager;
	}

	public long getDataStateAnchor() {
		return dataStateAnchor;
	}

	public void setDataStateAnchor(long dataStateAnchor) {
		this.dataStateAnchor = dataStateAnchor;
	}

}
