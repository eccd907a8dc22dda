/*
 * Dispatches inbound service messages to client apps on a background thread and filters duplicate
 * push ids. insertMessage queues a message and starts the worker if needed; the worker takes one
 * message at a time, keeps push data meant for the SDK itself, and sends the rest through the
 * Messenger registered for the message's app id. When delivery fails, the target app's service is
 * started and the message is re-queued after a delay, up to a retry limit. Seen push ids live in a
 * bounded in-memory list that is loaded from, and saved back to, the pushdata table.
 */
package com.sina.push.service;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sina.push.datacenter.DataBaseHelper;
import com.sina.push.net.http.HttpManager;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息分发处理
 * 
 */
public class MessageReceiveHandler {
    /**
     * Unbounded; filled by insertMessage and RetryRunable, drained only by the worker thread.
     */
    private LinkedBlockingQueue<ServiceMsg> mMsgQueue = new LinkedBlockingQueue<ServiceMsg>();

    private SinaPushService mService = null;
    private volatile boolean mIsRunning = false;
    private Thread mThread = null;
    /**
     * Bound to the Looper of the thread that constructs this object, so retries are posted there
     * and not onto the dispatch thread.
     */
    private Handler mHandler = new Handler();
    private final int RETRY_INTERVAL = 1000; // 1s

    /**
     * A message is re-posted only while its retry count is below this.
     */
    private final int MAX_RETRY_NUM = 20;

    /**
     * Fetched again from the connection manager on every pass of handleMessages; entries are
     * removed when a send throws or a retry is given up.
     */
    private Map<String, Messenger> clients;

    /**
     * 持久化push消息列表
     */
    private List<String> pushMsgList = new ArrayList<String>();

    /**
     * Upper bound on pushMsgList; ids are kept oldest first, so eviction removes index 0.
     */
    private static final int CACHE_MAX = 100; // 缓存最大限制

    private DataBaseHelper dbHelper;

    public MessageReceiveHandler(SinaPushService service) {
        mService = service;
        dbHelper = new DataBaseHelper(service);
        initPushList();
        LogUtil.debug("Cached Push list.size=" + pushMsgList.size());
    }

