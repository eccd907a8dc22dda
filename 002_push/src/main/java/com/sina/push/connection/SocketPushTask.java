/*
 * Keeps one push socket alive through a state machine whose connection, login and data states are
 * each asked in turn, by a background runner thread, to do their step through request(). The
 * returned switch code decides whether the loop goes on, backs off with a growing random wait,
 * stops, or clears the device id and registers again. The states call back into this object
 * through setState, setSocketMgr, dealAuthResult and dealHeartBeat; a successful auth moves to the
 * login state. In the data state, heartbeats, feedback and uploads go out through the shared
 * SocketManager. Each heartbeat arms a 10 s timeout that closes the socket if no reply comes, and
 * a reply carries the server's interval, which reschedules the heartbeat alarm. During long
 * backoffs a separate probe thread tests the gateway with a plain socket and wakes the runner when
 * it gets through.
 */
package com.sina.push.connection;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.push.connection.state.ConnectionState;
import com.sina.push.connection.state.DataState;
import com.sina.push.connection.state.IPushState;
import com.sina.push.connection.state.LoginState;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.net.http.GdidRegister;
import com.sina.push.net.http.NetworkState;
import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.AidServiceMsg;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
import com.sina.push.utils.SinaPushUtil;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields are read and written from the runner thread, the probe thread, the heartbeat timeout
 * timer and outside callers; only the runner's two flags are volatile.
 */
public class SocketPushTask
{
	/**
	 * Switch codes returned by the states' request(). In the runner loop, 0 and 1 loop again, 48
	 * backs off and retries, 33, 49 and 64 end the thread, 17 starts device id registration and
	 * ends the thread, and 80 is logged and loops. 32 has no branch of its own, so the loop simply
	 * calls request() again.
	 */
	public static final int SWITCH_NORMAL = 0; // 正常连接
	public static final int SWITCH_BREAK = 1; // 处于连接中 Sleep中状态被中断 需要切换到下一个状态
	public static final int SWITCH_WAIT = 32; // 这种情况无需切换，当前在主动休眠（onScreen后等待）状态，无需retry
	public static final int SWITCH_APIERR = 33; // 这种情况需停止服务，重写启动
	public static final int SWITCH_PARSE_ERROR = 80; // 协议数据解析时发生在错误
	public static final int SWITCH_NETWORK = 48; // 系统网络状态挂起
	public static final int SWITCH_LOCALERR = 49; // 本地异常挂起，这种情况也不该再重试了
	public static final int SWITCH_DISCONNECT = 64; // 断开连接，需要用恢复
	/**
	 * Also a possible auth result code from the server; dealAuthResult passes it through
	 * unchanged, so the runner's registration branch handles both sources.
	 */
	public static final int GDID_INVALIDATE = 17;
	
	private static final int AUTHRESULT_SUCCESS = 0;

	/**
	 * Values returned by getSocketConnectionState.
	 */
	public static final int SOCKET_STATUS_UNAVAILABLE = 0; // 断连状态
	public static final int SOCKET_STATUS_AVAILABLE = 1; // 连接成功
	public static final int SOCKET_STATUS_UNKNOWN = 2; // 未知状态


	/**
	 * Null until setSocketMgr is called. interrupt checks for null; the send methods do not, and
	 * they send only while the current state is the data state.
	 */
	private SocketManager mSocketMgr = null;
	private SinaPushService mSinaPushService;
	private PushTaskManager pushTaskManager;

	/**
	 * The three states are built once in init and reused; mCurrentState always points at one of
	 * them, and the send methods compare it with mDataState to decide whether they may write.
	 */
	IPushState mConnectionState;
	IPushState mLoginState;
	IPushState mDataState;
	IPushState mCurrentState;
	private SocketPushTaskRunner mPushTaskRunner;
	/**
	 * Static, so the static isProxy and setProxy can reach it; it stays null until the first
	 * instance runs init.
	 */
	private static PreferenceUtil mPref;
	private Timer mHeartBeatOutTimer;
	private PushLogMgr mLogMgr;
	private PushAlarmManager mAlarmManager;

	private HeartBeatMessage mHeartBeatMessage;

	// socket 数据活动心跳锚点时间
	private long lastSocketActiveTime = SystemClock.elapsedRealtime();
	private long dataStateAnchor;

	/** 本地心跳链路检测频率 */
	public static final long LOCAL_HEARTBEAT_INTERVAL = 270 * 1000;// 单位ms 检测长连接即心跳检测频率

	/**
	 * Heartbeat interval in milliseconds. It starts at 270000 (4.5 minutes) and is replaced by the
	 * server's value in dealHeartBeat; updateHeartBeatAlarm adds it to the last activity time.
	 */
	private long heartBeatActiveInteval = LOCAL_HEARTBEAT_INTERVAL;

	/** 发送ClickFeedBack集合 */
	private HashMap<String, ClickFeedBackMessage> clickFeedBackMessageHashMaps = new HashMap<String, ClickFeedBackMessage>();

	/**
	 * Gateway host and port from the last successful auth packet. The probe thread connects to
	 * them, and the traffic log URLs include the host.
	 */
	private String mGateway;
	private int mGatewayPort;

	/**
	 * Set by restartSocketPush and consumed once by callbackToApp, which then reports "SwitchUser"
	 * instead of "openChannel" and clears the flag.
	 */
	private boolean isSwitchUser = false;

