/*
 * Dispatches queued service messages to client apps on a background worker thread. insertMessage
 * enqueues a message and starts the worker if it is not running. The worker blocks on the queue
 * and lets onHandle keep push data meant for this SDK. Everything else goes out through the client
 * Messenger that ServiceConnMgr registered in its shared mClients map. When no Messenger is
 * registered, the target's service is started by action and the message is re-queued after a
 * delay, up to a retry cap; the map entry is dropped once booting fails or retries run out.
 */
package com.sina.push.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sina.push.net.HttpManager;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageHandler {
    /**
     * Unbounded queue; take() parks the worker until a message arrives, so an idle worker costs
     * nothing.
     */
    private LinkedBlockingQueue<ServiceMsg> mMsgQueue = new LinkedBlockingQueue<ServiceMsg>();
    
    private SinaPushService mService = null;
    /**
     * Volatile because the worker thread, insertMessage callers and stopHandle all read and write
     * it from different threads.
     */
    private volatile boolean mIsRunning = false;
    private Thread mThread = null;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs this object;
     * retries run there, not on the worker.
     */
    private Handler mHandler = new Handler();
    /**
     * Milliseconds a message waits before it is put back on the queue.
     */
    private final int RETRY_INTERVAL = 1000;
    /**
     * A message whose retry count has reached 20 is no longer re-queued, and its client entry is
     * removed instead.
     */
    private final int MAX_RETRY_NUM = 20;
    
    public MessageHandler(SinaPushService service) {
        this.mService = service;
    }
    
    /**
     * Sets the flag before starting the thread, so a later insertMessage sees it as running and
     * does not spawn a second worker.
     */
    public void startHandle() {
        mIsRunning = true;
        mThread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    // handleMessages only returns on interrupt or a null client map, so this loop
                    // and its sleep matter only after such a return.
                    while(mIsRunning) {
                            handleMessages();
                            Thread.sleep(500);
                    }
                } catch(InterruptedException ex){
                } catch(Exception ex) {
                    ex.printStackTrace();
                    LogUtil.error("handleMessages ex:" + ex.toString());
                } finally {
                    // 退出时重置状态
                    mIsRunning = false;
                }
            }
        });
        mThread.setName("Dispatch-message");
        mThread.start();
    }
    
    public void stopHandle() {
        // The flag is cleared before the interrupt so that, once the blocked take() breaks out,
        // the outer loop sees false and ends.
        mIsRunning = false;
        mThread.interrupt();
    }
    
    boolean isRunning() { 
        return mIsRunning;
    }
    
    /**
     * Null messages are ignored; the worker is started lazily before the message is enqueued.
     */
    void insertMessage(ServiceMsg sm) {
        LogUtil.debug("--MessageHandler->insertMessage---");
        if (mMsgQueue == null || sm == null) {
            return;
        }
        if (!isRunning()) {
            startHandle();
        }
        mMsgQueue.add(sm);
    }
    
    private void handleMessages() {
        LogUtil.debug("handleMessages...");
        // Reads the map reference once; ServiceConnMgr adds and removes entries in it as clients
        // register and unregister.
        Map<String, Messenger> clients = mService.getServiceConnMgr().mClients;
        if(mMsgQueue == null || clients == null) {
            return;
        }
        for(;;) {
            LogUtil.debug("--MessageHandler->handleMessages---");
            ServiceMsg sm = null;
            try {
                sm = mMsgQueue.take();
            } catch (InterruptedException ex) {
                LogUtil.debug("mMsgQueue take interrupt : " + ex.getMessage());
                break;
            }
            LogUtil.debug( "dispatch msg server-appid=" + mService.getServiceInfo().getAppId() +
                            " client-appid=" + sm.getAppId() + "  mMsgQueue.size=" + mMsgQueue.size());
            // onHandle returns true only when the SDK consumed the message itself, so nothing is
            // sent to a client.
            if(!onHandle(sm)){
                String appid = sm.getAppId();
                Messenger messenger = clients.get(appid);
                if (messenger != null) {
                    LogUtil.debug("appid=" + appid + " 's messnger not null");
                    // The receiver sees the message type as what and the message params as its
                    // data bundle.
                    Message msg = Message.obtain(null, sm.getType());
                    msg.setData(sm.getParams());
                    try {
                        messenger.send(msg);
                    } catch (RemoteException ex) {
                        LogUtil.error("dispatchMessage ERR! " + ex.getMessage());
                        // A dead remote is dropped so the next message for this app takes the boot
                        // path below.
                        clients.remove(appid);
                    }
                } else {
                    // boot app 和 slave
                    if (mService.getServiceConnMgr().isMyAppId(appid)) {
                        LogUtil.debug("boot my app");
                        String action = "sina.push.action.msgreceive."+sm.getAppId();
                        // The message is re-queued only if a service resolved and was started,
                        // giving it a second to register before the next attempt. Example: a retry
                        // count of 19 still passes the check, but once the count reaches 20 the
                        // entry is removed.
                        if (bootApp(action) && sm.getRetryCount() < MAX_RETRY_NUM) {
                            mHandler.postDelayed(new RetryRunable(sm), RETRY_INTERVAL);
                        } else {
                            clients.remove(appid);
                        }
                    } else {
                        LogUtil.debug("boot other service");
                        String action = "sina.push.action.service." + sm.getAppId();
                        if (bootSlave(action) && sm.getRetryCount() < MAX_RETRY_NUM) {
                            mHandler.postDelayed(new RetryRunable(sm), RETRY_INTERVAL);
                        } else {
                            clients.remove(appid);
                        }
                    }
                    
                }
            }
        }
    }
    
    /**
     * Push data addressed to this service's own app id and not flagged for the app is consumed
     * here. Push data for apps and GdidServiceMsg return false and are dispatched. Any other
     * message type returns true, so it is never sent to a client.
     */
    private boolean onHandle(ServiceMsg sm) {
        LogUtil.debug("onHandle...");
        if(sm instanceof PushDataServiceMsg){
            // 如果是sdk处理，返回true；由应用处理则返回false
            PushDataServiceMsg pdsm = (PushDataServiceMsg)sm;
            boolean isHandleByApp = pdsm.getPayload().isHandleByApp();
            boolean isMyAppId = mService.getServiceConnMgr().isMyAppId(pdsm.getAppId());
            if(!isHandleByApp && isMyAppId){
                LogUtil.debug("SDK handle msg...");
                PushDataPacket packet = pdsm.getPayload();
                mService.getPacketProcessManager().addPushEvent(packet);
            }else{
                // 再重新定向到应用
                return false;
            }
        } else if(sm instanceof GdidServiceMsg){
            LogUtil.debug("send gdid...");
            return false;
        }
        return true;
    }
    
    /**
     * attention 程序没对跑 主动给它启动起来。当然有可能影响其他应用。
     */
    private boolean bootSlave(String action) {
        LogUtil.debug("boot slave action:" + action);
        Intent service = new Intent(action);
        PackageManager pm = mService.getPackageManager();
        // Only whether any service resolves for the action matters; the resolved entries are not
        // inspected.
        List<ResolveInfo> result = pm.queryIntentServices(service, 1);
        if (result.size() > 0) {
            LogUtil.debug("boot startService");
            mService.startService(service);
            return true;
        } else {
            LogUtil.debug("can't find slave service");
            // Unlike bootApp, a missing slave service is reported to the server as unregistered.
            reportUnRegister(action);
            return false;
        }
        
    }
    
    /**
     * Same resolve-then-start check as bootSlave, used for this service's own app; a failure is
     * not reported.
     */
    private boolean bootApp(String action) {
        LogUtil.debug("boot app action:" + action);
        Intent service = new Intent(action);
        PackageManager pm = mService.getPackageManager();
        List<ResolveInfo> result = pm.queryIntentServices(service, 1);
        if (result.size() > 0) {
            LogUtil.debug("boot app msgrecv service");
            mService.startService(service);
            return true;
        } else {
            LogUtil.debug("can't find app msg recv service");
            return false;
        }
    }
    
    private void reportUnRegister(String action) {
        try{
            // Recovers the app id by stripping the service action prefix that bootSlave's caller
            // added.
            String appId = action.replace("sina.push.action.service.", "");
            Bundle params = new Bundle();
            params.putString("app_id", appId);
            params.putString("device_id", mService.getPreferenceUtil().getGdid());
            params.putString("device_serial", mService.getPreferenceUtil().getDevice_serial());
            params.putString("ua", mService.getPreferenceUtil().getClient_ua());
            HttpManager.post("http://push-api.example/2/push/unregister", params);
        }catch(Exception ex){
            LogUtil.debug("reportUnRegister ex:" + ex.toString());
        }
    }
    
    /**
     * Runs on mHandler's thread; it increments the count before re-enqueuing, so the cap check in
     * handleMessages sees the new count.
     */
    private class RetryRunable implements Runnable {
        private final ServiceMsg mServiceMsg;
        
        public RetryRunable(ServiceMsg sm) {
            this.mServiceMsg = sm;
        }
        
        @Override
        public void run() {
            mServiceMsg.addRetryCount();
            mMsgQueue.add(mServiceMsg);
            LogUtil.debug("retry appid:" + mServiceMsg.getAppId() + " retrycount: " + mServiceMsg.getRetryCount());
        }
    }
}
