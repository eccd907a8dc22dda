/*
 * Decides whether the device's aid must be sent to the server and, if so, posts it from a
 * background thread with up to three attempts. isAidNeedReport compares a new aid with the one
 * held in PreferenceUtil, stores the new one and sets a need-report flag; reportAid then posts the
 * stored aid and clears that flag only when the server answers "0". One shared instance from
 * getInstance means both methods work on the same preference state, so isAidNeedReport has to run
 * first for reportAid to send a new aid. When every attempt fails, a switch-user command goes to
 * the channel manager.
 */
package com.sina.push.connection;

import android.os.Bundle;
import android.os.Looper;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.model.Command;
import com.sina.push.mps.MPSChannel;
import com.sina.push.net.HttpManager;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.AidReportResult;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * Aid版本更新
 */
public class AidReport {
	private static AidReport instance;
	private SinaPushService mSinaPush;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;
	public static final String RESULT_NORMAL="0";
	public static final String FLAG_NEED_REPORT_AID="1";
	public static final String FLAG_NOT_NEED_REPORT_AID="0";
	private Thread runner = null;
	private volatile boolean mIsRunning = false;
	private String mUrl = "http://api.weibo.cn/2/push/update.php";
	private final int MAX_RETRY_TIMES=3;
	/**
	 * Pause between attempts, in milliseconds.
	 */
	private final long INTERVAL=20000;
	private final long MAX_INTERVAL=INTERVAL*30;
	
	private AidReport(SinaPushService sinaPush) {
		this.mSinaPush = sinaPush;
		this.mPref = sinaPush.getPreferenceUtil();
		this.mLogMgr = sinaPush.getPushLogMgr();
	}
	
	/**
	 * The service argument is used only on the first call; later calls return the existing
	 * instance and ignore it.
	 */
	public synchronized static AidReport getInstance(SinaPushService sinaPush) {
		if (instance == null) {
			instance = new AidReport(sinaPush);
		}
		return instance;
	}
	
	/**
	 * 判断是否需要AID更新
	 */
	public boolean isAidNeedReport(String newAid) {
		boolean flag = false;
		// A different aid is saved at once and marked as needing a report, so reportAid, which
		// reads the aid from preferences, sends this new value; for example stored "" and new
		// "abc" stores "abc" and returns true.
		if(!mPref.getAid().equals(newAid)){
			//AID不同
			LogUtil.debug("check aid: local->"+mPref.getAid()+", new->"+newAid);
			mPref.setNeedReportAid(FLAG_NEED_REPORT_AID);
			mPref.setAid(newAid);
			flag = true;
		}else if( !mPref.getAid().equals("") && mPref.isNeedReportAid()) {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 向服务器端发起AID更新的请求
	 */
	public void reportAid() {
		mIsRunning = true;
		runner = new Thread(new Runnable() {
			@Override
			public void run() {
				// Gives this worker thread a Looper for code that needs one.
				Looper.prepare();
				try {
					Bundle mData = new Bundle();
					mData.putString("app_id", mPref.getAppid());
					mData.putString("device_key", mPref.getAid());
					mData.putString("ua", mPref.getClient_ua());
					mData.putString("gdid", mPref.getGdid());
					mData.putString("of", "json");
					// Every failed attempt increments this counter, so at most three posts are
					// made per call.
					int mRetryTimes = 0;
					while (mRetryTimes < MAX_RETRY_TIMES) {
						LogUtil.debug("report aid mRetryTimes :"+ mRetryTimes);
						try {
							String retStr = HttpManager.post(mUrl, mData,mSinaPush);
							LogUtil.verbose("report aid result:"+retStr);
							// A PushParseException or PushApiException raised while checking or
							// parsing counts as a failed attempt in the handlers below.
							ResponseDataParser.checkResponse(retStr);
							AidReportResult result = ResponseDataParser.parseAidReportResult(retStr);
							LogUtil.debug("Aid Update: "+result.toString());
							if (result != null && (result instanceof AidReportResult)) {
								String code = result.getResult();
								// Only "0" clears the flag, which stops isAidNeedReport returning
								// true for the same aid.
								if (code.equals(RESULT_NORMAL)) {
									mPref.setNeedReportAid(FLAG_NOT_NEED_REPORT_AID);
									LogUtil.debug("report aid success!");
									mLogMgr.writeLog(String.valueOf(2), mPref.getAid());
									break;
								} else {
									LogUtil.warning("report aid fail! Result = "	+ result.getResult());
									mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR),"Aid Report", code+"", result.toString());
									mRetryTimes++;
								    // On the third failed answer a plain Exception is thrown; it
								    // matches none of the inner handlers and reaches the outer one
								    // that sends the switch-user command.
								    if(mRetryTimes>=MAX_RETRY_TIMES){
								    	 throw new Exception();
								    };
								}
							}
						}catch (IOException e) {
							mRetryTimes++;
							// Rethrown only on the third failure; for example IO errors on every
							// try give counts 1 and 2 with a sleep after each, so the command is
							// sent after about 40 seconds.
							if(mRetryTimes>=MAX_RETRY_TIMES) throw e;
							LogUtil.error("report aid err", e);
							mLogMgr.writeIOExLog(e, mUrl);
						} catch (PushParseException e) {
							mRetryTimes++;
							if(mRetryTimes>=MAX_RETRY_TIMES) throw e;
							LogUtil.error("report aid err", e);
							mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), AidReport.class.getName(), "reportAid",e.getMessage());
						} catch (PushApiException e) {
							mRetryTimes++;
							if(mRetryTimes>=MAX_RETRY_TIMES) throw e;
							LogUtil.error("report aid err", e);
							mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), AidReport.class.getName(), "reportAid",e.getMessage());
						}
						// Reached only after a failed attempt, since success breaks out first.
						Thread.sleep(INTERVAL);
					}
				} catch (Exception e) {
					LogUtil.warning("Report aid failed! ReStart Push!");
					Command command = new Command();
					// Sends MPSChannel.CMD_SWITCH_USER with channel code 0; nothing is sent when
					// the service or its channel manager is null.
					command.setChannelCode(0);
					command.setCmdCode(MPSChannel.CMD_SWITCH_USER);
					if (mSinaPush != null && mSinaPush.getChannelManager() != null)
						mSinaPush.getChannelManager().onChannelOperation(command);
                } finally {
					mIsRunning = false;
					runner = null;
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		});
		runner.setName("aid report-thread");
		runner.start();
	}
}
