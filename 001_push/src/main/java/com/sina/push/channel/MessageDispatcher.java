/*
 * Client-side routing of messages from the push service to a ReceiverListener. AID messages and
 * action results are handled directly; every other type goes to the Dispatcher of the current
 * channel type. An action result's extra names the channel type, and the dispatcher is replaced
 * when that type changes.
 */
package com.sina.push.channel;

import android.content.Context;
import android.os.Bundle;

import com.sina.push.PushManager;
import com.sina.push.model.ActionResult;
import com.sina.push.receiver.ReceiverListener;
import com.sina.push.receiver.event.ActionEvent;
import com.sina.push.receiver.event.AidEvent;
import com.sina.push.service.message.ActionRltServiceMsg;
import com.sina.push.service.message.AidServiceMsg;
import com.sina.push.utils.LogUtil;

public class MessageDispatcher {

	private Dispatcher dispatcher;
	private Context mContext;

	/**
	 * Starts at 0, so the constructor installs the MPS dispatcher.
	 */
	private int channelType = 0;
	
	public MessageDispatcher(Context context) {
		mContext = context;
		dispatcher = DispatcherFactory.create(context,channelType);
	}

	/**
	 *  分析收到的消息并分发
	 * @param type
	 * @param bundle
	 * @param listener
	 */
	public void onDispatchMessage(int type, Bundle bundle,
			ReceiverListener listener) {
		LogUtil.debug("MessageDispatcher.onDispatch message[type=" + type + "]");
		// 处理AID
		if (PushManager.MSG_TYPE_GET_AID == type) {
			try {
				AidServiceMsg asm = new AidServiceMsg();
				asm.parserFromBundle(bundle);
				String aid = asm.getAid();
				LogUtil.info("ServiceReceiver GET_AID: " + aid);
				listener.onReceiveEvent(new AidEvent(aid));
			} catch (Exception e) {
				// A failed AID parse is logged and the listener is not called.
				LogUtil.error(e.getMessage());
			}
		} else if (1 == type) {
			// 处理ACTION_RESULT
			ActionRltServiceMsg sm = new ActionRltServiceMsg();
			sm.parserFromBundle(bundle);
			ActionResult ar = sm.getResult();
			LogUtil.info("ServiceReceiver ACITON_RESULT: " + ar);
			listener.onReceiveActionEvent(new ActionEvent(ar));
			// The extra carries the requested channel number as a string; for example, "0" keeps
			// the current MPS dispatcher.
			switchDispatcher(ar.getExtra());
		} else {
			// 交给当前通道的Dispatcher处理
			dispatcher.dispatch(type, bundle, listener);
		}
	}

	/**
	 * A null or non-numeric extra throws NumberFormatException, which is swallowed. A type with no
	 * dispatcher returns before channelType changes, so the previous dispatcher stays in use.
	 */
	private void switchDispatcher(String extra) {
		try {
			int userType = Integer.parseInt(extra);
			if(channelType == userType )
				return ;
			
			Dispatcher newDispatcher = DispatcherFactory.create(mContext,userType);
			if(newDispatcher == null)
				return ;
			
			LogUtil.info("switch Dispatcher: "+channelType +" to "+userType);
			channelType = userType;
			dispatcher = newDispatcher;

		}catch (Exception e){
		}
		
	}

}
