/*
 * Picks the message text in onPreExecute and opens the SMS composer with it in onExecute, so
 * onPreExecute must run first.
 */
package com.sina.push.packetprocess;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

/**
 * 短信方式展示消息：打开短信编辑界面，正文为push内容
 */
public class SmsProcess extends APacketProcess {

    private Context mContext;
    private String mContent;

    public SmsProcess(Context context, PushDataPacket packet) {
        super(context, packet);
        mContext = context;
    }

    @Override
    public void onPreExecute() {
        MPS mps = mPacket.getMPS();
        // Type 0 takes data and any other type takes desc, the same rule MPS documents.
        mContent = mps.getType() == 0 ? mps.getData() : mps.getDesc();
    }

    @Override
    public void onExecute() {
        // "smsto:" with no number opens a compose screen with an empty recipient, and sms_body
        // pre-fills the text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", mContent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no SMS app exists, the error is logged and the message is dropped.
            LogUtil.error(e.getMessage());
        }
    }

    @Override
    public void onPostExecute() {

    }
}
