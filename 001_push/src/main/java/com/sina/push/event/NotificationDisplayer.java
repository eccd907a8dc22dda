/*
 * Shows a push message as a status-bar notification. onSetup picks the notification id from the
 * packet. showMessage builds the notification from the inherited icon, title and content and posts
 * it under that id, so it must run after setup.
 */
package com.sina.push.event;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.push.response.PushDataPacket;

/**
 * 通知方式展示消息
 */
public class NotificationDisplayer extends BaseDisplayer
{
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private int mNotificationId;

    public NotificationDisplayer(Context context)
    {
        super(context);
    }

    @Override
    protected void onSetup(final PushDataPacket packet)
    {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);     
        
        /*
         * 如果同一个app发来多条消息，若通知id相同，则只会弹出最后一条消息
         * 需要区分同一个app消息的区分id，由appid+_type字段组成通知id
         */
        int app = packet.getAppID();
        Bundle bundle = packet.getExtra();
        String type_id = bundle.getString("_type");

        // For example, app 1001 with _type "7" takes the hash of the string "10017". Without _type
        // the id is the app id itself, so messages from one app replace each other.
        if(type_id != null && type_id.length() > 0)
        {
          String tmp = String.valueOf(app) + String.valueOf(type_id);
          mNotificationId = tmp.hashCode();

        }
        else
        {
        	mNotificationId = Integer.valueOf(app);	
        }
    }

    @Override
    protected void onClear()
    {
        mNotificationManager = null;
        mNotification = null;      
        mNotificationId = 0;
    }

    @Override
    protected void showMessage(final Intent intent)
    {

        mNotification = new Notification(mIconResId, mContent, System.currentTimeMillis());

        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotification.ledARGB = 0xff00ff00;
        mNotification.ledOffMS = 3000;
        mNotification.ledOnMS = 2000;
              
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        

        // The notification id is also the request code, so each id gets its own pending intent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and FLAG_ONE_SHOT lets it
        // fire once.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, mNotificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.setLatestEventInfo(mContext, mTitle,mContent, contentIntent);


        mNotificationManager.notify(mNotificationId, mNotification);
    }
}
