/*
 * Shows a push as a system alert dialog, with at most one dialog per appid. onPreExecute reads the
 * title, text, icon and click Intent from the packet and creates the builder. onExecute chooses
 * one or two buttons, dismisses any dialog already showing for the same appid, and shows the new
 * one. onPostExecute drops the packet. Open dialogs and their appids sit in two static lists whose
 * indexes must stay aligned, and the builder is released once no dialog remains.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.WindowManager;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

import java.util.ArrayList;

/**
 * 弹出框方式展示消息
 */
public class DialogProcess extends APacketProcess
{
    //确定按钮
    private static final String VIEW="查看";
    //关闭按钮
    private static final String CLOSE="关闭";
    //对话框模式
    public static final int DIALOG_TYPE_ONE_BUTTON = 1; // 对话框按钮1个
    public static final int DIALOF_TYPE_TWO_BUTTON = 2; // 对话框按钮2个
    //弹出框内容
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    //附加数据字段
    public static final String DATA = "data";
    //行为字段
    public static final String ACT_TYPE = "act_type";
    //行为指定的包名
    public static final String PACKAGE = "package";
    
    /**
     * Parallel static lists shared by all instances: mKeys.get(i) is the appid of mDialogs.get(i).
     * Every add or remove has to touch both lists at the same index.
     */
    private static ArrayList<String> mKeys = new ArrayList<String>(4);
    private static ArrayList<AlertDialog> mDialogs = new ArrayList<AlertDialog>(4);
    /**
     * Created in onPreExecute and used by buildDialog. It is cleared whenever the shared dialog
     * list becomes empty.
     */
    private AlertDialog.Builder builder = null;

    private Context mContext;
    private String mTitle = "";
    private String mContent = "";
    /**
     * 0 means no icon was found, and no icon is set.
     */
    private int mIconResId = 0;
    private Intent mIntent;

    public DialogProcess(Context context, PushDataPacket packet)
    {
        super(context, packet);
        mContext = context;
    }

    @Override
    public void onPreExecute()
    {
       MPS mps = mPacket.getMPS();   
       int contentType = mps.getType();
       // The pattern uses only the first title argument. An empty argument list makes
       // String.format throw MissingFormatArgumentException.
       this.mTitle =  String.format("%1$s",mps.getTitleArgs().toArray());

       // Type 0 shows the data text. Any other type shows the description.
       if(contentType == 0)
       {
           this.mContent = mps.getData();
       }
       else
       {
           this.mContent = mps.getDesc();
       }

       String iconName = mps.getIcon();
       if (!TextUtils.isEmpty(iconName))
       {
           // The name is cut at its first dot, so "logo.png" is looked up as
           // "<package>:drawable/logo". getIdentifier returns 0 when no such drawable exists.
           if (iconName.contains("."))
           {
               iconName = iconName.substring(0, iconName.indexOf("."));
           }
           mIconResId = mContext.getResources().getIdentifier(mContext.getPackageName() + ":drawable/" + iconName, null, null);
       }

       // getActionIntent never returns null. A packet with no usable act gives an Intent holding
       // only the click marks.
       mIntent = APacketProcess.getActionIntent(mPacket);
        
        if(builder == null)
        {
            builder = new AlertDialog.Builder(mContext);
        }
    }

    @Override
    public void onPostExecute()
    {
        // Must run after onExecute, which still reads mPacket.
        mPacket = null;
        
        // The count is taken over the shared static list, so the builder is kept while any dialog
        // is open.
        if(mDialogs.size() == 0)
        {
         builder = null;
        }
    }

