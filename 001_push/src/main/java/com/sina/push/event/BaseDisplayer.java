/*
 * Picks the notification icon for a push packet and holds the title, content and icon state that
 * concrete displayers share. setup looks the packet's app id up in a fixed table, stores the
 * matching drawable id, then passes the packet to the subclass through onSetup. clear forwards to
 * onClear. setup must run before showMessage so that the icon id is ready.
 */
package com.sina.push.event;

import android.content.Context;
import android.content.Intent;

import com.sina.push.response.PushDataPacket;

/**
 * 消息显示器基类，提供统一的消息显示
 */
public abstract class BaseDisplayer
{
    /**
     * Known app ids. Position i here matches position i in icons, so both arrays must keep the
     * same length and order.
     */
    private static final int[] appids = new int[]{1000,1001,1002,1003,1004,1006,1009,1010};
    // 与appids一一对应的图标资源名
    private static final String[] icons = new String[] { "sinapush_sys_icon",
                                                         "sinapush_news_icon",
                                                         "sinapush_blogs_icon",
                                                         "sinapush_tqt_icon",
                                                         "sinapush_weibo_icon",
                                                         "sinapush_weiyou_icon",
                                                         "sinapush_imark_icon",
                                                         "sinapush_kandian_icon"};
    
    private static final String thirdIcon  = "sinapush_3rd_icon";
    protected Context mContext = null;      ///<上下文
    protected String mTitle = "";           //标题
    protected String mContent = "";         ///<消息主体
    protected int mIconResId = 0;          //图标

    /**
     * 消息显示器
     * @param context 上下文
     */
    public BaseDisplayer(Context context)
    {
        mContext = context;
    }
    

    public Context getContext()
    {
        return mContext;
    }

    /**
     * 初始化显示器
     * @param packet 消息数据包
     */
    protected void setup(final PushDataPacket packet)
    {
       int app = packet.getAppID();
       String icon = icons[0];
       
       int i = 0;
       // i is declared outside the loop so its value survives it. It equals appids.length exactly
       // when no id matched: app 1004 stops at i=4 (the weibo icon), while app 2000 runs on to
       // i=8.
       for(; i< BaseDisplayer.appids.length; i++)
       {
           if (app == BaseDisplayer.appids[i])
           {
               icon = BaseDisplayer.icons[i];
           
            break;
           } 
       }
       
       String packageName = mContext.getPackageName();
       // 未知appid使用第三方图标
       if (i == BaseDisplayer.appids.length)
       {
           mIconResId = mContext.getResources().getIdentifier(packageName + ":drawable/" +thirdIcon, null, null);
       }
       else
       {
           mIconResId = mContext.getResources().getIdentifier(packageName + ":drawable/" +icon, null, null);
       }

       // getIdentifier returns 0 when the drawable is missing from the host package, so the system
       // icon is used instead; the id can still be 0 if that drawable is missing too.
       if (mIconResId ==0)
       {
           mIconResId = mContext.getResources().getIdentifier(packageName + ":drawable/" +icons[0], null, null);
       }
       
       // Runs after the icon is resolved, so subclasses may rely on mIconResId.
       onSetup(packet);
    }
   
    /**
     * 清空显示器资源
     */
    void clear()
    {
        onClear();
    }
    
    /**
     * 初始化显示器(子类继承实现)
     * @param packet 消息数据包
     */
    protected abstract void onSetup(final PushDataPacket packet);
    
    /**
     * 清空显示器资源(子类继承实现)
     */
    protected abstract void onClear();
    
    /**
     * 显示消息
     * @param intent 点击消息后的跳转行为
     */
    protected abstract void showMessage(Intent intent);   
}
