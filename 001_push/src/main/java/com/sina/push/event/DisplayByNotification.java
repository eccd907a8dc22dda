/*
 * Notification-based event. During setup it derives the click intent from the packet's action list
 * and extras, and display hands that intent to the NotificationDisplayer.
 */
package com.sina.push.event;

import android.content.Intent;
import android.os.Bundle;

import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;

import java.util.ArrayList;

public class DisplayByNotification extends BasePushEvent
{
    private Intent mNotificationIntent = null;

    public DisplayByNotification(PushDataPacket packet, NotificationDisplayer player)
    {
        super(packet, player);
    }

    @Override
    public void onSetup()
    {
        setupActs(mPacket.getACTS(), mPacket.getExtra());
    }

    @Override
    protected void onClear()
    {
        mNotificationIntent = null;
    }

    @Override
    public void display()
    {
        // A missing action list leaves the intent null, so an empty Intent is substituted and the
        // pending intent always gets one.
        if(mNotificationIntent == null)
        {
            mNotificationIntent = new Intent();
        }
        mDisplayer.showMessage(mNotificationIntent);
    }

    private void setupActs(final ArrayList<ACTS> actsList, final Bundle extra)
    {
        if(actsList == null)
        {
            return;
        }
        
        // Each action overwrites the previous intent, so the last entry wins.
        for(ACTS act : actsList)
        {
            mNotificationIntent= getAction(act, extra);    
        }
    }
}
