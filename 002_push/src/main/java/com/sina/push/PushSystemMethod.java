/*
 * Acts as the app-facing entry point to the push system. It keeps account and config values in
 * PreferenceUtil, runs push API calls on AsyncTasks, and drives the push service with intents
 * built from the stored service action. appStart either starts the service with the stored gdid or
 * first registers to obtain one, and refreshGdid re-runs that registration. reStartService
 * disables the service and registers a one-shot receiver that re-enables and restarts it on an
 * app-specific broadcast. Click feedback works by marking an activity intent in
 * rebuildNotifyActionIntent and reading that mark back in sendClickFeedBack.
 */
package com.sina.push;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.model.ClickFeedBean;
import com.sina.push.net.HttpManager;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.ErrMsg;
import com.sina.push.response.Result;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
import com.sina.push.utils.SinaPushUtil;

import java.io.IOException;
import java.util.UUID;

@SuppressLint("NewApi")
public class PushSystemMethod {

    private Context mContext;
    /**
     * Backing store for every id, flag and config value this class reads or writes.
     */
    private PreferenceUtil mPref;
    private static PushSystemMethod instance = null;

    private PushSystemMethod(Context context) {
        this.mContext = context;
        mPref = PreferenceUtil.getInstance(this.mContext);
        NetworkState.check(mContext);
    }

    /**
     * Lazily creates the single shared instance under the class lock; it keeps the Context from
     * the first call, and later contexts are ignored.
     */
    public synchronized static PushSystemMethod getInstance(Context context) {
        if (instance == null) {
            instance = new PushSystemMethod(context);
        }
        return instance;
    }

    /**
     * 初始化配置
     */
    public void initialize(String appId, String appPackageName, String client_ua,
            String serviceAction, String msgRecvAction, String wm, String from) {
        // The language comes from the device through SinaPushUtil rather than from the caller, and
        // the app id also becomes the log tag.
        mPref.initialize(appId, appPackageName, SinaPushUtil.getLangue(mContext), client_ua,
                serviceAction, msgRecvAction, wm, from);
        LogUtil.initTag(String.valueOf(appId));
    }

    public void setGsid(String gsid) {
        mPref.put("key.gsid", gsid);
    }

    public void setUid(String uid) {
        // Throws NumberFormatException when uid is not a decimal long; the value is stored as a
        // long, not as the string.
        mPref.putLong("key.uid", Long.parseLong(uid));
    }

    public void setC(String c) {
        mPref.put("key.weibo.c", c);
    }

    public void setS(String s) {
        mPref.put("key.weibo.s", s);
    }

    /**
     * 获取当前连接类型
     */
    public void getConnType(String app_id, String uid, String wm, String from,
            RequestListener listener) {
        Bundle data = new Bundle();
        data.putString("app_id", app_id);
        data.putString("uid", uid);
        data.putString("wm", wm);
        data.putString("from", from);

        // The outcome reaches listener on the main thread: onSuccess gets the parsed data string,
        // and onError gets the API error or IO_ERR.
        RequestTask task = new RequestTask(listener);
        task.execute("https://api.weibo.cn/2/push/conn_type", data);
    }