	public SocketPushTask(PushTaskManager pushTaskManager)
	{
		this.mSinaPushService = pushTaskManager.getSinaPushService();
		this.pushTaskManager = pushTaskManager;
		init();
	}

	/**
	 * The service must already hold its preferences, log manager and alarm manager, because they
	 * are copied here once and not fetched again.
	 */
	private void init()
	{
		mPref = mSinaPushService.getPreferenceUtil();
		mLogMgr = mSinaPushService.getPushLogMgr();
		mAlarmManager = mSinaPushService.getPushAlarmManager();
		mConnectionState = new ConnectionState(this);
		mLoginState = new LoginState(this);
		mDataState = new DataState(this);
		
		// The first request() opens the socket.
		mCurrentState = mConnectionState;

		mPushTaskRunner = new SocketPushTaskRunner(this);
	}

	/**
	 * Delegates to the current state. The state may itself move mCurrentState on, directly or
	 * through dealAuthResult, so the next call can reach a different state.
	 */
	public int request()
	{
		return this.mCurrentState.request();
	}

	public void setState(IPushState strategyState)
	{
		this.mCurrentState = strategyState;
	}

	/**
	 * Closes the socket, sends the machine back to the connection state so the next request()
	 * reconnects, and cancels the heartbeat alarm, since there is no link to beat on.
	 */
	public void interrupt()
	{
		if (mSocketMgr != null)
			mSocketMgr.shutDownConnection();
		mCurrentState = mConnectionState;
		if (mSinaPushService.getPushAlarmManager() != null)
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
	}

	/**
	 * Clearing attempts first makes the next backoff use the shortest wait. A thread is started
	 * only when none is running.
	 */
	public void startSocketPush()
	{
		if (mPushTaskRunner != null)
		{
			mPushTaskRunner.resetAttemps();
			if (!mPushTaskRunner.isRunning())
			{
				LogUtil.info("PushTaskRunner isnot running: start");
				mPushTaskRunner.startPush();
			}
		}
	}

	public void stopSocketPush()
	{
		if (mPushTaskRunner != null && mPushTaskRunner.isRunning())
		{
			mPushTaskRunner.stopPush();
		}
	}

	/**
	 * Marks the restart as a user switch so the next data-state notice tells the app "SwitchUser".
	 * When a thread is running, restartPush interrupts it while mIsRunning stays true, so the same
	 * loop reconnects from the connection state.
	 */
	public void restartSocketPush()
	{
		if (mPushTaskRunner != null)
		{
			LogUtil.debug("restartSocketPush setSwitchUser tm");
			setSwitchUser(true);
			if (mPushTaskRunner.isRunning())
			{
				LogUtil.debug("restartSocketPush. status: running. action: restart");
				mPushTaskRunner.restartPush();
			}
			else
			{
				LogUtil.debug("restartSocketPush. status: not running. action: start");
				mPushTaskRunner.startPush();
			}
		}
	}

	/**
	 * isReset restarts the backoff count. If the runner is sleeping in a backoff it is woken to
	 * retry at once. isNotify sends the channel notice to the app only when the current state is
	 * the data state. If no runner is running, one is started.
	 */
	public void checkSocketPush(boolean isReset, boolean isNotify)
	{
		if (mPushTaskRunner != null)
		{
			if (isReset)
				mPushTaskRunner.resetAttemps();
			if (mPushTaskRunner.isRunning())
			{
				if (mPushTaskRunner != null && mPushTaskRunner.isSleeping())
				{
					LogUtil.info("Check PushTaskRunner. status: running. action: interrupt");
					if (isNotify && mCurrentState != null)
					{
						LogUtil.info("Check PushTaskRunner. status: running. state" + mCurrentState);
						if (mCurrentState.equals(mDataState))
						{
							callbackToApp();
							LogUtil.info("Check PushTaskRunner. status: running. action: interrupt in datastate");
						}
						else
						{
							LogUtil.info("Check PushTaskRunner. status: running. action: interrupt in non-datastate");
						}
					}
					// The interrupt ends Thread.sleep in sleepSometimeToConnect early; that
					// method's finally still adds one to attempts.
					mPushTaskRunner.interruptRunner();
				}
				else
				{
					if (isNotify)
					{
						if (mCurrentState.equals(mDataState))
						{
							callbackToApp();
							LogUtil.info("Check PushTaskRunner. status: running. action: nothing in datastate");
						}
						else
						{
							LogUtil.info("Check PushTaskRunner. status: running. action: nothing in non-datastate");
						}
					}
				}
			}
			else
			{
				LogUtil.info("Check PushTaskRunner. status: not running. action: start");
				mPushTaskRunner.startPush();
			}
		}
	}

	/**
	 * 通知APP通道已打开或用户已切换
	 */
	private void callbackToApp()
	{
		// Result code 1 is sent with the action chosen from isSwitchUser. The broadcast action
		// ends with the app id, so only that app's receiver matches it.
		ActionResult actResult = new ActionResult();
		if (isSwitchUser())
		{
			actResult.setAction("SwitchUser");
			setSwitchUser(false);
		}
		else
		{
			actResult.setAction("openChannel");
		}
		actResult.setResultCode(1);

		Intent intent = new Intent();
		intent.putExtra("action", 10008);
		intent.putExtra("KEY_MSG_ACTION_SWITCH_CHANNEL", actResult);
		intent.setAction("com.sina.push.msg.broadcast." + mPref.getAppid());
		getSinaPushService().sendBroadcast(intent);
	}

