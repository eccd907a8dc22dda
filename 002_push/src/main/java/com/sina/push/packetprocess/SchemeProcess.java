/*
 * Opens the URI in MPS data through a VIEW intent that carries the click-feedback extras. The
 * intent is built in onPreExecute and started in onExecute, so onPreExecute must run first.
 */
package com.sina.push.packetprocess;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

/**
 * scheme方式展示消息：打开data中的地址（如 sinaweibo://...），带上点击反馈所需的数据
 */
public class SchemeProcess extends APacketProcess {

    private Context mContext;
    private Intent mIntent;

    public SchemeProcess(Context context, PushDataPacket packet) {
        super(context, packet);
        mContext = context;
    }

    @Override
    public void onPreExecute() {
        mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPacket.getMPS().getData()));
        // The extras come from APacketProcess.getActionIntent for this packet.
        mIntent.putExtras(APacketProcess.getActionIntent(mPacket));
        // NEW_TASK is needed whenever the context is not an activity.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public void onExecute() {
        try {
            mContext.startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            LogUtil.error(e.getMessage());
        }
    }

    @Override
    public void onPostExecute() {

    }
}
