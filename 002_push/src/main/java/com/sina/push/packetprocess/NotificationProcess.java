/*
 * Turns a push packet of the plain notification display type into a system notification, in two
 * phases. onPreExecute reads the packet's MPS into fields: title, content, icon resource, click
 * intent and the first action's function name. For function "6" it also points the intent at a
 * broadcast and loads an image URL, throwing if that fails. onExecute builds the notification from
 * those fields, so it depends on onPreExecute having run first. configPendingIntent and
 * configDefault fill one shared builder, and the ID that configPendingIntent returns is the one
 * passed to notify.
 */
package com.sina.push.packetprocess;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
import com.sina.push.utils.SinaPushUtil;

public class NotificationProcess extends APacketProcess {

    private Context mContext;
    private NotificationManager mNotificationManager;

    /**
     * Zero means no icon was resolved, since getIdentifier returns 0 for a missing resource;
     * onExecute posts nothing while it stays 0.
     */
    private int mIconResId = 0;
    private String mTitle;
    private String mContent;
    private Intent mIntent;
    /**
     * Function name of the packet's first action; it stays null when there are no actions, so
     * every comparison with "6" is then false.
     */
    private String mActFuncName;

    public NotificationProcess(Context context, PushDataPacket packet) {
        super(context, packet);
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    @TargetApi(value = Build.VERSION_CODES.DONUT)
    public void onPreExecute() {
        MPS mps = mPacket.getMPS();
        int contentType = mps.getType();

        // Formats only the first title argument: with args ["News", "x"] the title is "News". An
        // empty list makes String.format throw MissingFormatArgumentException.
        mTitle = String.format("%1$s", mps.getTitleArgs().toArray());
        // Type 0 shows the MPS data as text; any other type shows the description.
        if (contentType == 0) {
            mContent = mps.getData();
        } else {
            mContent = mps.getDesc();
        }

        String iconName = mps.getIcon();
        if (!TextUtils.isEmpty(iconName)) {
            // Drops everything from the first dot, so "alert.png" becomes "alert" and resolves as
            // <package>:drawable/alert.
            if (iconName.contains(".")) {
                iconName = iconName.substring(0, iconName.indexOf("."));
            }
            mIconResId = mContext.getResources().getIdentifier(
                    new StringBuilder(mContext.getPackageName()).append(":drawable/")
                            .append(iconName).toString(), null, null);
        }

        // 如果MPS中指定的icon不在包content中,使用SDK中默认的图标
        if (mIconResId == 0) {
            // On KitKat and later a bundled default drawable is tried first; below KitKat this
            // step is skipped and the chain goes straight to the next name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mIconResId = mContext
                        .getResources()
                        .getIdentifier(
                                new StringBuilder(mContext.getPackageName()).append(":drawable/").append(
                                        "widgets_image_default").toString(), null, null);
            }
            if (mIconResId == 0) {
                // 默认icon,如果该图标也不存在,则使用application本身的icon
                mIconResId = mContext.getResources().getIdentifier(
                        new StringBuilder(mContext.getPackageName()).append(":drawable/")
                                .append("queue_icon_weibo").toString(), null, null);
                if (mIconResId == 0) {
                    // Last resort; if the application has no icon this is also 0 and onExecute
                    // returns early.
                    mIconResId = mContext.getApplicationInfo().icon;
                }
            }
        }

        mIntent = APacketProcess.getActionIntent(mPacket);

        if (null != mPacket.getACTS() && mPacket.getACTS().size() > 0) {
        	  mActFuncName = mPacket.getACTS().get(0).getFunName();
        }
      
        // For function "6" the click becomes a broadcast whose action ends with the stored appid.
        // It carries the whole packet under "key.packet" for the receiver.
        if ("6".equals(mActFuncName)) {
            // 此处应该设置一个不会被系统拦截的Action,作为中转

            mIntent.setAction("com.sina.showdialog.action."
                    + PreferenceUtil.getInstance(mContext).getAppid());
            mIntent.putExtra("key.packet", mPacket);

            // MPS.DATA全部存储imgurl
            String imageUrl = mps.getData();
            LogUtil.verbose("NotificationProcess mImageUrl" + imageUrl);
            // The URL is recorded below before the null check, so it is logged even when the
            // download fails.
            Bitmap bitmap = SinaPushUtil.loadBitmap(imageUrl);

            // record access url
            PushLogMgr.getInstance(mContext).recordNetUrL(imageUrl);

            if (bitmap == null) {
                // Propagates out of onPreExecute, so onExecute's notification is never reached
                // through this path for a failed image.
                throw new IllegalArgumentException("load bitmap fail");
            }
        }
    }

    /**
     * 获取资源ID
     */
    private int getResourceId(String resourceName) {
        // Resolves a view ID in the host app's package, e.g. "notification_title" as
        // <package>:id/notification_title, or 0 if the layout lacks it.
        return mContext.getResources().getIdentifier(
                new StringBuilder(mContext.getPackageName()).append(":id/").append(resourceName)
                        .toString(), null, null);
    }

