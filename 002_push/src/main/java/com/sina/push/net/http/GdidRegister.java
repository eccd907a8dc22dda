/*
 * Obtains a gdid value for this device from a remote HTTP endpoint on a background thread, then
 * stores it in PreferenceUtil and broadcasts it to the app. request builds one parameter bundle
 * from the constructor arguments and stored preferences, posts it up to MAX_RETRY_TIMES times with
 * growing pauses, and hands a parsed result to onCatchGdid. If every attempt fails, or anything
 * else throws, it sends a CMD_SWITCH_USER command to the push service instead. Nothing runs when
 * SinaPushUtil.isSAEVersion reports true.
 */
package com.sina.push.net.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.push.channel.MPSChannel;
import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.Result;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
import com.sina.push.utils.SinaPushUtil;

import java.io.IOException;
import java.util.UUID;

public class GdidRegister {
	private Context mContext;
	private PreferenceUtil mPref;
	private String device_key;
	private String appid;
	
	/**
	 * The three-argument constructor leaves these null, and in that case they are sent as null in
	 * the request bundle.
	 */
	private String oaid;
	private String gdid;

	private static final String mUrl = "https://api.push.example/2/push/register";
	/**
	 * Caps attempts at ten: the tenth failure rethrows to the outer catch, so there are at most
	 * nine pauses between attempts.
	 */
	private static final int MAX_RETRY_TIMES = 10;
	/**
	 * Base and ceiling, in milliseconds as Thread.sleep takes them, for the pause that
	 * getSleepTime computes.
	 */
	private static final long INTERVAL = 10000l;
	private static final long MAX_INTERVAL = 600000l;

	public GdidRegister(Context context, String device_key, String channelID) {
		mContext = context;
		mPref = PreferenceUtil.getInstance(context);
		this.device_key = device_key;
		appid = channelID;
	}
	
	public GdidRegister(Context context, String device_key, String channelID, String oaid, String ogdid) {
		mContext = context;
		mPref = PreferenceUtil.getInstance(context);
		this.device_key = device_key;
		appid = channelID;
		
		this.oaid = oaid;
		gdid = ogdid;
	}

