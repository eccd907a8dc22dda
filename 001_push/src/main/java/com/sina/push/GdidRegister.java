/*
 * Registers this device with the push register endpoint on a background thread and passes the
 * returned gdid to the push service as an Intent. The constructor captures the context,
 * preferences, device key and channel id. request() names and starts the single runner thread.
 * That thread builds the POST form once, posts it and parses the reply, and retries with
 * exponential backoff. On success it starts the service with CMD_GET_GDID. When the tenth failure
 * is rethrown, or anything else escapes, the outer catch asks the service to switch user instead.
 */
package com.sina.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.push.channel.ChannelManager;
import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.mps.MPSChannel;
import com.sina.push.net.HttpManager;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.Result;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.util.UUID;

public class GdidRegister {

	/**
	 * Each IOException, PushParseException or PushApiException counts one attempt; the failure
	 * that brings the count to ten is rethrown rather than retried.
	 */
	private static final int MAX_RETRY_TIMES = 10;
	
	/**
	 * Base backoff in milliseconds, doubled for every counted failure by getSleepTime().
	 */
	private static final long INTERVAL = 10000;
	
	/**
	 * Upper bound on the backoff, 600000 ms (ten minutes).
	 */
	private static final long MAX_INTERVAL = 600000L;
	
	private static final String mUrl = PushConstant.REGISTER_URL;
	
	private Context mContext;
	
	private PreferenceUtil mPref;
	
	private String device_key;
	
	private String appid;
	
	public GdidRegister(Context context,String device_key,String channelID){
		this.mContext = context;
		this.mPref = PreferenceUtil.getInstance(context);
		this.device_key = device_key;
		this.appid = channelID;
		
	}
	/**
	 * The runner is a single Thread field, so calling request() a second time on the same instance
	 * throws IllegalThreadStateException.
	 */
	public void request(){
		runner.setName("RegisterGdid thread");
		runner.start();
	}
	private Thread runner = new Thread(new Runnable() {
		// Kept in the Runnable so the count survives across loop iterations; getSleepTime() reads
		// it as well.
		int mRetryTimes = 0;
		@Override
		public void run() {
			try{
				LogUtil.debug("RegisterGdid Start");
				// The form, including the random txt UUID, is built once, so every retry sends
				// identical values.
				Bundle mData = new Bundle();
				mData.putString("app_id", appid);
				mData.putString("device_serial", mPref.getDeviceSerial());
				mData.putString("mac", mPref.getDevice_Mac());
				mData.putString("txt", UUID.randomUUID().toString());
				mData.putString("device_key", device_key);
				mData.putString("can_push", String.valueOf(mPref.getCanPushFlag()));
				mData.putString("lang", mPref.getLang());
				mData.putString("ua", mPref.getClient_ua());
				
				while (mRetryTimes < MAX_RETRY_TIMES){
					LogUtil.debug("RegisterGdid mRetryTimes :" + mRetryTimes);
					try {
						String retStr = HttpManager.post(mUrl, mData, mContext);
						
						ResponseDataParser.checkResponse(retStr);
						Result result = ResponseDataParser.parseResult(retStr);
						LogUtil.debug("RegisterGdid result: " + result.toString());
						
						if (result != null) {
							String gdid = result.getData();
							
							//gdid change log
							PushLogMgr.getInstance(mContext).writeLog(String.valueOf(PushLogMgr.LOG_TYPE_REGISTER_GDID_SUCCESS), gdid);
							// Only logs whether the gdid changed; the stored value is not written
							// here but reaches the service through the Intent below.
							if (!mPref.getGdid().equals(gdid)) {
								LogUtil.warning("gdid changed!");
							}else{
								LogUtil.warning("gdid not changed!");
							}
							// Addressed to the stored service action, with the current channel
							// type so the service can route CMD_GET_GDID with the gdid as its
							// single param.
							Intent it = new Intent(mPref.getServiceAction());
							it.putExtra("key.command.channel", mPref.getPushChannelType());
							it.putExtra("key.command", ChannelManager.CMD_GET_GDID);
							it.putExtra("key.command.param", gdid);
							mContext.startService(it);
								
							return;//register success
						}
					}catch (IOException e){
						// The count is incremented before the check, so the tenth failure is
						// rethrown immediately without a final sleep.
						mRetryTimes += 1;
						if (mRetryTimes >= MAX_RETRY_TIMES) {
							throw e;
						}else{
							PushLogMgr.getInstance(mContext).writeIOExLog(e, mUrl);
							LogUtil.error("get gdid err", e);
						}
					} catch (PushParseException e) {
						mRetryTimes += 1;
						if (mRetryTimes >= MAX_RETRY_TIMES) {
							throw e;
						}else{
							PushLogMgr.getInstance(mContext).writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
									GdidRegister.class.getName(),
									"RegisterGdid", e.toString());
							LogUtil.error("get gdid err", e);
						}
					
					} catch (PushApiException e) {
						mRetryTimes += 1;
						if (mRetryTimes >= MAX_RETRY_TIMES) {
							throw e;
						}else{
							PushLogMgr.getInstance(mContext)
							.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
									GdidRegister.class.getName(), "RegisterGdid",
									e.toString());
							LogUtil.error("get gdid err", e);
						}
					}
					
					// Sleep after a counted failure: after the first failure mRetryTimes is 1,
					// giving 20000 ms, then 40000, 80000, 160000 and 320000; from the sixth
					// failure on, 640000 is capped to 600000.
					Thread.sleep(getSleepTime());
				}
			}catch(Exception e){
				
				// Reached by the final rethrow, by an interrupted sleep or by any runtime
				// exception; it restarts push by sending CMD_SWITCH_USER to the service.
				e.printStackTrace();
				LogUtil.warning("Gdid Register failed! ReStart Push!");
				
				Intent it = new Intent(mPref.getServiceAction());
				it.putExtra("key.command.channel", mPref.getPushChannelType());
				it.putExtra("key.command", MPSChannel.CMD_SWITCH_USER);
				mContext.startService(it);
			 }
		}

		private long getSleepTime() {
			// INTERVAL * 2^mRetryTimes, computed in double and truncated to long before the cap is
			// applied.
			long interval = (long)(INTERVAL * Math.pow(2, mRetryTimes));
			interval = interval > MAX_INTERVAL ? MAX_INTERVAL : interval;
			return interval;
		}
	});
}