	/**
	 * Restarts only when the setting actually changes. setProxy stores the new value before the
	 * restart, so the new connection reads it.
	 */
	public void restartSocketPushByProxy(boolean proxy)
	{
		LogUtil.info("SocketPushTask restartSocketPushByProxy old:" + isProxy());
		LogUtil.info("SocketPushTask restartSocketPushByProxy new:" + proxy);

		if (isProxy() != proxy)
		{
			setProxy(proxy);
			restartSocketPush();
		}
	}

	public boolean isSocketPushTaskRunnerRunning()
	{
		if (mPushTaskRunner != null)
			return mPushTaskRunner.isRunning();
		return false;
	}

	/**
	 * 返回socket连接状态
	 * 
	 * @return
	 */
	public int getSocketConnectionState()
	{
		// Example: a running runner with attempts 0 in the data state gives AVAILABLE; with
		// attempts 0 in the connection or login state it gives UNKNOWN; with attempts 3 it gives
		// UNAVAILABLE in any state.
		if (mPushTaskRunner == null || !mPushTaskRunner.isRunning())
		{
			return SOCKET_STATUS_UNAVAILABLE;
		}
		else
		{
			if (mPushTaskRunner.getRetryAttempts() == 0)
			{
				if (mCurrentState instanceof DataState)
				{
					return SOCKET_STATUS_AVAILABLE;
				}
				else
				{
					return SOCKET_STATUS_UNKNOWN;
				}
			}
			else
			{
				return SOCKET_STATUS_UNAVAILABLE;
			}
		}
	}

	/********************************************** Class SocketPushTaskRunner ******************************************************/
	private class SocketPushTaskRunner
	{
		/**
		 * Volatile because other threads read these flags, through checkSocketPush and
		 * isSocketPushTaskRunnerRunning, while the runner writes them.
		 */
		private volatile boolean mIsRunning = false;
		private volatile boolean mIsSleeping = false;
		/**
		 * The current loop thread. A thread whose runner no longer equals itself leaves its loop
		 * and skips the status reset.
		 */
		private Thread runner = null;
		/**
		 * Backoff counter that selects the wait in retryWaitTime. It is written by the runner and
		 * reset by callers, with no synchronization.
		 */
		private long attempts;
		private SocketPushTask mSocketPushTask;

		public SocketPushTaskRunner(SocketPushTask socketPushTask)
		{
			mSocketPushTask = socketPushTask;
		}

		/**
		 * The flag and the state are set before start so the new thread's first request() goes to
		 * the connection state. Replacing runner makes any older thread still in its loop exit.
		 */
		public void startPush()
		{
			mIsRunning = true;
			mSocketPushTask.setState(mConnectionState);
			runner = new SocketPushTaskThread("SocketPushTask-Runner");
			runner.start();
		}

		/**
		 * The flag is cleared before the interrupt so that a woken loop sees it and exits. The
		 * task's interrupt also closes the socket, which ends a blocked read.
		 */
		public void stopPush()
		{
			mIsRunning = false;
			if (runner != null)
			{
				runner.interrupt();
				if (mSocketPushTask != null)
					mSocketPushTask.interrupt();
			}
		}

		/**
		 * Unlike stopPush, mIsRunning stays true, so the interrupted thread keeps looping and
		 * reconnects from the reset connection state.
		 */
		public void restartPush()
		{
			if (runner != null)
			{
				runner.interrupt();
				if (mSocketPushTask != null)
					mSocketPushTask.interrupt();
			}
			else
			{
				startPush();
			}
		}

		public void interruptRunner()
		{
			if (runner != null)
				runner.interrupt();
		}

		boolean isRunning()
		{
			return mIsRunning;
		}

		boolean isSleeping()
		{
			return mIsSleeping;
		}
		
		private long getRetryAttempts() {
			return attempts;
		}

		public void resetAttemps()
		{
			attempts = 0;
		}

		/**
		 * Puts the runner back to its idle state, so isRunning is false and the next start creates
		 * a new thread.
		 */
		private void resetThreadStatus()
		{
			mIsRunning = false;
			mIsSleeping = false;
			runner = null;
			attempts = 0;
		}

		/**
		 * 重试等待时间随重试次数递增：0-5s，10-20s，2-2.5分钟，10-11分钟
		 */
		private long retryWaitTime()
		{
			// Worked ranges: attempts 0 gives 0 to 4999 ms; 1 or 2 gives 10000 to 19999; 3 to 6
			// gives 120000 to 149999; 7 and more gives 600000 to 659999. For example, attempts 5
			// waits 120 s plus up to 29999 ms.
			long waitTime = 0;
			if (attempts == 0)
			{
				waitTime = new Random().nextInt(5000);
			}
			else if (attempts <= 2)
			{
				waitTime = 10000 + new Random().nextInt(10000);
			}
			else if (attempts <= 6)
			{
				waitTime = 60 * 2 * 1000 + new Random().nextInt(1000 * 30);
			}
			else
			{
				waitTime = 60 * 10 * 1000 + new Random().nextInt(1000 * 60);
			}
			LogUtil.debug("socket will retry after " + waitTime + "ms");
			return waitTime;
		}

		private class SocketPushTaskThread extends Thread
		{
			private String name;

			public SocketPushTaskThread(String name)
			{
				super();
				this.name = name;
			}

