/*
 * Client-side singleton that turns API calls into Intents for the push service, whose action is
 * "sina.push.action.service." plus the appid. openChannel must come first, because it records the
 * appid used in that action and sets isInit, which close and refreshConnection check. Each Intent
 * carries a channel number, a command code and optional string params.
 */
package com.sina.push;

import android.content.Context;
import android.content.Intent;

import com.sina.push.channel.ChannelManager;
import com.sina.push.mps.MPSChannel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.UnsupportedEncodingException;

/**
 * 主要功能点
 *  1、开启长链接
 *  2、sendCommand
 */
public class PushManager implements IPushMethod{
	public static final int MSG_TYPE_GET_GDID = 1001;
	public static final int MSG_TYPE_MPS_PUSH_DATA = 1002;
	public static final int MSG_TYPE_MPS_PUSH_CONTROL = 1004;
	//获取AID
	public static final int MSG_TYPE_GET_AID = 1005;
	
	public static final int ACTION_OPEN_CHANNEL = 0x01;
	
	/**
	 * Holds the first context ever passed to getInstance; contexts passed to later calls are
	 * ignored.
	 */
	private static PushManager manager = null;
	private Context mContext;
	private int channelCode = -1;
	/**
	 * appid 用于拼接服务的Action: sina.push.action.service.+appid
	 */
	private String appid;
	/**
	 * Static flag set by openChannel and cleared by close; it gates the stop and refresh commands.
	 */
	private static boolean isInit = false;
	
	private PushManager(Context context){
		this.mContext = context;
	}

	public synchronized static PushManager getInstance(Context context){
		if(manager == null){
			manager = new PushManager(context);
		}
		return manager;
	}
	
	/**
	 * openChannel 接口，只包括开启MPS通道，如果有其他通道，需要修改
	 * 
	 * @param params
	 *            {AppID,WM,From}
	 */
	@Override
	public void openChannel(String ... params) {
		isInit = true;
		// Expects exactly {AppID, WM, From}. Any other count sends nothing and leaves appid unset.
		if(params != null && params.length == 3){
			appid = params[0];
			channelCode = 0;//mps channel for default
			if(isInit){
				sendCommand(mContext, channelCode, ChannelManager.CMD_SWITCH_CHANNEL, params);
			}
		}
		
	}
	
	/**
	 * 关闭当前通道
	 */
	@Override
	public void close() {
		LogUtil.info("PushManager.close current channel!");
		if (isInit) {
			isInit = false;
			// Only sent once per open; a second close finds isInit false and does nothing.
			sendCommand(mContext, channelCode, MPSChannel.CMD_STOP);
		}
	}
	
	/**
	 * for mps reconnection
	 */
	@Override
	public void refreshConnection(){
		LogUtil.info("refresh Socket Connection");
		if(isInit){
			// Always addresses channel 0, not channelCode.
			sendCommand(mContext, 0, MPSChannel.CMD_REFRESH_CONNECTION);
		}else{
			LogUtil.warning("channel don't open");
		}
	}
	
	/**
	 * Puts a single param under "key.command.param" and two or more as an array under
	 * "key.command.params"; no params means no param extra. For example, openChannel's three
	 * values travel as the array.
	 */
	private void sendCommand(Context context, int channel, int cmdCode,
			String ... params) {
		LogUtil.info("sendCmd--->[channel=" + channel + ",cmdcode=" + cmdCode
				+ ",params=" + SinaPushUtil.getFormatStrings(params) + "]");

		// Built from the appid recorded by openChannel, so commands reach the service of that app.
		String serviceAction = "sina.push.action.service." + appid;
		Intent cmdIntent = new Intent(serviceAction);
		cmdIntent.putExtra("key.command.channel", channel);
		cmdIntent.putExtra("key.command", cmdCode);
		if (params != null && params.length > 0) {
			if (params.length == 1) {
				cmdIntent.putExtra("key.command.param", params[0]);
			} else {
				cmdIntent.putExtra("key.command.params", params);
			}
		}
		context.startService(cmdIntent);
		
	}

	/**
	 * Decodes the bytes as UTF-8 and forwards them as one string param. If decoding throws, the
	 * command is dropped after logging.
	 */
	private void sendCommand(Context context, int channel, int cmdCode,
			byte[] cmdParam) {
		String cmdParamStr = "";
		try {
			cmdParamStr = new String(cmdParam, "utf-8");
			sendCommand(context, channel, cmdCode, cmdParamStr);
		} catch (UnsupportedEncodingException e) {
			LogUtil.error("Parse parameter: [" + cmdParamStr + "] error!");
		}
	}

}
