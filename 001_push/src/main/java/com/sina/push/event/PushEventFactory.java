/*
 * Chooses the event class for a packet from the display mode in its MPS and creates the matching
 * displayer with it. create is package-private and static, so it is reached only from within
 * com.sina.push.event.
 */
package com.sina.push.event;

import android.content.Context;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

public class PushEventFactory
{
    /** 用户行为显示 */
    public static final byte DISPLAY_BY_USER         = 0;
    /** 通知栏显示 */                      
    public static final byte DISPLAY_BY_NOTIFICATION = 1;
    /** 弹出框显示 */                      
    public static final byte DISPLAY_BY_DIALOG       = 2;
    /** 富文本显示 */                      
    public static final byte DISPLAY_BY_RICH         = 4;
    
    /**
     * 根据数据包的显示方式创建展示消息事件
     * @param context 上下文
     * @param packet  数据包
     * @return        消息事件，用户行为显示时为null
     */
    static BasePushEvent create(final Context context, final PushDataPacket packet)
    {
        BasePushEvent result = null;
        final MPS mps = packet.getMPS();
        // Mode 0 yields null, 1 a notification event and 2 a dialog event. Any other value,
        // including DISPLAY_BY_RICH (4), falls through to DefaultPushEvent, so callers must handle
        // a null result.
        final int display = Integer.valueOf(mps.getDisplay());
        switch(display)
        {
        case DISPLAY_BY_USER:
            break;
        case DISPLAY_BY_NOTIFICATION:
        {
            NotificationDisplayer notification = new NotificationDisplayer(context);
            result = new DisplayByNotification(packet, notification);
            break;
        }
        case DISPLAY_BY_DIALOG:
        { 
            DialogDisplayer dialog = new DialogDisplayer(context);
            result = new DisplayByDialog(packet, dialog);
            break; 
        }
        default:
        {
            result = new DefaultPushEvent(context, packet);
            break;
        }
        }

        return result;
    }
}