    /**
     * 注册，获取gdid
     */
    private void register(final RequestListener listener) {
        Bundle data = new Bundle();
        data.putString("app_id", mPref.getAppId());
        data.putString("device_serial", mPref.getDevice_serial());
        data.putString("device_key", mPref.getDevice_serial());
        data.putString("can_push", mPref.getCanPushFlag());
        data.putString("lang", mPref.getLang());
        data.putString("ua", mPref.getClient_ua());

        // The wrapper stores the returned data as the gdid before passing it on, so a successful
        // register updates the stored gdid even when listener is null.
        RequestTask task = new RequestTask(new RequestListener() {

            @Override
            public void onPreExecute() {
                if (listener != null) {
                    listener.onPreExecute();
                }
            }

            @Override
            public void onSuccess(String data) {
                mPref.setGdid(data);
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onError(String errCode, String errMsg) {
                if (listener != null) {
                    listener.onError(errCode, errMsg);
                }
            }

        });
        task.execute("https://api.weibo.cn/2/push/register", data);
    }

    /**
     * 取消注册
     */
    private void unRegister(String appId) {
        Bundle data = new Bundle();
        data.putString("app_id", appId);
        data.putString("device_id", mPref.getGdid());
        data.putString("device_serial", mPref.getDevice_serial());
        data.putString("ua", mPref.getClient_ua());

        // Runs with no listener, so its result is not reported anywhere; only IO errors get
        // logged, inside doInBackground.
        RequestTask task = new RequestTask(null);
        task.execute("https://api.weibo.cn/2/push/unregister", data);
    }

    public void setCanPushFlag(int flag) {
        LogUtil.debug("setCanPushFlag:" + flag);

        // Only 0 and 1 are accepted, and the flag is stored as the string "0" or "1", which the
        // register requests send as can_push.
        if (flag != 0 && flag != 1) {
            throw new IllegalArgumentException("flag must be 0 or 1");
        }

        mPref.setCanPushFlag(String.valueOf(flag));

        // Setting 0 also disables the service; setting 1 only stores the flag and leaves the
        // service's enabled state as it was.
        if (flag == 0) {
            setPushServiceEnabled(false);
        }
    }

    public void setPushServiceEnabled(boolean flag) {
        LogUtil.debug("setPushServiceEnabled:" + flag);

        mPref.setPushServiceEnabled(flag);
        // Disabling stores the flag first and then sends the service command 1; enabling only
        // stores the flag and starts nothing, because appStart does that.
        if (flag == false) {
            Intent intent = new Intent(mPref.getServiceAction());
            intent.putExtra("key.command", 1);
            mContext.startService(intent);
        }
    }

    public synchronized void reStartService(String gsid, String uid) {
        // The receiver is registered before the service is disabled; on the restart broadcast it
        // re-enables the service, calls appStart and then unregisters itself.
        mContext.registerReceiver(mReceiver, new IntentFilter(
                "com.sina.restart.action." + mPref.getAppId()));

        setPushServiceEnabled(false);
        // Null or empty values leave the stored gsid and uid untouched, which also keeps setUid
        // from parsing an empty string.
        if (!TextUtils.isEmpty(gsid)) {
            setGsid(gsid);
        }
        if (!TextUtils.isEmpty(uid)) {
            setUid(uid);
        }
    }

    /**
     * 获取gdid
     */
    public String getGdid() {
        return mPref.getGdid();
    }

    /**
     * 获取device_serial
     */
    public String getDeviceSerial() {
        return mPref.getDevice_serial();
    }

    /**
     * 启动推送服务，没有gdid时先请求gdid
     */
    public void appStart() {
        PushMsgRecvService.gIsInit = true;
        // With a stored gdid the service starts from a plain intent; without one the task
        // registers and starts the service with command 2 from onPostExecute.
        if (mPref.isGdidExist()) {
            LogUtil.debug("appStart GdidExist startService");
            Intent intent = new Intent(mPref.getServiceAction());
            mContext.startService(intent);
        }
        else {
            LogUtil.debug("appStart RequestGdidTask excute");
            RequestGdidTask task = new RequestGdidTask();
            task.execute();
        }
    }

    /**
     * 刷新gdid
     */
    public void refreshGdid() {
        // Clearing the stored gdid first means onPostExecute treats the server's answer as new, so
        // the service is told about it even when the value is unchanged. The task keeps the old
        // gdid and stores it again if no answer comes.
        String previousGdid = mPref.getGdid();
        mPref.setGdid("");
        RequestGdidTask task = new RequestGdidTask();
        task.mPreviousGdid = previousGdid;
        task.execute();
    }

    /**
     * Posts the register request with up to MAX_RETRY_TIMES attempts and exponential back-off,
     * then applies the gdid on the main thread. The request body is built once in the constructor,
     * so the txt UUID stays the same across retries.
     */
    class RequestGdidTask extends AsyncTask<Object, Integer, Object> {

        private Bundle mData;
        private String mUrl;
        private int mRetryTimes;
        private final int MAX_RETRY_TIMES = 10;
        private final long INTERVAL = 10000L;
        private final long MAX_INTERVAL = 10 * 60 * 1000;
        /**
         * Set only by refreshGdid; it stays null for appStart, so a failed appStart request leaves
         * the stored gdid alone.
         */
        private String mPreviousGdid;

        public RequestGdidTask() {
            mData = new Bundle();
            mData.putString("app_id", mPref.getAppId());
            mData.putString("device_serial", mPref.getDevice_serial());
            mData.putString("mac", mPref.getDevice_Mac());
            mData.putString("txt", UUID.randomUUID().toString());
            mData.putString("device_key", mPref.getDevice_serial());
            mData.putString("can_push", mPref.getCanPushFlag());
            mData.putString("lang", mPref.getLang());
            mData.putString("ua", mPref.getClient_ua());
            mUrl = "https://api.weibo.cn/2/push/register";
        }

        @Override
        protected void onPostExecute(Object result) {
            LogUtil.error("RequestGdidTask -> onPostExecute");
            if (result != null && result instanceof Result) {
                String gdid = ((Result) result).getData();
                // The service is only notified when the gdid actually changed. A null result after
                // all retries leaves the stored gdid as it was, or restores the one refreshGdid
                // cleared.
                if (!mPref.getGdid().equals(gdid)) {
                    mPref.setGdid(gdid);
                    // 把新的gdid通知给service
                    Intent intent = new Intent(mPref.getServiceAction());
                    intent.putExtra("key.command", 2);
                    intent.putExtra("key.gdid", gdid);
                    mContext.startService(intent);
                }
            } else if (mPreviousGdid != null) {
                mPref.setGdid(mPreviousGdid);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            LogUtil.error("RequestGdidTask -> onPostExecute");
            try {
                // Worked trace: attempt 1 fails, mRetryTimes becomes 1 and the thread sleeps 20 s;
                // failures 2 to 5 sleep 40, 80, 160 and 320 s, and failures 6 to 9 hit the 600 s
                // cap. The 10th failure rethrows to the outer catch, which returns null.
                while (mRetryTimes < MAX_RETRY_TIMES) {
                    try {
                        String retStr = HttpManager.post(mUrl, mData);
                        // Any exception from checkResponse or parseResult counts as a failed
                        // attempt, just like a network error.
                        ResponseDataParser.checkResponse(retStr);
                        return ResponseDataParser.parseResult(retStr);
                    } catch (Exception e) {
                        mRetryTimes++;
                        if (mRetryTimes >= MAX_RETRY_TIMES) {
                            throw e;
                        }
                        PushLogMgr.getInstance(mContext).writeLog(
                                String.valueOf(2), e.toString(),
                                e.getMessage());
                        LogUtil.error("get gdid err", e);
                        // An InterruptedException from the sleep escapes to the outer catch and
                        // ends the retries with null.
                        Thread.sleep(getSleepTime());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * mRetryTimes has already been incremented when this runs, so the shortest wait is 2 *
         * INTERVAL = 20000 ms.
         */
        private long getSleepTime() {
            // 2^mRetryTimes * INTERVAL，最大为MAX_INTERVAL
            long time = (long) (Math.pow(2, mRetryTimes) * INTERVAL);
            return time > MAX_INTERVAL ? MAX_INTERVAL : time;
        }
    }

    /**
     * 异步请求
     */
    @SuppressLint("NewApi")
    private class RequestTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Reported through onError whenever doInBackground returns null, which covers IO errors
         * and parse failures alike.
         */
        public static final String IO_ERR = "-1";
        public static final String IO_ERRMSG = "io err";
        private RequestListener mListener;

        public RequestTask(RequestListener listener) {
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            if (mListener != null) {
                mListener.onPreExecute();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; without a listener nothing is reported, and ErrMsg results
            // are not written to the push log either.
            if (mListener != null) {
                if (result != null) {
                    if (result instanceof Result) {
                        mListener.onSuccess(((Result) result).getData());
                    } else if (result instanceof ErrMsg) {
                        ErrMsg msg = ((ErrMsg) result);
                        mListener.onError(msg.getErrno(), msg.getErrmsg());
                        PushLogMgr.getInstance(mContext).writeLog(
                                String.valueOf(3), msg.getErrno(),
                                msg.getErrmsg());
                    }
                } else {
                    mListener.onError(IO_ERR, IO_ERRMSG);
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // params must be the URL followed by the Bundle of form fields, as every execute call
            // in this class passes them; the last URL segment names the call in the IO log.
            String url = String.valueOf(params[0]);
            Bundle bundle = (Bundle) params[1];
            try {
                String ret = HttpManager.post(url, bundle);
                ResponseDataParser.checkResponse(ret);
                return ResponseDataParser.parseResult(ret);
            } catch (IOException ex) {
                // Failures while writing the IO log are swallowed so the task still returns null.
                try {
                    PushLogMgr.getInstance(mContext).writeIOExLog(ex,
                            url.substring(url.lastIndexOf("/") + 1));
                    LogUtil.error("RequestTask ioex:" + ex.toString());
                } catch (Exception e) {
                }
            } catch (PushApiException e) {
                e.printStackTrace();
                // API errors come back as the exception's error message object, which
                // onPostExecute reports through onError when it is an ErrMsg.
                return e.getErrMessage();
            } catch (PushParseException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 收到重启广播后重新启动推送服务，处理一次后即注销
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String restartAction = "com.sina.restart.action." + mPref.getAppId();

            LogUtil.debug("mReceiver -> onReceive : " + restartAction);
            // Any other action is ignored, but the receiver unregisters either way, so it handles
            // at most one broadcast per registration.
            if (restartAction.equals(action)) {
                LogUtil.debug("onReceive restartAction:" + restartAction);
                setPushServiceEnabled(true);
                appStart();
            }

            mContext.unregisterReceiver(mReceiver);
        }
    };

    /**
     * 发送推送通知的点击反馈
     */
    public void sendClickFeedBack(Intent intent) {
        try {
            if (openFromMPSNotification(intent)) {
                String msgid = intent
                        .getExtras()
                        .getString(
                                "key.notification.data.from.sina.mps." + mPref.getAppId());
                // Clearing the mark means that handling the same intent again sends no second
                // feedback.
                intent.putExtra("key.notification.from.sina.mps."
                        + PreferenceUtil.getInstance(mContext).getAppId(), false);
                LogUtil.debug("ClickFeedBack msgid = " + msgid);
                ClickFeedBean clickFeedBean = new ClickFeedBean();
                clickFeedBean.setMsgId(msgid);
                // The feedback goes out as a broadcast on an app-specific action carrying a
                // ClickFeedBean with only the msgid set; any exception is printed and dropped.
                Intent mIntent = new Intent("com.sina.notification.click.action." + mPref.getAppId());
                mIntent.putExtra("key.notification.click.packet" + mPref.getAppId(), clickFeedBean);
                mContext.sendBroadcast(mIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * intent 是否是从推送通知打开的
     */
    private boolean openFromMPSNotification(Intent intent) {
        // Defaults to false, so intents that were not rebuilt by rebuildNotifyActionIntent never
        // trigger feedback.
        return intent.getBooleanExtra(
                "key.notification.from.sina.mps." + mPref.getAppId(), false);
    }
    
    /**
     * 给打开Activity的intent写入推送标记和msgid
     */
    public Intent rebuildNotifyActionIntent(Intent intent, String msgid) {
        // Writes the two app-id-keyed extras that sendClickFeedBack reads back, modifying and
        // returning the same intent.
        intent.putExtra("key.notification.from.sina.mps."
                                + PreferenceUtil.getInstance(mContext).getAppId(), true);
        intent.putExtra("key.notification.data.from.sina.mps."
                                + PreferenceUtil.getInstance(mContext).getAppId(), msgid);
        return intent;
    }
}
