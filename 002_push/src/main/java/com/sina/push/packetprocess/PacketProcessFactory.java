/*
 * Chooses the packet processor for a push packet by its MPS display type, using the byte constants
 * declared here. Types 1, 2, 3, 6 and 7 each map to a processor. Type 0, type 4 and any other
 * value return null, so callers must check the result before running it.
 */
package com.sina.push.packetprocess;

import android.content.Context;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

public class PacketProcessFactory {
    /**
     * MPS display 类型
     */
    public static final byte DISPLAY_NOTHING = 0;
    public static final byte DISPLAY_BY_NOTIFICATION = 1;
    public static final byte DISPLAY_BY_DIALOG = 2;
    public static final byte DISPLAY_BY_SMS = 3;
    public static final byte DISPLAY_BY_MMS = 4;
    public static final byte DISPLAY_BY_DIY_NOTIFICATION = 6;
    public static final byte DISPLAY_BY_SCHEME = 7;


    static APacketProcess create(Context context, PushDataPacket packet) {
        MPS mps = packet.getMPS();
        // Converted to int for the switch; a display of 6 selects NotificationWithImageProcess.
        int display = Integer.valueOf(mps.getDisplay());
        LogUtil.info("display===========" + display);
        switch (display) {
        case DISPLAY_BY_NOTIFICATION:
            return new NotificationProcess(context, packet);
        case DISPLAY_BY_DIALOG:
            return new DialogProcess(context, packet);
        case DISPLAY_BY_SMS:
            return new SmsProcess(context, packet);
        case DISPLAY_BY_DIY_NOTIFICATION:
            return new NotificationWithImageProcess(context, packet);
        case DISPLAY_BY_SCHEME:
            return new SchemeProcess(context, packet);
        // DISPLAY_NOTHING, DISPLAY_BY_MMS and unknown values reach this break and return null.
        default:
            break;
        }
        return null;
    }
}
