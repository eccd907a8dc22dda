/*
 * Dialog-based event. During setup it builds an intent from the packet's action list and extras,
 * and display passes that intent to its displayer.
 */
package com.sina.push.event;

import android.content.Intent;
import android.os.Bundle;

import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;

import java.util.ArrayList;

public class DisplayByDialog extends BasePushEvent
{
    private Intent intent = null;
    
    public DisplayByDialog(PushDataPacket packet, DialogDisplayer displayer)
    {
        super(packet, displayer);
    }

    @Override
    public void onSetup()
    {
        setupActs(mPacket.getACTS(), mPacket.getExtra());
    }

    @Override
    protected void onClear()
    {
        intent = null;
    }

    @Override
    public void display()
    {
        mDisplayer.showMessage(intent);
    }

    private void setupActs(final ArrayList<ACTS> actsList, final Bundle extra)
    {
        // With no action list the intent stays null, and display passes null.
        if(actsList == null)
        {
            return;
        }
        
        // Each action overwrites intent, so only the last entry is kept.
        for(ACTS act : actsList)
        {
            intent = getAction(act, extra);
        }
    }
}
