/*
 * Turns service messages into listener events: push-data bundles become a PacketEvent around the
 * parsed PushDataPacket, control-info bundles become a ControlInfoEvent, and any other message
 * type is ignored.
 */
package com.sina.push.mps;

import android.content.Context;
import android.os.Bundle;

import com.sina.push.channel.Dispatcher;
import com.sina.push.model.ControlInfo;
import com.sina.push.receiver.ReceiverListener;
import com.sina.push.receiver.event.ControlInfoEvent;
import com.sina.push.receiver.event.PacketEvent;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.message.ControlInfoServiceMsg;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.utils.LogUtil;

public class MPSDispatcher implements Dispatcher {

	/**
	 * The context is not kept, and the dispatcher holds no state, so one instance can serve any
	 * number of dispatch calls.
	 */
	@SuppressWarnings("unused")
	public MPSDispatcher(Context context) {
	}

	@Override
	public void dispatch(int msgType, Bundle bundleData,
			ReceiverListener listener) {
		LogUtil.debug("MPSDispatcher.dispatch message[type=" + msgType + "]");
		switch (msgType) {
		case MPSChannel.MSG_TYPE_ON_PUSH_DATA:
			try {
				PushDataServiceMsg sm = new PushDataServiceMsg();
				sm.parserFromBundle(bundleData);
				PushDataPacket payload = sm.getPayload();
				MPS mps = payload.getMPS();
				LogUtil.info("ServiceReceiver ON_PUSH_DATA: "
						+ payload.getAppID() + "  " + mps.getDesc());
				listener.onReceiveEvent(new PacketEvent(payload));
			} catch (Exception e) {
				LogUtil.error(e.getMessage());
			}

			break;
		case MPSChannel.MSG_TYPE_ON_PUSH_CONTROL_INFO:
			try {
				ControlInfoServiceMsg controlMsg = new ControlInfoServiceMsg();
				controlMsg.parserFromBundle(bundleData);
				ControlInfo controlInfo = controlMsg.getControlInfo();
				LogUtil.info("ServiceReceiver ON_PUSH_Contrlo_Info: "
						+ controlInfo.getType() + "  " + controlInfo.getValue());
				listener.onReceiveEvent(new ControlInfoEvent(controlInfo));
			} catch (Exception e) {
				// Same handling as the push-data case: no event on failure.
				LogUtil.error(e.getMessage());
			}

			break;
		default:
			break;
		}
	}
}