	public void request() {

		if (!SinaPushUtil.isSAEVersion(mContext)) {
			Thread runner = new Thread(new Runnable() {

				// The counter lives in the Runnable, so every request call starts its own thread
				// with a fresh count.
				int mRetryTimes = 0;

				public void run() {

					try {
						LogUtil.debug("RegisterGdid Start");

						// Built once before the loop, so every retry sends the same random txt
						// value and the same snapshot of preference values.
						Bundle mData = new Bundle();
						mData.putString("app_id", appid);
						mData.putString("device_serial", mPref.getDeviceSerial());
						mData.putString("device_id", PreferenceUtil.getDeviceIdFormWeibo(mContext));
						mData.putString("mac", mPref.getDevice_Mac());
						mData.putString("txt", UUID.randomUUID().toString());
						mData.putString("device_key", device_key);
						mData.putString("can_push", String.valueOf(mPref.getCanPushFlag()));
						mData.putString("lang", mPref.getLang());
						mData.putString("ua", mPref.getClient_ua());
						mData.putString("oaid", oaid);
						mData.putString("gdid", gdid);
						while (mRetryTimes < MAX_RETRY_TIMES) {
							LogUtil.debug("RegisterGdid mRetryTimes :"
									+ mRetryTimes);
							try {
								String retStr = HttpManager.post(mUrl, mData, mContext);
								ResponseDataParser.checkResponse(retStr);
								Result result = ResponseDataParser
										.parseResult(retStr);
								LogUtil.debug("RegisterGdid result: "
										+ result.toString());
								PushLogMgr.getInstance(mContext).recordNetUrL(
										mUrl);
								if (result != null) {
									String gdid = result.getData();
									PushLogMgr.getInstance(mContext).writeLog(
											String.valueOf(PushLogMgr.LOG_TYPE_REGISTER_GDID_SUCCESS),
											gdid);
									// The comparison only chooses a log line; onCatchGdid runs
									// whether or not the value changed.
									if (!mPref.getGdid().equals(gdid)) {
										LogUtil.warning("gdid changed!");
									} else {
										LogUtil.warning("gdid not changed!");
									}
									onCatchGdid(gdid, mContext);
									return;
								}
							} catch (IOException e) {
								// All three failure kinds count toward the same limit; once the
								// count reaches MAX_RETRY_TIMES, the exception escapes to the
								// outer catch instead of being logged here.
								mRetryTimes++;
								if (mRetryTimes >= MAX_RETRY_TIMES) {
									throw e;
								}
								PushLogMgr.getInstance(mContext).writeIOExLog(e,
										mUrl);
								LogUtil.error("get gdid err", e);
							} catch (PushParseException e) {
								mRetryTimes++;
								if (mRetryTimes >= MAX_RETRY_TIMES) {
									throw e;
								}
								PushLogMgr.getInstance(mContext).writeLog(
										String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
										GdidRegister.class.getName(),
										"RegisterGdid", e.toString());
								LogUtil.error("get gdid err", e);
							} catch (PushApiException e) {
								mRetryTimes++;
								if (mRetryTimes >= MAX_RETRY_TIMES) {
									throw e;
								}
								PushLogMgr.getInstance(mContext).writeLog(
										String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
										GdidRegister.class.getName(),
										"RegisterGdid", e.toString());
								LogUtil.error("get gdid err", e);
							}
							// Runs only after a counted failure, so mRetryTimes is at least 1 here
							// and the first pause is 20 seconds.
							Thread.sleep(getSleepTime());
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.warning("Gdid Register failed! ReStart Push!");
						Intent it = new Intent(mPref.getServiceAction());
						it.putExtra("key.command.channel", mPref.getPushChannelType());
						it.putExtra("key.command", MPSChannel.CMD_SWITCH_USER);
						mContext.startService(SinaPushUtil.getExplicitIntent(mContext, it));
					}
				}

				// exponential backoff, capped at MAX_INTERVAL
				private long getSleepTime() {
					// Doubles from INTERVAL by retry count: counts 1 to 5 give 20, 40, 80, 160 and
					// 320 seconds, and count 6 would give 640 seconds, which is cut to 600.
					long interval = (long) (INTERVAL * Math.pow(2, mRetryTimes));
					if (interval > MAX_INTERVAL) {
						interval = MAX_INTERVAL;
					}
					return interval;
				}

			});
			runner.setName("RegisterGdid thread");
			runner.start();
		}
	}

	private void onCatchGdid(String gdid, Context context) {
		// A null or empty gdid is dropped without being stored or broadcast.
		if (gdid != null && gdid.length() > 0) {
			LogUtil.verbose("mpsChannel.operate:params=" + gdid);
			LogUtil.info("onCatchGdid gdid:" + gdid);
			if (gdid != null && gdid.length() > 0) {
				mPref.setGdid(gdid);
				LogUtil.debug("onCatchGdid gdid config success");
				GdidServiceMsg msg = new GdidServiceMsg();
				// The app id comes from preferences, not from the appid passed to the constructor;
				// it also forms the broadcast action name, so the action is specific to that app
				// id.
				msg.setAppId(mPref.getAppid());
				msg.setGdid(gdid);
				LogUtil.debug("onCatchGdid gdid config a service message");
				Intent intent = new Intent();
				intent.putExtra("action", 10003);
				intent.putExtra("KEY_MSG_GDID", msg.getParams());
				intent.setAction("com.sina.push.msg.broadcast." + mPref.getAppid());
				context.sendBroadcast(intent);
				LogUtil.debug("send gdid msg broadcast!");
			}
		}
	}

}