			@Override
			public void run()
			{
				// Keeps the last code returned by request(); each branch below acts on it before
				// the loop calls request() again.
				int result = 0;
				try
				{
					// A thread that stop and start have replaced leaves at once.
					while (mIsRunning && runner == this)
					{
						LogUtil.debug("SocketPushTaskThread mIsRunning" + mIsRunning);
						if (mSocketPushTask != null)
						{
							result = mSocketPushTask.request();
							// 0：正常切换到下一个状态
							// 1.由线程中断抛出的异常而切换
							// 17.GDID失效而切换
							// 32.休眠中状态，什么也不干，靠外界来驱动,如：浏览器触发，心跳..
							// 33.APIException主动挂起,如：网络系统状态
							// 48.系统网络状态挂起
							// 49.本地异常挂起，这种情况也不该再重试了
							// 64.断开连接，用恢复
							if (result == SWITCH_NORMAL)
							{
								if (mCurrentState != null)
								{
									LogUtil.info("SocketPushTaskThread status: running. state" + mCurrentState);
									if (mCurrentState.equals(mDataState))
									{
										LogUtil.info("SocketPushTaskThread status: running. state is Datastate set attempts=0");
										// A normal step that ends in the data state means the link
										// is up, so the next failure backs off from the shortest
										// wait again.
										attempts = 0;
									}
								}
							}
							else if (result == SWITCH_NETWORK)
							{
								LogUtil.debug("attempts ===" + attempts);
								// Backoff continues only while the stored network status is known
								// and fewer than 10 waits have been made. After the tenth sleep
								// attempts is 10 and the thread returns; finally then resets the
								// status so a later start begins fresh.
								if (PreferenceUtil.getInstance(getSinaPushService()).getNetStatus() != NetworkState.NetStatus.UNKNOW && attempts < 10)// 添加判断只重等10次
								{
									sleepSometimeToConnect();
								}
								else
								{
									LogUtil.info("无网络或者attempts>=10次" + " attempts=" + attempts);
									return;
								}
							}
							else if (result == SWITCH_APIERR || result == SWITCH_LOCALERR || result == SWITCH_DISCONNECT)
							{
								LogUtil.warning("PushTaskRunner.stop result:" + result);
								return;
							}
							else if (result == SWITCH_BREAK)
							{
								// No wait: the loop calls request() on whatever state is now
								// current.
								LogUtil.info("因线程中断切换状态");
								debugState();
							}
							else if (result == GDID_INVALIDATE)
							{
								// The old aid and gdid are read before the gdid is cleared, so the
								// registration request receives the previous values.
								String oaid = mPref.getAid();
								String ogdid = mPref.getGdid();
								LogUtil.debug("oaid = " + oaid + "," + "ogdid = " + ogdid);
								mPref.setGdid("");
								new GdidRegister(mSinaPushService,
										mPref.getDeviceSerial(), mPref.getChannelId(), oaid, ogdid)
										.request();
								return;
							}
							else if (result == SWITCH_PARSE_ERROR)
							{
								LogUtil.info("数据解析错误状态");
							}
						}
					}
				}
				catch (Exception e)
				{
					LogUtil.error("PushTaskRunner ex: " + LogUtil.parseException(e));
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(),
							"startPush", e.getMessage());
				}
				finally
				{
					LogUtil.debug("resetThreadStatus");
					// Clears the running flag, the thread reference and the retry count, so a
					// later startSocketPush or checkSocketPush can start a new thread. A replaced
					// thread leaves them to the thread that replaced it.
					if (runner == this)
						resetThreadStatus();
				}
			}

			/**
			 * The sleeping flag lets checkSocketPush wake this wait early. Interrupted or not, the
			 * wait counts as one attempt.
			 */
			private void sleepSometimeToConnect()
			{
				try
				{
					debugState();
					mIsSleeping = true;
					// From the fourth attempt each wait is two minutes or more, so the probe
					// thread is started to test the gateway meanwhile and wake the runner early if
					// it answers.
					if (attempts >= 4)
					{
						startHBThread();
					}
					Thread.sleep(retryWaitTime());
				}
				catch (InterruptedException e)
				{
					LogUtil.info("SocketPushTaskThread Wake up ");
				}
				finally
				{
					mIsSleeping = false;
					++attempts;
					LogUtil.info("sleepSometimeToConnect attempts=" + attempts);
				}
			}

