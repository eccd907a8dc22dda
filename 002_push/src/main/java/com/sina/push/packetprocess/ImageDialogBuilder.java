/*
 * Shows a system-level alert dialog holding the push image from MPS data. Tapping the positive
 * button downloads the apk described by the packet's first action on a pool thread. An inner
 * listener mirrors that download in one notification: preDownloadApk creates it, downloadingApk
 * updates it, and postDownloadApk turns it into a tap-to-install entry. The three callbacks share
 * one builder and notification id.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sina.push.concurrent.PushThreadPool;
import com.sina.push.net.http.HttpManager;
import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.IOException;

/**
 * 动作6：图片对话框（图片地址在MPS.data），下载按钮下载动作参数中的apk并在通知栏显示进度
 */
public class ImageDialogBuilder {

    /**
     * apk下载进度回调
     */
    public interface DownloadApkNotifyListener {
        /**
         * Must be called first, because the listener creates its notification id and builder here
         * and the other two callbacks use them.
         */
        void preDownloadApk(String apkFileName);

        /**
         * percent is drawn against a maximum of 100, so values from 0 to 100 fill the bar.
         */
        void downloadingApk(int percent);

        void postDownloadApk(Uri apkUri);
    }

    private static final String DOWNLOAD = "下载";
    private static final String CLOSE = "关闭";

    private Context mContext;
    private PushDataPacket mPacket;
    private NotificationManager mNotificationManager;

    public ImageDialogBuilder(Context context, PushDataPacket packet) {
        mContext = context;
        mPacket = packet;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void show() {
        MPS mps = mPacket.getMPS();
        // Only the first action is used; the download works from its arguments.
        final ACTS act = mPacket.getACTS().get(0);
        ImageView image = new ImageView(mContext);
        image.setImageBitmap(SinaPushUtil.loadBitmap(mps.getData()));
        // A missing or empty bt falls back to the default download label.
        String button = TextUtils.isEmpty(mps.getActButton()) ? DOWNLOAD : mps.getActButton();
        // The title uses only the first title argument: with args ["a","b"], the format "%1$s"
        // yields "a".
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(String.format("%1$s", mps.getTitleArgs().toArray()))
                .setView(image)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // onClick runs on the main thread, so the network download is handed to
                        // the pool; an IOException from it is only logged.
                        PushThreadPool.getInstance().executeRunnable(new Runnable() {
                            public void run() {
                                try {
                                    // A new listener per click gives each download its own
                                    // notification id and builder.
                                    HttpManager.downloadApk(act, new ApkDownloadNotification());
                                } catch (IOException e) {
                                    LogUtil.error("download apk failed", e);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(CLOSE, null)
                .create();
        // This window type lets the dialog appear without an activity window, as when it is shown
        // with a broadcast receiver's context.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    /**
     * 在通知栏显示apk下载进度
     */
    private class ApkDownloadNotification implements DownloadApkNotifyListener {

        private NotificationCompat.Builder mNotifyBuilder;
        /**
         * Set in preDownloadApk and reused by every later update, so all callbacks edit the same
         * notification.
         */
        private int mNotifyId;

        @Override
        public void preDownloadApk(String apkFileName) {
            // Ids come from the shared counter so this notification does not replace another one.
            mNotifyId = NotificationProcessManager.getInstance(mContext).genenateNotifyId();
            // Progress starts at 0 of 100 with a determinate bar.
            mNotifyBuilder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(mContext.getApplicationInfo().icon)
                    .setContentTitle(apkFileName)
                    .setProgress(100, 0, false);
            mNotificationManager.notify(mNotifyId, mNotifyBuilder.build());
        }

        @Override
        public void downloadingApk(int percent) {
            // Relies on preDownloadApk having created the builder; reusing the same id updates the
            // existing notification in place.
            mNotifyBuilder.setProgress(100, percent, false).setContentText(percent + "%");
            mNotificationManager.notify(mNotifyId, mNotifyBuilder.build());
        }

        /**
         * 下载完成：点击通知安装apk
         */
        @Override
        public void postDownloadApk(Uri apkUri) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK is required to start an activity from a non-activity context.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A max of 0 with a determinate bar removes the progress bar, and auto-cancel
            // dismisses the notification once tapped. Using the notification id as the request
            // code keeps each download's PendingIntent separate.
            mNotifyBuilder.setProgress(0, 0, false).setContentText("100%").setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(mContext, mNotifyId, install, 0));
            mNotificationManager.notify(mNotifyId, mNotifyBuilder.build());
        }
    }
}
