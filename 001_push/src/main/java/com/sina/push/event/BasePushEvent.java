/*
 * Pairs a push packet with a displayer and drives their lifecycle. setup prepares the displayer
 * first, then the content, then the subclass. display is left to subclasses. clear releases the
 * subclass state, the packet and the displayer.
 */
package com.sina.push.event;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

/**
 * 消息事件的基类
 */
public abstract class BasePushEvent
{
    protected PushDataPacket mPacket = null;
    protected BaseDisplayer mDisplayer = null;

    /**
     * 消息事件构造方法
     * @param packet 消息数据包
     * @param displayer 消息呈现器
     */
    public BasePushEvent(PushDataPacket packet, BaseDisplayer displayer)
    {
        mPacket = packet;
        mDisplayer = displayer;
    }

    /**
     * 初始化消息事件
     */
    public void setup()
    {
        mDisplayer.setup(mPacket);
        setupContent();
        onSetup();
    }

    /**
     * 清空消息事件
     */
    public void clear()
    {
        // onClear runs before the fields are nulled so that subclasses can still reach them. After
        // clear, calling setup or display would dereference a null displayer.
        onClear();
        mPacket = null;
        mDisplayer.clear();
        mDisplayer = null;
    }

    /**
     * 展现消息数据
     */
    public abstract void display();

    /**
     * 配置消息内容(通常是content字段)
     */
    protected void setupContent()
    {
        MPS mps = mPacket.getMPS();
        int contentType = mps.getType();
        switch(contentType)
        {
        default: 
            break;
        }
    }

    /**
     * 初始化事件(子类继承实现)
     */
    protected abstract void onSetup();

    /**
     * 清空事件资源(子类继承实现)
     */
    protected abstract void onClear();
}
