/*
 * Sends outbound service messages on a background thread. insertMessage queues each one and starts
 * the worker when none is running, and the worker forwards upload and business messages to the
 * channel manager's MPS send methods. Messages of other types are taken and discarded.
 */
package com.sina.push.service;

import com.sina.push.service.message.BusinessServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.UploadServiceMsg;
import com.sina.push.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息发送分发处理
 *
 */
public class MessageSendHandler {
    /**
     * Unbounded; messages wait here until a worker takes them, including while a worker is being
     * restarted.
     */
    private LinkedBlockingQueue<ServiceMsg> mMsgQueue = new LinkedBlockingQueue<ServiceMsg>();

    private SinaPushService mService = null;
    private volatile boolean mIsRunning = false;
    private Thread mThread = null;

    public MessageSendHandler(SinaPushService service) {
        mService = service;
    }


    public void startHandle() {
        mIsRunning = true;
        mThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Comparing mThread with the current thread lets a worker exit once
                    // startHandle has replaced it with a newer one.
                    while (MessageSendHandler.this.mIsRunning && mThread == Thread.currentThread()) {
                        handleMessages();
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.error("handleMessages ex:" + e.toString());
                } finally {
                    // A thread that a later start replaced leaves the flag to its successor.
                    if (mThread == Thread.currentThread()) {
                        mIsRunning = false;
                    }
                }
            }

        });
        mThread.setName("Dispatch-message");
        mThread.start();
    }

    public void stopHandle() {
        mIsRunning = false;
        // The interrupt ends a blocking take or the 500 ms sleep, and both paths leave the loop
        // because mIsRunning is now false.
        mThread.interrupt();
    }

    boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Synchronized so two producers cannot both see the handler as stopped and start two workers;
     * the worker may start before the message is queued because take blocks until it arrives.
     */
    synchronized void insertMessage(ServiceMsg sm) {
        LogUtil.debug("--MessageSendHandler->insertMessage---");
        if (mMsgQueue == null || sm == null) {
            return;
        }

        if (!isRunning()) {
            startHandle();
        }
        mMsgQueue.add(sm);
    }

    /**
     * 消息处理分发线程方法
     */
    private void handleMessages() {
        if (mMsgQueue == null) {
            return;
        }
        while (true) {
            LogUtil.debug("--MessageSendHandler(" + mMsgQueue.size() + ")--->handleMessages---waiting");
            ServiceMsg sm = null;
            try {
                sm = mMsgQueue.take();
            } catch (InterruptedException e) {
                LogUtil.debug("mMsgQueue take interrupt : " + e.getMessage());
                return;
            }
            // Taken messages are dropped, not re-queued, while the service is shut down.
            if (mService.isShutDown()) {
                LogUtil.warning("ignore message when ShutDown");
                continue;
            }
            // 开始分发消息
            if (sm != null) {
                LogUtil.debug("MessageSendHandler dispatch messages!");
                // Only these two types are forwarded; any other message is consumed with no
                // effect.
                if (sm.getType() == UploadServiceMsg.TYPE) {
                    // 发送upload消息
                    UploadServiceMsg uploadServiceMsg = (UploadServiceMsg) sm;
                    // 发送upload信息接口
                    mService.getChannelManager().sendUploadMessageViaMPS(
                            uploadServiceMsg.getMessage());
                } else if (sm.getType() == BusinessServiceMsg.TYPE) {
                    mService.getChannelManager().sendBusinessMessageViaMPS(
                            ((BusinessServiceMsg) sm).getBusinessMessage());
                }
            }
        }
    }
}