    /**
     * Applies sound, vibration, auto-cancel, LED and ticker to the builder; default flags are
     * collected in one int and applied once at the end.
     */
    private void configDefault(NotificationCompat.Builder builder) {
        // No default lights: they would replace the green LED set below.
        int defaults = 0;

        if (!TextUtils.isEmpty(mPacket.getMPS().getSound())) {
            String soundName = mPacket.getMPS().getSound();
            if (soundName.contains(".")) {
                soundName = soundName.substring(0, soundName.indexOf("."));
            }
            int mSoundId = mContext.getResources().getIdentifier(
                    new StringBuilder(mContext.getPackageName()).append(":raw/").append(soundName)
                            .toString(), null, null);
            if (mSoundId == 0) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                Uri soundUri = Uri
                        .parse("android.resource://"
                                + new StringBuilder(mContext.getPackageName()).append(
                                        "/").append(mSoundId).toString());
                builder.setSound(soundUri);
            }
        }

        // Only the value 1 turns on default vibration.
        if (mPacket.getMPS().getVibrate() == 1) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        builder.setAutoCancel(true);

        builder.setLights(Color.GREEN, 2000, 3000);

        // Title and content joined by one space, e.g. "News Hello"; this replaces any ticker set
        // earlier on the builder.
        builder.setTicker(new StringBuilder(mTitle).append(" ").append(mContent).toString());
        builder.setDefaults(defaults);
    }

    /**
     * @return default bitmap from the app's drawables, or null
     */
    private Bitmap acquireBitmap() {
        // Stays null if the default drawable is missing or decoding throws, because the exception
        // is swallowed.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory
                    .decodeResource(
                            mContext.getResources(),
                            mContext.getResources().getIdentifier(
                                    new StringBuilder(mContext.getPackageName()).append(":drawable/")
                                            .append("widgets_image_default").toString(), null,
                                    null));
        } catch (Exception e) {
            // do nothing
        }
        return bitmap;
    }

    private void configLargeIcon(NotificationCompat.Builder builder) {
        Bitmap bitmap = acquireBitmap();
        // The large icon is left unset when no default drawable exists.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
    }

    /**
     * Returns the generated ID, which onExecute also passes to notify. Activity intents use it as
     * request code because PendingIntents are matched by intent and request code, not by extras.
     * With a shared code, a later notification would reuse an earlier one's extras. Broadcasts use
     * it too and are one-shot.
     */
    private int configPendingIntent(NotificationCompat.Builder builder) {
        PendingIntent contentIntent = null;
        int notifyID = NotificationProcessManager.getInstance(mContext).genenateNotifyId();
        try {
            if ("6".equals(mActFuncName)) {
                contentIntent = PendingIntent.getBroadcast(mContext, notifyID, mIntent, PendingIntent.FLAG_ONE_SHOT);
            } else {
                contentIntent = PendingIntent.getActivity(mContext, notifyID, mIntent, 0);
            }
        } catch (Exception e) {
            // On failure contentIntent stays null and is still handed to the builder, so the
            // notification is posted without a click action.
            e.printStackTrace();
        }
        builder.setContentIntent(contentIntent);
        // The delete intent, built from the packet's message ID, is what the system sends when the
        // user clears the notification.
        PendingIntent deleteIntent = APacketProcess.getNotifyDeleteIntent(mPacket.getMsgID());
        builder.setDeleteIntent(deleteIntent);
        return notifyID;
    }

    @Override
    public void onExecute() {
        // Covers the case where every icon fallback in onPreExecute resolved to 0, since a
        // notification needs a small icon.
        if (mIconResId == 0) {
            return;
        }

        try {
            // From Gingerbread on, the push_notification_view layout is filled and attached as the
            // content view; older versions get a standard notification with big-text style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { // 2.3
                int layoutId = mContext.getResources().getIdentifier(
                        new StringBuilder(mContext.getPackageName()).append(":layout/")
                                .append("push_notification_view").toString(), null, null);
                RemoteViews contentView = new RemoteViews(mContext.getPackageName(), layoutId);
                contentView.setImageViewBitmap(getResourceId("thumbnail_view"), acquireBitmap());
                contentView.setTextViewText(getResourceId("notification_title"), mTitle);
                contentView.setTextViewText(getResourceId("notification_content"), mContent);
                contentView.setImageViewResource(getResourceId("place_holder"), mIconResId);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
                mBuilder.setSmallIcon(mIconResId);
                mBuilder.setWhen(System.currentTimeMillis());

                mBuilder.getNotification().icon = mIconResId;

                // The pending intent is configured before the defaults on the same builder, and
                // its returned ID is reused for notify.
                int id = configPendingIntent(mBuilder);
                configDefault(mBuilder);
                android.app.Notification notification = mBuilder.build();
                // Assigned after build, so the custom layout replaces whatever content view the
                // builder produced.
                notification.contentView = contentView;
                mNotificationManager.notify(id, notification);

            } else {
                // The ticker set here is overwritten by configDefault with title plus content.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(mIconResId).setContentTitle(mTitle)
                        .setContentText(mContent).setTicker(mContent);
                configDefault(mBuilder);
                configLargeIcon(mBuilder);
                // A style failure is caught on its own, so the notification is still posted
                // without big text.
                try {
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(mContent);
                    mBuilder.setStyle(style);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int id = configPendingIntent(mBuilder);

                mNotificationManager.notify(id, mBuilder.build());
            }
        } catch (Exception e) {
            // Any Exception from building or posting is printed and not rethrown.
            e.printStackTrace();
        }

    }

    @Override
    public void onPostExecute() {

    }

}