    /**
     * Loads every saved msgid into pushMsgList and then empties the table, so the ids exist only
     * in memory until stopHandle writes them back. Any exception is swallowed, keeping whatever
     * was read up to that point.
     */
    private void initPushList() {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("pushdata", new String[] {
                "msgid"
            }, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String msgid = cursor.getString(0);
                pushMsgList.add(msgid);
            }
            dbHelper.getWritableDatabase().delete("pushdata", null, null);
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * The outer loop calls handleMessages again 500 ms after each return, which happens when
     * clients is null or take was interrupted. An exception, including an interrupt during sleep,
     * ends the loop, and the finally clears mIsRunning so the next insertMessage starts a fresh
     * thread.
     */
    public void startHandle() {
        mIsRunning = true;
        mThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (MessageReceiveHandler.this.mIsRunning) {
                        handleMessages();
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.error("handleMessages ex:" + e.toString());
                } finally {
                    mIsRunning = false;
                }
            }

        });
        mThread.setName("Dispatch-message");
        mThread.start();
    }

    public void stopHandle() {
        mIsRunning = false;
        mThread.interrupt();
        // Saves the cached ids so that the next initPushList can restore them.
        for (int i = 0; i < pushMsgList.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("msgid", pushMsgList.get(i));
            dbHelper.getWritableDatabase().insert("pushdata", null, values);
        }
    }

    boolean isRunning() {
        return mIsRunning;
    }

    void insertMessage(ServiceMsg sm) {
        if (mMsgQueue == null || sm == null) {
            return;
        }
        LogUtil.debug("MessageReceiveHandler->insertMessage:[type=" + sm.getType() + "]");
        mMsgQueue.add(sm);
        // The message is queued before the start, so a new worker finds it already waiting.
        if (!isRunning()) {
            startHandle();
        }
    }

    /**
     * PUSH消息重复性检测
     */
    public boolean isMsgExist(final String msgid) {
        // 检查是否在持久化列表
        if (!TextUtils.isEmpty(msgid)) {
            // An id not seen before is recorded below, so a second call with the same id returns
            // true; null or empty ids always return false and are not cached.
            if (pushMsgList.contains(msgid))
                return true;

            cachePushMsg(msgid);

        }
        return false;
    }

    private synchronized void cachePushMsg(final String msgid) {
        if (TextUtils.isEmpty(msgid)) {
            return;
        }
        try {
            // 超出缓存容量时移除最早的消息
            for (int i = 0; i < pushMsgList.size() - CACHE_MAX + 1; i++) {
                // With 100 ids held, the bound is 100 - 100 + 1 = 1, so one removal drops the
                // oldest and the add below brings the size back to 100; under 100 ids the loop
                // does nothing.
                pushMsgList.remove(0);
            }
            pushMsgList.add(msgid);
        } catch (Exception e) {

        }
    }

    /**
     * 消息处理分发线程方法
     */
    private void handleMessages() {
        while (true) {
            // Read before take, so a null map returns to startHandle's loop without consuming a
            // message, and that loop calls back after 500 ms.
            clients = mService.getServiceConnMgr().mClients;
            if (mMsgQueue == null || clients == null) {
                return;
            }
            LogUtil.debug("--MessageReceiveHandler(" + mMsgQueue.size() + ")->handleMessages---waiting");
            ServiceMsg sm = null;
            try {
                sm = mMsgQueue.take();
            } catch (InterruptedException e) {
                LogUtil.debug("mMsgQueue take interrupt : " + e.getMessage());
                return;
            }
            LogUtil.debug("Handler dispatch ServiceMsg:[type=" + sm.getType() + "]");
            // The message has already been taken, so during shutdown it is dropped rather than
            // kept.
            if (mService.isShutDown()) {
                LogUtil.warning("ignore messages when ShutDown");
                continue;
            }
            if (onHandle(sm)) {
                // SDK 自行处理
                continue;
            }
            String appid = sm.getAppId();
            Messenger messenger = clients.get(appid);
            if (messenger != null) {
                // 通过appid对应的messager发送数据给pushsdk的具体app
                try {
                    // The message type becomes Message.what and the params Bundle becomes its
                    // data.
                    Message msg = Message.obtain(null, sm.getType());
                    msg.setData(sm.getParams());
                    messenger.send(msg);
                    LogUtil.info("SDK Transport messages to client...");
                } catch (RemoteException e) {
                    LogUtil.error("dispatchMessage ERR! " + e.getMessage());
                    // A Messenger that threw is dropped, so later messages for this app id also
                    // fall through to checkAndRetry until a Messenger is present again.
                    clients.remove(appid);
                    // 开始重试
                    checkAndRetry(sm);
                }
            } else {
                LogUtil.error("ReceiverService(appid=" + appid + ").messager is null");
                checkAndRetry(sm);
            }
        }
    }

    /**
     * The SDK's own app ids wake the app's msgreceive service; any other id wakes that app's push
     * service. The message is re-queued after RETRY_INTERVAL only if a matching service was found
     * and its retry count is below MAX_RETRY_NUM; otherwise the client entry is removed and the
     * message is abandoned. Each retry raises the count by one, so retries stop once it reaches
     * 20.
     */
    private void checkAndRetry(ServiceMsg sm) {
        String appid = sm.getAppId();
        if (mService.getServiceConnMgr().isMyAppId(appid)) {
            if (bootApp("sina.push.action.msgreceive." + sm.getAppId())
                    && sm.getRetryCount() < MAX_RETRY_NUM) {
                // 失败重试
                mHandler.postDelayed(new RetryRunable(sm), RETRY_INTERVAL);
            } else {
                clients.remove(appid);
            }
        } else {
            // 唤醒原来app
            if (bootSlave("sina.push.action.service." + sm.getAppId())
                    && sm.getRetryCount() < MAX_RETRY_NUM) {
                // 失败重试
                mHandler.postDelayed(new RetryRunable(sm), RETRY_INTERVAL);
            } else {
                clients.remove(appid);
            }
        }
    }

    /**
     * Returns true only for push data addressed to the SDK's own app id and not flagged
     * handle_by_app; that packet goes to the packet process manager instead of a client. Every
     * other message, push data included, returns false and is sent through a Messenger.
     */
    private boolean onHandle(ServiceMsg serviceMsg) {
        int msgType = serviceMsg.getType();
        switch (msgType) {
            case PushDataServiceMsg.TYPE:
                PushDataServiceMsg pdsm = (PushDataServiceMsg) serviceMsg;

                boolean isHandleByApp = pdsm.getPayload().isHandleByApp();
                boolean sdkRecv = mService.getServiceConnMgr().isMyAppId(pdsm.getAppId());

                if (isHandleByApp || !sdkRecv) {
                    return false;
                } else {
                    // 由SDK处理push数据
                    PushDataPacket packet = pdsm.getPayload();
                    this.mService.getPacketProcessManager().addPushEvent(packet);
                    LogUtil.debug("SDK onHandle...serviceMsg [type=" + msgType + "]");
                    return true;
                }

            default:
                break;
        }
        return false;
    }

    /**
     * 唤醒引起消息的原生的app作为slave service
     */
    private boolean bootSlave(String action) {

        LogUtil.verbose("boot slave action:" + action);
        Intent service = new Intent(action);
        PackageManager pm = mService.getPackageManager();

        // If no installed service answers the action, the app is reported as unregistered and
        // false ends the retries in checkAndRetry.
        List<ResolveInfo> serviceInfos = pm.queryIntentServices(service, 1);
        if (serviceInfos.size() > 0) {

            LogUtil.debug("boot startService");
            mService.startService(SinaPushUtil.getExplicitIntent(mService, service));
            return true;
        } else {

            // 反注册
            LogUtil.warning("can't find slave service");
            reportUnRegister(action);
        }

        return false;
    }

    private boolean bootApp(String action) {
        LogUtil.verbose("boot app action:" + action);
        Intent service = new Intent(action);
        PackageManager pm = mService.getPackageManager();

        // Same lookup and start as bootSlave, but nothing is reported when no service matches.
        List<ResolveInfo> serviceInfos = pm.queryIntentServices(service, 1);
        if (serviceInfos.size() > 0) {
            LogUtil.debug("boot app msgrecv service");
            mService.startService(SinaPushUtil.getExplicitIntent(mService, service));
            return true;
        } else {
            LogUtil.warning("can't find app msg recv service");
        }
        return false;
    }

    private void reportUnRegister(String action) {
        try {
            // Recovers the app id from the action that checkAndRetry built; for example,
            // sina.push.action.service.42 gives 42.
            String app_id = action.replace("sina.push.action.service.", "");
            Bundle params = new Bundle();
            params.putString("app_id", app_id);
            params.putString("device_id", mService.getPreferenceUtil().getGdid());
            params.putString("device_serial", mService.getPreferenceUtil().getDeviceSerial());
            params.putString("ua", mService.getPreferenceUtil().getClient_ua());

            // Failures are only logged, and the message is abandoned either way.
            HttpManager.post("http://api.pushservice.example/2/push/unregister", params, mService);
        } catch (Exception e) {
            LogUtil.debug("reportUnRegister ex:" + e.toString());
        }
    }

    private class RetryRunable implements Runnable {

        private final ServiceMsg mServiceMsg;

        public RetryRunable(ServiceMsg serviceMsg) {
            mServiceMsg = serviceMsg;
        }

        @Override
        public void run() {
            // Runs on mHandler's thread; the count is raised before re-queueing, so checkAndRetry
            // sees this attempt.
            mServiceMsg.addRetryCount();
            mMsgQueue.add(mServiceMsg);
            LogUtil.debug("retry appid:" + mServiceMsg.getAppId() + " retrycount: " + mServiceMsg.getRetryCount());
        }

    }
}
