/*
 * Turns a push packet of the custom image display type into a notification drawn with a custom
 * layout over a background picture. onPreExecute fills the fields: title, description, icon
 * (falling back straight to the app icon), click intent and the first action's function name. It
 * also downloads the MPS data URL as the background when it starts with "http", and throws if
 * either download fails. onExecute builds the Notification through its public fields, without a
 * builder, and relies on those fields having been set first.
 */
package com.sina.push.packetprocess;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
import com.sina.push.utils.SinaPushUtil;

public class NotificationWithImageProcess extends APacketProcess {

    private Context mContext;
    private NotificationManager mNotificationManager;

    private int mIconResId = 0;
    private String mTitle;
    private String mContent;
    private Intent mActionIntent;
    private String mActFuncName;
    private String mBackGroundUrl;
    /**
     * Null when the data is not an http URL; buildNotification then leaves the background view
     * unset.
     */
    private Bitmap mBackGroundBitmap;

    public NotificationWithImageProcess(Context context, PushDataPacket packet) {
        super(context, packet);
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onPreExecute() {
        MPS mps = mPacket.getMPS();

        mTitle = String.format("%1$s", mps.getTitleArgs().toArray());
        // The text is always the description here, since the data field is read as an image URL
        // below.
        mContent = mps.getDesc();

        String iconName = mps.getIcon();
        if (!TextUtils.isEmpty(iconName)) {
            if (iconName.contains(".")) {
                iconName = iconName.substring(0, iconName.indexOf("."));
            }
            mIconResId = mContext.getResources().getIdentifier(
                    new StringBuilder(mContext.getPackageName()).append(":drawable/")
                            .append(iconName).toString(), null, null);
        }

        // 如果MPS中指定的icon不在包content中,使用application本身的icon
        if (mIconResId == 0) {
            // This stays 0 only if the application also has no icon, and then onExecute skips
            // posting.
            mIconResId = mContext.getApplicationInfo().icon;
        }

        mActionIntent = APacketProcess.getActionIntent(mPacket);

        if (null != mPacket.getACTS() && mPacket.getACTS().size() > 0) {
        	  mActFuncName = mPacket.getACTS().get(0).getFunName();
        }

        // For function "6" the same data URL is downloaded twice: once here as the dialog image
        // and again below as the background.
        if ("6".equals(mActFuncName)) {
            // 此处应该设置一个不会被系统拦截的Action,作为中转

            mActionIntent.setAction("com.sina.showdialog.action."
                    + PreferenceUtil.getInstance(mContext).getAppid());
            mActionIntent.putExtra("key.packet", mPacket);

            String show_ImageUrl = mps.getData();
            LogUtil.verbose("NotificationProcess mImageUrl : " + show_ImageUrl);
            Bitmap bitmap = SinaPushUtil.loadBitmap(show_ImageUrl);

            // record access url
            PushLogMgr.getInstance(mContext).recordNetUrL(show_ImageUrl);

            if (bitmap == null) {
                throw new IllegalArgumentException("load bitmap fail");
            }
        }

        mBackGroundUrl = mps.getData();
        if (mBackGroundUrl != null && mBackGroundUrl.length() > 0 && mBackGroundUrl.startsWith("http")) {
            LogUtil.verbose("NotificationProcess backGround_ImageUrl : " + mBackGroundUrl);
            mBackGroundBitmap = SinaPushUtil.loadBitmap(mBackGroundUrl);

            // record access url
            PushLogMgr.getInstance(mContext).recordNetUrL(mBackGroundUrl);

            if (mBackGroundBitmap == null) {
                // Thrown after the URL is recorded, so a failed background download stops
                // onPreExecute before any notification is built.
                throw new IllegalArgumentException("load backGround bitmap fail");
            }
        }
    }

    @Override
    public void onExecute() {
        if (mIconResId == 0) {
            return;
        }
        buildNotification();
    }

    /***
     * 构建mps类型为显示内容为图片的通知
     */
    private void buildNotification() {
        // 建立Notification对象
        Notification mNotification = new Notification(mIconResId, mContent, System.currentTimeMillis());

        // Sound handling matches NotificationProcess: a name found under raw becomes an
        // android.resource URI; otherwise the default sound flag is set.
        if (!TextUtils.isEmpty(mPacket.getMPS().getSound())) {
            String soundName = mPacket.getMPS().getSound();
            if (soundName.contains(".")) {
                soundName = soundName.substring(0, soundName.indexOf("."));
            }
            int mSoundId = mContext.getResources().getIdentifier(
                    new StringBuilder(mContext.getPackageName()).append(":raw/").append(soundName)
                            .toString(), null, null);
            if (mSoundId == 0) {
                mNotification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                mNotification.sound = Uri.parse("android.resource://"
                        + new StringBuilder(mContext.getPackageName()).append("/")
                                .append(mSoundId).toString());
            }
        }

        if (mPacket.getMPS().getVibrate() == 1) {
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        // 可以点击 在通知栏取消
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        // The LED blinks green, 2000 ms on and 3000 ms off. It shows only because FLAG_SHOW_LIGHTS
        // is OR-ed in after flags was assigned.
        mNotification.ledARGB = Color.GREEN;
        // 指示灯熄灭时间
        mNotification.ledOffMS = 3000;
        // 指示灯亮起时间
        mNotification.ledOnMS = 2000;
        // 显示指示灯
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // The mps_notification layout and the view IDs below are looked up in the host app;
        // getResIdByName returns 0 for any that are missing.
        int layoutId = getResIdByName("mps_notification", "layout");
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), layoutId);
        // With no downloaded background the resize input is null; the background view is set only
        // when a bitmap comes back.
        Bitmap bg_bitmap = SinaPushUtil.resizeBitmap(mContext, mBackGroundBitmap);
        if (bg_bitmap != null) {
            contentView.setImageViewBitmap(getResIdByName("notification_background", "id"), bg_bitmap);
        }
        // 通知显示的图标
        contentView.setImageViewResource(getResIdByName("notification_icon", "id"), mIconResId);
        contentView.setTextViewText(getResIdByName("notification_title", "id"), mTitle);
        contentView.setTextViewText(getResIdByName("notification_name", "id"), mContent);
        mNotification.contentView = contentView;
        // The same ID serves as request code and notification ID, so each notification
        // keeps its own intent extras.
        int notifyID = NotificationProcessManager.getInstance(mContext).genenateNotifyId();
        // 获得PendingIntent
        PendingIntent contentIntent = null;
        // Function "6" goes out as a one-shot broadcast; any other click starts an activity.
        if ("6".equals(mActFuncName)) {
            contentIntent = PendingIntent.getBroadcast(mContext, notifyID, mActionIntent, PendingIntent.FLAG_ONE_SHOT);
        } else {
            contentIntent = PendingIntent.getActivity(mContext, notifyID, mActionIntent, 0);
        }
        mNotification.contentIntent = contentIntent;
        // 把Notification传递给NotificationManager
        mNotificationManager.notify(notifyID, mNotification);
    }

    @Override
    public void onPostExecute() {

    }

    /**
     * Same lookup as the <package>:type/name form: ("notification_icon", "id") resolves
     * <package>:id/notification_icon, or 0.
     */
    private int getResIdByName(String resName, String type) {
        return mContext.getResources().getIdentifier(resName, type, mContext.getPackageName());
    }

}
