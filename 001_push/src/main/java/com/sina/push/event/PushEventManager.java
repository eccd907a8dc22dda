package com.sina.push.event;

import android.os.Message;
import android.os.RemoteException;

import com.sina.push.response.PushDataPacket;
import com.sina.push.service.SinaPushService;

import java.util.HashMap;

/**
 * 消息事件管理器
 */
public class PushEventManager
{
    private HashMap<String, BasePushEvent> mEvents = null;
    private SinaPushService mService;

    /**
     * 构造函数
     */
    public PushEventManager(SinaPushService service)
    {
        mService = service;
        mEvents = new HashMap<String, BasePushEvent>();
        
    }
    
    /**
     * 添加消息事件
     * @param packet 消息数据包
     */
    public void addPushEvent(PushDataPacket packet)
    {
        String key = packet.getMsgID();
        BasePushEvent event = PushEventFactory.create(mService, packet);
        packet = null;

        if(event == null)
        {
            return;
        }
        /*
         * 初始化事件
         */
        event.setup();
        mEvents.put(key, event);
        
        Message m = Message.obtain(null, 7);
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
        BasePushEvent event = mEvents.remove(key);
        if(event != null)
        {
            /*
            * 显示消息
            */
            event.display();
            /*
            * 销毁事件
            */
            event.clear();
            event = null;
        }
       
        System.gc();
    }

}