    /**
     * 根据按钮配置展示对话框
     */
    @Override
    public void onExecute()
    {
        final Intent intent = mIntent;
        String btn = this.mPacket.getMPS().getActButton();  
        final int type;
        final String button;
        if(btn == null) //BT没有给按钮
        {
           type = DIALOF_TYPE_TWO_BUTTON ;
           button = VIEW;
        }
        else if(btn.equals("")) //BT给的是空串，代表只有一个关闭按钮
        {
           type = DIALOG_TYPE_ONE_BUTTON;
           button = "OK";
        }
        else  //BT给了按钮的提示字符串
        {
           type = DIALOF_TYPE_TWO_BUTTON ;
           button = btn;
        }
        
        /*
         * 动态显示对话框
         *          1、找到对应appid的对话框
         *          2、删除之
         *          3、显示新的对话框
         */
        //1、找到对应appid的对话框
        final int appid = this.mPacket.getAppID();
        // For example, if appid 7 already has a dialog at index 1, that dialog is dismissed and
        // both lists lose index 1 before the new one is added. The break stops the loop right
        // after the removal, so the shifted indexes are never read.
        String appidStr = String.valueOf(appid);
        int size = mKeys.size();
        for(int i=0;i<size;i++)
        {
            if (mKeys.get(i).equals(appidStr))
            {
                mKeys.remove(i);
                
                AlertDialog dlg_pre = mDialogs.remove(i);
                if(dlg_pre != null)
                {
                    dlg_pre.dismiss();
                    dlg_pre = null;
                }
                break;
            }
        }
        
        AlertDialog dlg = buildDialog(type,button,intent);        
        // The system alert window type lets a context that is not an activity show the dialog. The
        // type has to be set before show.
        dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dlg.show();
        
        // The dialog and its key are appended together so their indexes stay equal.
        mDialogs.add(dlg);
        mKeys.add(String.valueOf(appid));
    }
    

    /**
     * 根据不同模式，建立不同的 对话框
     * @param type_mode 对话框模式
     * @param act_button 按钮文字
     * @param intent 点击按钮后的跳转行为
     * @return 对话框
     */
    private AlertDialog buildDialog(int type_mode,String act_button,final Intent intent)
    {
        // The two-button dialog cannot be cancelled, so it closes only through a button. The view
        // button runs the intent and leaves the dialog's list entry in place; the close button
        // removes the entry.
        if(DIALOF_TYPE_TWO_BUTTON==type_mode)
        {// 双按钮模式
            builder.setTitle(this.mTitle)
            .setMessage(this.mContent)
            .setCancelable(false)
            .setPositiveButton(act_button, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // 点击确定按钮
                    excuteAct(intent);
                }
            })
            .setNegativeButton(CLOSE, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    //点击关闭按钮
                    deleteDialog(dialog);
                }
            });
            if(this.mIconResId != 0)
            {
                builder.setIcon(this.mContext.getResources().getDrawable(mIconResId));
            }
        }
        else
        {// 只带一个按钮的模式，确认和关闭合二为一
            // The single button sits in the negative slot and only closes.
            builder.setTitle(this.mTitle)
            .setMessage(this.mContent)
            .setNegativeButton(act_button, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    //点击关闭按钮
                    deleteDialog(dialog);
                }
            });
            if(this.mIconResId != 0)
            {
                builder.setIcon(this.mContext.getResources().getDrawable(mIconResId));
            }
        }

        return builder.create();
    }


    /**
     * 执行点击后的跳转行为
     */
    private void excuteAct(Intent intent)
    {
        // An Intent with no component or action makes startActivity throw
        // ActivityNotFoundException, which is logged. The null check covers callers that pass null
        // directly.
        if(intent !=null)
        {
            try
            {
                //从service中启动Activity需要NEW_TASK标志
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                this.mContext.startActivity(intent);
            }
            catch(ActivityNotFoundException e)
            {
                LogUtil.error(e.getMessage());
            }
        }
    }
   
    
    private void deleteDialog(DialogInterface dialog)
    {
        // The clicked dialog's own entry is removed, whatever its place in the lists.
        int index = mDialogs.indexOf(dialog);
        if (index >= 0)
        {
            mDialogs.remove(index);
            mKeys.remove(index);
        }
        
        dialog.dismiss();
        dialog = null;
        
        // Closing the last open dialog also releases the builder.
        if(mDialogs.size() == 0)
        {
         builder = null;
        }
    }
}
