/*
 * Reads the parcelled packet from the broadcast intent and shows its image dialog using the
 * receiver's context.
 */
package com.sina.push.packetprocess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.response.PushDataPacket;

/**
 * 点击动作为6的通知时，经此广播弹出图片对话框
 */
public class ShowDialogBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushDataPacket packet = intent.getParcelableExtra("key.packet");
        // A broadcast without the "key.packet" extra is ignored.
        if (packet != null) {
            new ImageDialogBuilder(context, packet).show();
        }
    }
}