			private void debugState()
			{
				if (null != pushTaskManager)
				{
					pushTaskManager.logSocketState(attempts);
				}
			}
		}

	}

	/**
	 * Gates startHBThread; while false, no probe thread is started.
	 */
	private boolean hBFlag = true;

	public void sethBFlag(boolean hBFlag)
	{
		this.hBFlag = hBFlag;
	}

	/**
	 * Holds at most one probe thread; it is set back to null when the probe loop ends, so a later
	 * backoff can start another.
	 */
	private HBThread mHbThread;

	private void startHBThread()
	{
		if (hBFlag)
		{
			if (mHbThread == null)
			{
				LogUtil.info("心跳线程为空 启动一个新线程");
				mHbThread = new HBThread();
				mHbThread.start();
			}
			else
			{
				LogUtil.info("心跳线程不为空 不需要启动一个新线程");
			}
		}
	}

	private class HBThread extends Thread
	{
		/**
		 * Pause after each failed connect or send. At 30 s per failure, the 72 failures allowed
		 * give roughly 36 minutes of probing before the thread gives up.
		 */
		private long sleepTime = 30000;
		private Socket mSocket;

		@Override
		public void run()
		{
			try
			{
				int errorCount = 0;
				// Each pass opens a socket if none is held, sends one probe, and closes the socket
				// in finally. A failure sleeps and continues with a fresh socket; a success falls
				// through to the break after the try block.
				while (true)
				{
					LogUtil.debug("HBThread 死循环");
					if (mSocket == null)
					{
						try
						{
							// Connects to the gateway from the last successful auth, with
							// keepalive and a 20 s read timeout.
							mSocket = new Socket(getGateway(), getGatewayPort());
							mSocket.setKeepAlive(true);
							mSocket.setSoTimeout(20000);
						}
						catch (UnknownHostException e1)
						{
							LogUtil.error("create socket failed");
							break;
						}
						catch (IOException e2)
						{
							LogUtil.info("establish socket failed");
							// 异常控制
							if (++errorCount >= 72)
							{
								errorCount = 0;
								LogUtil.info("bad network and break");
								break;
							}
							sendBroadCast(-2);
							sleep();
							continue;
						}
					}
					try
					{
						// Socket.sendUrgentData writes one byte of TCP urgent data. If the write
						// does not throw, the count is cleared, 0 is broadcast and the runner is
						// woken to reconnect at once.
						mSocket.sendUrgentData(0xFF);
						errorCount = 0;
						LogUtil.info("send HB sussess");
						sendBroadCast(0);
						mPushTaskRunner.interruptRunner();
					}
					catch (IOException e)
					{
						// A send failure stops probing only after the count passes 72; otherwise
						// -1 is broadcast and the loop waits.
						if (++errorCount > 72)
						{
							errorCount = 0;
							LogUtil.info("not retry send HB");
							break;
						}
						LogUtil.info("bad network---->send HB failed");
						sendBroadCast(-1);
						sleep();
						continue;
					}
					finally
					{
						// Runs on success and on the continue path alike, so each pass starts with
						// a new socket.
						if (mSocket != null)
						{
							try
							{
								mSocket.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							mSocket = null;
						}
					}
					break;
				}
				mHbThread = null;
			}
			catch (Exception e)
			{
				LogUtil.info("HB Thread error", e);
			}
		}

		/**
		 * An interrupt ends the pause early; it is logged and the loop goes on.
		 */
		private void sleep()
		{
			try
			{
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				LogUtil.error("HBThread", e);
			}
		}
	}

	/**
	 * A fixed action, unlike the app broadcasts, which add the app id to their action.
	 */
	public static final String BROADCAST_ACTION = "com.sina.push.hb";

	/**
	 * result is 0 for a sent probe, -1 for a failed send and -2 for a failed connect. Receivers
	 * must use the extra key "sussess" exactly as spelled.
	 */
	protected void sendBroadCast(int result)
	{

		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("sussess", result);
		getSinaPushService().sendBroadcast(intent);
	}

	public int dealAuthResult(AuthPacket authPkt)
	{
		// On success the aid is handled in one of two ways, the gateway is stored, the state moves
		// to login and 0 is returned. On failure the code is logged as an API error, the state
		// goes back to connection, and 17 is returned if the server sent it, otherwise 33, which
		// ends the runner.
		int ret = authPkt.getResult();
		if (ret == AUTHRESULT_SUCCESS)
		{
			String aid = authPkt.getAid();
			if (SinaPushUtil.isSAEVersion(getSinaPushService()))
			{
				// The aid is stored and sent to the app only when it is new or changed.
				if (isAidNeedTransfer(aid))
				{
					mPref.setAid(aid);
					AidServiceMsg aidServiceMsg = new AidServiceMsg(aid);
					aidServiceMsg.setAppId(mPref.getAppid());
					LogUtil.info("ServiceReceiver GET_AID: " + mPref.getAid());
					Intent intent = new Intent();
					intent.putExtra("action", 10006);
					intent.putExtra("KEY_MSG_SAE_DATA", mPref.getAid());
					intent.setAction("com.sina.push.msg.broadcast." + mPref.getAppid());
					getSinaPushService().sendBroadcast(intent);
				}
			}
			else
			{
				String oaid = mPref.getAid();
				String ogdid = mPref.getGdid();
				LogUtil.debug("oaid = " + oaid + "," + "ogdid = " + ogdid);
				
				// The check runs before setAid, so it compares the new aid with the one stored
				// earlier. oaid and ogdid also hold the values from before this update.
				if (isGdidNeedRegister(aid))
				{
					mPref.setAid(aid);
					LogUtil.debug("gdid has changed~" + mPref.getGdid());
					new GdidRegister(mSinaPushService, aid, mPref.getChannelId(), oaid, ogdid).request();
				}
				else
				{
					// GDID未变化时直接通知APP
					GdidServiceMsg gdidMsg = new GdidServiceMsg();
					gdidMsg.setAppId(mPref.getAppid());
					gdidMsg.setGdid(mPref.getGdid());
					Intent intent = new Intent("com.sina.push.msg.broadcast." + mPref.getAppid());
					intent.putExtra("action", 10003);
					intent.putExtra("KEY_MSG_GDID", gdidMsg.getParams());
					getSinaPushService().sendBroadcast(intent);
					LogUtil.debug("gdid has not changed~" + mPref.getGdid());
				}
			}
			// The gateway is kept for the probe thread and for the heartbeat and upload URLs. The
			// state moves on to LoginState.
			setGateway(authPkt.getGatewayIp());
			setGatewayPort(authPkt.getGatewayPort());
			mCurrentState = mLoginState;
			return SWITCH_NORMAL;
		}
		else
		{
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR), "deal AuthPacket", String.valueOf(ret),
					authPkt.toString());
			mCurrentState = mConnectionState;
			return ret == GDID_INVALIDATE ? GDID_INVALIDATE : SWITCH_APIERR;
		}
	}

	/**
	 * Returns true when no aid is stored yet or the stored aid differs from the new one. When they
	 * are equal, the same value is written back and false is returned.
	 */
	private boolean isAidNeedTransfer(String aid)
	{
		if (TextUtils.isEmpty(mPref.getAid()))
		{
			LogUtil.debug("Aid is empty, need Transfer");
			return true;
		}
		else
		{
			if (!mPref.getAid().equals(aid))
			{
				LogUtil.debug("aid is update, need Transfer");
				return true;
			}
			else
			{
				mPref.setAid(aid);
				return false;
			}
		}
	}

	/**
	 * 根据响应重设的aid来判断是否重新注册设备：GDID本地为空或AID发生变化时需要重新注册设备
	 * 
	 * @param aid
	 * @return
	 */
	private boolean isGdidNeedRegister(String aid)
	{
		// Example: with a gdid stored, stored aid A and new aid B, the aids differ and true is
		// returned; with a new aid of A, A is written back and false is returned.
		if (TextUtils.isEmpty(mPref.getGdid()))
		{
			LogUtil.debug("Gdid is empty, need Register");
			return true;
		}
		else
		{
			if (!mPref.getAid().equals(aid))
			{
				LogUtil.debug("aid is update, need Register");
				return true;
			}
			else
			{
				mPref.setAid(aid);
				return false;
			}
		}
	}

	public void sendClickFeedBack(ClickFeedBackMessage binMessage)
	{
		try
		{
			// Outside the data state the feedback is dropped with no log and no retry.
			if (mCurrentState.equals(mDataState))
			{
				LogUtil.verbose("PushTask.DataState.sendClickFeedBack");
				// Keeps the first message seen for each msgid; a repeat with the same id is still
				// sent but does not replace the stored entry.
				if (!clickFeedBackMessageHashMaps.containsKey(binMessage.getMsgid()))
				{
					clickFeedBackMessageHashMaps.put(binMessage.getMsgid(), binMessage);
				}
				mSocketMgr.sendMessageOnly(binMessage.getBinMessage());
				LogUtil.debug("socket->send: " + binMessage);
			}
		}
		catch (IOException e)
		{
			// Only logged; unlike a heartbeat failure, the connection and the state are left as
			// they are.
			mLogMgr.writeIOExLog(e, "sendClickFeedBack");
		}
	}

	public void sendHeartBeat()
	{
		try
		{
			if (mCurrentState.equals(mDataState))
			{

				LogUtil.info("PushTask.DataState.sendHeartBeat");
				// The app id is parsed as an int; a non-numeric id throws NumberFormatException,
				// handled below like a send failure.
				mHeartBeatMessage = new HeartBeatMessage(mPref.getAid(), Integer.parseInt(mPref.getAppid()));
				// A new timeout timer is made for each heartbeat; the previous one, fired or not,
				// is cancelled first so that its thread ends.
				cancleHBTimeOutTimer();
				mHeartBeatOutTimer = getHBTimeOutTimer();
				mSocketMgr.sendMessageOnly(mHeartBeatMessage.getBinMessage());
				LogUtil.info("socket->send: " + mHeartBeatMessage + " size=" + mHeartBeatMessage.getSize());
				String url = "weibo://" + getGateway() + "/" + mHeartBeatMessage.getSize();
				LogUtil.info("记录发送心跳包数据-->" + url);
				mLogMgr.recordNetUrL(url);
				useHeatBeatLocalStrategy();
			}
		}
		catch (IOException e)
		{
			LogUtil.error("PushTask.DataState.sendHeartBeat IOException", e);
			mLogMgr.writeIOExLog(e, "sendHeartbeat");
			// Closing the socket and returning to the connection state makes the runner's next
			// request() reconnect.
			mSocketMgr.shutDownConnection();
			mCurrentState = mConnectionState;
		}
		catch (NumberFormatException e)
		{
			LogUtil.info("PushTask.DataState.sendHeartBeat NumberFormatException");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(),
					"sendHeartBeat", e.getMessage());
			mSocketMgr.shutDownConnection();
			mCurrentState = mConnectionState;
		}
	}

	public void dealHeartBeat(HeartBeatPacket heartBeatPkt)
	{
		// A reply arrived, so the pending 10 s timeout must not close the socket.
		cancleHBTimeOutTimer();
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_HEARTBEAT),
				mPref.getAid(),
				mPref.getAppid(),
				String.valueOf(getHBMessageSize()),
				String.valueOf(heartBeatPkt.getSize()));
		// 更新服务器设定的心跳时间间隔
		long activeInteval = heartBeatPkt.getHeartBeatTime() * 1000;// 转换成本地心跳时间间隔毫秒
		// Example: the server sends 300, which gives 300000 ms. That differs from the default
		// 270000, so the alarm is re-registered to fire 300 s from now. An equal value leaves the
		// alarm untouched.
		if (heartBeatActiveInteval != activeInteval)
		{
			LogUtil.info("previous=" + heartBeatActiveInteval + ",server set HB inteval= " + activeInteval);
			heartBeatActiveInteval = activeInteval;
			// 取消已经设置的AlarmManager
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			// 以new 的心跳时间间隔重录AlarmManager
			long triggerAtTime = SystemClock.elapsedRealtime() + heartBeatActiveInteval;
			mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, heartBeatActiveInteval,
					triggerAtTime);
		}
	}

	private void useHeatBeatLocalStrategy()
	{
	}

	/**
	 * 获取心跳请求等待超时的定时器，超时后执行 shutDownConnection
	 * 
	 * @return Timer
	 */
	private Timer getHBTimeOutTimer()
	{
		// Each Timer runs its own thread. The single task fires 10 s after scheduling unless
		// cancelled first. On failure null is returned, which cancleHBTimeOutTimer accepts.
		LogUtil.verbose("HeartBeat gettimeOutTimer");
		try
		{
			Timer mHbTimer = new Timer();
			// The task keeps the manager held at scheduling time, so it closes that connection
			// even if mSocketMgr is replaced later.
			mHbTimer.schedule(new CancleHBTimerTask(mSocketMgr), 10000);
			return mHbTimer;
		}
		catch (Exception e)
		{
			LogUtil.error(e.getMessage());
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(),
					"getHBTimeOutTimer", e.getMessage());
		}
		return null;
	}

	/**
	 * 服务器心跳包没有及时返回时 关闭socket的线程
	 */
	private class CancleHBTimerTask extends TimerTask
	{
		/**
		 * May be null, in which case the timeout does nothing.
		 */
		private SocketManager mgr;

		public CancleHBTimerTask(SocketManager mgr)
		{
			this.mgr = mgr;
		}

		@Override
		public void run()
		{
			LogUtil.info("HeartBeat No Response, shut down Connection");
			if (mgr != null)
				mgr.shutDownConnection();
		}
	}

	private int getHBMessageSize()
	{
		// Before any heartbeat has been built, the log gets a fixed 18.
		if (mHeartBeatMessage != null)
			return mHeartBeatMessage.getSize();
		return 18;
	}

	/**
	 * 通过Socket发送BinMessage数据(主要用于wesync)
	 * 
	 * @param binMsg
	 */
	public void sendUploadMessage(BinMessage binMsg)
	{
		// Refuses to send outside the data state, with only a warning.
		if (!mCurrentState.equals(mDataState))
		{
			LogUtil.warning("MPS not ready! cannot send messages!");
			return;
		}

		try
		{
			// A null message sends nothing but still reaches the activity update at the end.
			if (binMsg != null)
			{
				mSocketMgr.sendMessageOnly(binMsg);
				LogUtil.info("SocketPushTask.DataState.sendUploadMessage");
				mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_NET_TRAFFIC), "UploadMessage",
						String.valueOf(binMsg.getSize()), "0");
				String url = "weibo://" + getGateway() + "/" + binMsg.getSize();
				LogUtil.info("uploadWesync-->" + url);
				mLogMgr.recordNetUrL(url);
			}
		}
		catch (IOException e)
		{
			LogUtil.error("sendBusinessUploadMessage failed:" + e.getMessage());
			Intent intent = new Intent();
			intent.putExtra("action", 10007);
			intent.putExtra("KEY_MSG_WESYNC_ERROR", e);
			intent.setAction("com.sina.push.msg.broadcast." + mPref.getAppid());
			mSinaPushService.sendBroadcast(intent);
			return;
		}
		// A successful upload counts as socket activity, which pushes the heartbeat alarm one
		// interval past now.
		setLastSocketActiveTime(SystemClock.elapsedRealtime());
	}

	/**
	 * 通过Socket发送BinMessage数据(主要用于business)
	 * 
	 * @param binMsg
	 */
	public void sendUploadBusinessMessage(BinMessage binMsg)
	{
		// Same checks and logging as sendUploadMessage, but under a different error action. This
		// path does not update the last activity time, so the heartbeat alarm is not moved.
		if (!mCurrentState.equals(mDataState))
		{
			LogUtil.warning("MPS not ready! cannot send messages!");
			return;
		}

		try
		{
			if (binMsg != null)
			{
				mSocketMgr.sendMessageOnly(binMsg);
				LogUtil.info("SocketPushTask.DataState.sendUploadBusinessMessage");
				mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_NET_TRAFFIC), "BusinessMessage",
						String.valueOf(binMsg.getSize()), "0");
				String url = "weibo://" + getGateway() + "/" + binMsg.getSize();
				LogUtil.info("uploadBusinessData-->" + url);
				mLogMgr.recordNetUrL(url);
			}
		}
		catch (IOException e)
		{
			LogUtil.error("sendBusinessUploadMessage failed:" + e.getMessage());
			Intent intent = new Intent();
			intent.putExtra("action", 10010);
			intent.putExtra("KEY_MSG_UPLOAD_BUSINESS_ERROR", e);
			intent.setAction("com.sina.push.msg.broadcast." + mPref.getAppid());
			mSinaPushService.sendBroadcast(intent);
		}
	}

	public void cancleHBTimeOutTimer()
	{
		// The field is not cleared. Cancelling an already fired or cancelled Timer has no further
		// effect, so repeated calls do no harm.
		if (mHeartBeatOutTimer != null)
		{
			LogUtil.info("HeartBeat cancel Timer");
			mHeartBeatOutTimer.cancel();
		}
	}

	/*********************************** Get/Set ********************************************************************************/
	public String getGateway()
	{
		return mGateway;
	}

	public void setGateway(String gateway)
	{
		this.mGateway = gateway;
	}

	public SocketManager getSocketMgr()
	{
		return mSocketMgr;
	}

	public void setSocketMgr(SocketManager socketMgr)
	{
		this.mSocketMgr = socketMgr;
	}

	public int getGatewayPort()
	{
		return mGatewayPort;
	}

	public void setGatewayPort(int gatewayPort)
	{
		this.mGatewayPort = gatewayPort;
	}

	public PushLogMgr getLogMgr()
	{
		return mLogMgr;
	}

	public HashMap<String, ClickFeedBackMessage> getClickFeedBackMessageHashMaps()
	{
		return clickFeedBackMessageHashMaps;
	}

	public IPushState getConnectionState()
	{
		return mConnectionState;
	}

	public IPushState getDataState()
	{
		return mDataState;
	}

	public PreferenceUtil getPrefUtil()
	{
		return mPref;
	}

	public SinaPushService getSinaPushService()
	{
		return mSinaPushService;
	}

	public long getLastSocketActiveTime()
	{
		return lastSocketActiveTime;
	}

	public void setLastSocketActiveTime(long lastSocketActiveTime)
	{
		// The heartbeat alarm is rescheduled at the same time, so the next heartbeat comes one
		// interval after this activity.
		this.lastSocketActiveTime = lastSocketActiveTime;
		updateHeartBeatAlarm(heartBeatActiveInteval);
	}

	public long getHeartBeatActiveInteval()
	{
		return heartBeatActiveInteval;
	}

	public void setHeartBeatActiveInteval(long heartBeatActiveInteval)
	{
		this.heartBeatActiveInteval = heartBeatActiveInteval;
	}

	public PushTaskManager getPushTaskManager()
	{
		return pushTaskManager;
	}

	public void setPushTaskManager(PushTaskManager pushTaskManager)
	{
		this.pushTaskManager = pushTaskManager;
	}

	public long getDataStateAnchor()
	{
		return dataStateAnchor;
	}

	public void setDataStateAnchor(long dataStateAnchor)
	{
		this.dataStateAnchor = dataStateAnchor;
	}

	public boolean isSwitchUser()
	{
		return isSwitchUser;
	}

	public void setSwitchUser(boolean isSwitchUser)
	{
		this.isSwitchUser = isSwitchUser;
	}

	public void sendDeleteFeedBack(DeleteFeedBackMessage mDeleteMessage)
	{
		try
		{
			if (mCurrentState.equals(mDataState))
			{
				LogUtil.verbose("PushTask.DataState.sendDeleteFeedBack");
				mSocketMgr.sendMessageOnly(mDeleteMessage.getBinMessage());
				LogUtil.info("socket->send: " + mDeleteMessage);
			}
		}
		catch (IOException e)
		{
			mLogMgr.writeIOExLog(e, "sendDeleteFeedBack");
		}
	}

	/**
	 * Cached copy of the stored proxy setting. isProxy refreshes it from preferences whenever they
	 * are available and returns the cached value otherwise, false by default.
	 */
	private static boolean sIsProxy;

	public static boolean isProxy()
	{
		if (mPref != null)
		{
			sIsProxy = mPref.getIsProxy();
		}
		else
		{
			LogUtil.info("SocketPushTask没有被初始化");
		}
		return sIsProxy;
	}

	public static void setProxy(boolean proxy)
	{
		// Before any instance has run init, the call is ignored apart from a log line and the
		// value is not kept.
		if (mPref != null)
		{
			sIsProxy = proxy;
			mPref.setIsProxy(sIsProxy);
		}
		else
		{
			LogUtil.info("SocketPushTask没有被初始化");
		}
	}

	static class ScreenManager
	{
		/**
		 * Lazily created, process-wide instance; the context given on the first getInstance call
		 * supplies the power service.
		 */
		private static ScreenManager instance = null;
		private int screenOff_Counter = 0;
		private static final int StandByStateAnchor = 2;
		private PowerManager powerManager = null;

		private ScreenManager(Context context)
		{
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		}

		public static synchronized ScreenManager getInstance(Context context)
		{
			if (instance == null)
			{
				instance = new ScreenManager(context);
			}
			return instance;
		}

		public void increaseScreenOffCounter()
		{
			screenOff_Counter++;
		}

		public void clearScreenOffCounter()
		{
			screenOff_Counter = 0;
		}

		public boolean isStandByState()
		{
			boolean flag = false;
			// Example: after three increaseScreenOffCounter calls with no clear, the counter is 3,
			// above the anchor of 2, so the device counts as in stand-by; after two it does not.
			if (screenOff_Counter > StandByStateAnchor)
			{
				flag = true;
			}
			return flag;
		}

		public boolean isScreenOn()
		{
			// With no power service the screen is reported as off.
			if (powerManager == null)
				return false;
			return powerManager.isScreenOn();
		}

	}

	/****************************** 根据最后活动时间更新心跳Alarm ****************************************/
	public void updateHeartBeatAlarm(long heartbeat)
	{
		LogUtil.debug("updateHeartBeatAlarm");
		// Only an already registered heartbeat alarm is moved; if none exists, nothing is
		// scheduled. Example: last activity at 1000000 ms of elapsed time with a 270000 ms
		// interval gives a trigger at 1270000.
		if (mAlarmManager.containAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT))
		{
			// 取消已经设置的AlarmManager
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			// 以new 的心跳时间间隔重录AlarmManager
			long triggerAtTime = getLastSocketActiveTime() + heartbeat;
			mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, heartbeat, triggerAtTime);
		}
	}

}// end of SocketPushTask
