/*
 * Prepares a push packet's display action on the caller's thread, stores it under its message ID,
 * and posts only that ID to the service Messenger. handleEvent later removes the event by ID and
 * runs onExecute and then onPostExecute. The concurrent map is the state shared between the two
 * sides.
 */
package com.sina.push.packetprocess;

import android.os.Message;
import android.os.RemoteException;

import com.sina.push.response.PushDataPacket;
import com.sina.push.service.ServiceConnMgr;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息事件管理器：在调用线程准备，再经服务的Messenger回到主线程展示
 */
public class PushPacketProcessManager
{
    /**
     * Keyed by message ID; written by addPushEvent and drained by handleEvent, which may run on
     * different threads.
     */
    private Map<String, APacketProcess> mEvents = null;
    private SinaPushService mService;

    /**
     * 构造函数
     */
    public PushPacketProcessManager(SinaPushService service)
    {
        mService = service;
        mEvents = new ConcurrentHashMap<String, APacketProcess>();
        
    }
    
    /**
     * 添加消息事件：准备失败（如图片下载失败）时不展示
     * @param packet 消息数据包
     */
    public void addPushEvent(PushDataPacket packet)
    {
        String key = packet.getMsgID();
        APacketProcess event = PacketProcessFactory.create(mService, packet);
        packet = null;

        // A null from the factory means no process exists for this packet, so it is dropped.
        if(event == null)
        {
            return;
        }
        /*
         * 初始化事件
         */
        try
        {
            event.onPreExecute();
        }
        catch(Exception e)
        {
            LogUtil.error("prepare push [" + key + "] failed", e);
            // An event whose preparation failed is never stored or posted, so it is never shown.
            return;
        }
        // If two packets share an ID, the later event replaces the earlier one, and only the later
        // one is shown.
        mEvents.put(key, event);
        
        Message m = Message.obtain(null, ServiceConnMgr.MSG_TYPE_ACTIONS);
        m.obj = key;
        
        try
        {
            mService.getServiceConnMgr().getMessenger().send(m);
        }
        catch(RemoteException e)
        {
            e.printStackTrace();
        }
   }
    
    /**
     * 根据消息ID处理事件
     * @param key 消息ID
     */
    public void handleEvent(final String key)
    {
        // remove makes each event run at most once; a repeated key finds nothing and does nothing.
        APacketProcess event = mEvents.remove(key);
        if(event != null)
        {
            /*
            * 显示消息
            */
            event.onExecute();
            /*
            * 销毁事件
            */
            event.onPostExecute();
            event = null;
        }
       
        System.gc();
    }

}
