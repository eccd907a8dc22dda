/*
 * Keeps one shared instance whose synchronized counter yields a new notification id on every call,
 * so threads never receive the same id.
 */
package com.sina.push.packetprocess;

import android.content.Context;

/**
 * 通知id分配：从创建时的秒数起递增，服务重启后也不与之前的通知重复
 */
public class NotificationProcessManager {

    private static NotificationProcessManager instance = null;
    private int mNotifyId = (int) (System.currentTimeMillis() / 1000);

    public static synchronized NotificationProcessManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationProcessManager();
        }
        return instance;
    }

    public synchronized int genenateNotifyId() {
        // Pre-increment: a counter seeded at second N returns N+1, then N+2.
        return ++mNotifyId;
    }
}
