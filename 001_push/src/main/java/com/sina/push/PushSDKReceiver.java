/*
 * Handles connectivity and boot broadcasts. A connectivity change always refreshes NetworkState.
 * When push is enabled in preferences, either event also starts the service after a delay,
 * carrying the matching ChannelManager command.
 */
package com.sina.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sina.push.channel.ChannelManager;
import com.sina.push.connection.ServiceUtil;
import com.sina.push.net.NetworkState;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

public class PushSDKReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    		String action = intent.getAction();
    		// A broadcast without an action is ignored entirely.
    		if (action != null){
    	            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
    	            	NetworkState.check(context);	
    	            }
                    
               // get system broadcast
                boolean isSystem = true;
                PreferenceUtil mPref = PreferenceUtil.getInstance(context);
                boolean isBootable = mPref.isPushServiceEnabled();
                
                if (isSystem && isBootable) {
                    if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                    	LogUtil.debug("NetWork Changed.");
                    	ServiceUtil.startServiceDelayed(context, ChannelManager.CMD_CONNECTIVITY_CHANGED);
                    }else if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
                    	LogUtil.debug("Boot Completed.");
                    	ServiceUtil.startServiceDelayed(context, ChannelManager.CMD_BOOT_COMPLETE);
                    }
                }
    		}

    }

	

}
