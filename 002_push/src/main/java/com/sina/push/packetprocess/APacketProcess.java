/*
 * Base for the ways a push packet is shown, plus static helpers. One helper turns the packet's
 * acts into the Intent run on click; the other builds the broadcast sent when the notification is
 * cleared. The constructor stores the context in a static field shared by all instances and used
 * by the helpers. At least one process must therefore be constructed before a helper is called,
 * and the most recent constructor's context is the one used.
 */
package com.sina.push.packetprocess;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.sina.push.channel.MPSChannel;
import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.PreferenceUtil;

/**
 * push数据包的展示过程：onPreExecute在后台线程准备，onExecute与onPostExecute在主线程展示
 */
public abstract class APacketProcess {

    /**
     * Static, so every constructor call overwrites it for all instances and for the static
     * helpers.
     */
    private static Context sContext;
    protected PushDataPacket mPacket;

    public APacketProcess(Context context, PushDataPacket packet) {
        sContext = context;
        mPacket = packet;
    }

    public abstract void onPreExecute();

    public abstract void onExecute();

    public abstract void onPostExecute();

    /**
     * 点击push后的跳转Intent：取最后一个动作的结果（其无法解析时为空Intent），带上点击反馈所需的来源标记及msgid
     */
    public static Intent getActionIntent(PushDataPacket packet) {
        Intent result = null;
        // Every act is resolved and each result overwrites the previous one. For example, a
        // browser act followed by a run-program act whose activity is not exported ends with null,
        // which becomes an empty Intent.
        for (ACTS act : packet.getACTS()) {
            result = getAction(packet, act, packet.getExtra());
        }
        if (result == null) {
            result = new Intent();
        }
        // The extra keys carry the appid suffix, so the marks of each app that uses the SDK have
        // distinct names.
        String appid = PreferenceUtil.getInstance(sContext).getAppid();
        result.putExtra(MPSChannel.KEY_NOTIFICATION_FROM_SINA_MPS_PREFIX + appid, true);
        result.putExtra(MPSChannel.KEY_NOTIFICATION_DATA_FROM_SINA_MPS_PREFIX + appid, packet.getMsgID());
        return result;
    }

    /**
     * 通知被清除时发出的广播，MPSChannel据此发送删除反馈
     */
    public static PendingIntent getNotifyDeleteIntent(String msgID) {
        String appid = PreferenceUtil.getInstance(sContext).getAppid();
        Intent intent = new Intent(MPSChannel.NOTIFICATION_DELETE_ACTION_PREFIX + appid);
        intent.putExtra(MPSChannel.KEY_NOTIFICATION_DATA_FROM_SINA_MPS_PREFIX + appid, msgID);
        // The request code is the hash of the msgID string, and a null msgID hashes as "null".
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. Different
        // msgIDs get separate PendingIntents unless their hashes collide.
        return PendingIntent.getBroadcast(sContext, String.valueOf(msgID).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 获取acts跳转行为
     * @return 跳转的Intent，无法解析时为null
     */
    private static Intent getAction(PushDataPacket packet, ACTS act, Bundle extra)
    {
        Intent result = null;
        try
        {
            if (act != null )
            {
                String funname = act.getFunName();
                // Fun name "2" needs two args, the package and the activity. A missing activity
                // makes getActivityInfo throw NameNotFoundException, which the catch below turns
                // into null. An activity that is not exported also gives null.
                if("2".equals(funname)) //运行程序
                {
                    String packageName = act.getArgs().get(0);
                    String activityName = act.getArgs().get(1);
                    
                    ActivityInfo info = sContext.getPackageManager()
                            .getActivityInfo(new ComponentName(packageName, activityName), 0);
                    if(info != null && info.exported)
                    {
                        result = new Intent();
                        result.setClassName(packageName, activityName);  
                        if(extra!=null)
                        {
                            // The packet's extras travel to the started activity.
                            result.putExtras(extra);
                        }
                    }
                }
                else if("3".equals(funname)) //应用市场
                {
                    String value = act.getArgs().get(0);                  
                    // An empty or null market id falls back to the packet's numeric appid.
                    if(value == null || value.length() == 0)
                    {
                        value = String.valueOf(packet.getAppID());
                    }      
                    result = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id="+value));
                }
                else if("4".equals(funname)) //浏览器
                {
                    String url = act.getArgs().get(0);
                  
                    // A missing arg or null url throws. The catch below turns that into a null
                    // result.
                    result = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Fun names other than "2", "3" and "4" give null.
        return result;
    }
}
