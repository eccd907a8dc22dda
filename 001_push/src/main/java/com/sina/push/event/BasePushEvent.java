package com.sina.push.event;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.sina.push.response.ACTS;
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
    
    
    /**
     * 获取acts跳转行为
     * @return 跳转的Intent，无法解析时为null
     */
    protected Intent getAction(ACTS act, Bundle extra)
    {
        Intent result = null;
        try
        {
            if (act != null )
            {
                String funname = act.getFunName();
                if("2".equals(funname)) //运行程序
                {
                    String packageName = (String)act.getArgs().get(0);
                    String activityName =(String) act.getArgs().get(1);
                    
                    ActivityInfo info = mDisplayer.getContext().getPackageManager()
                            .getActivityInfo(new ComponentName(packageName, activityName), 0);
                    if(info != null && info.exported)
                    {
                        result = new Intent();
                        result.setClassName(packageName, activityName);  
                        if(extra!=null)
                        {
                            result.putExtras(extra);
                        }
                    }
                }
                else if("3".equals(funname)) //应用市场
                {
                    String value = (String) act.getArgs().get(0);                  
                    if(value == null || value.length() == 0)
                    {
                        value = String.valueOf(mPacket.getAppID());
                    }      
                    result = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id="+value));
                }
                else if("4".equals(funname)) //浏览器
                {
                    String url = (String) act.getArgs().get(0);
                  
                    result = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
