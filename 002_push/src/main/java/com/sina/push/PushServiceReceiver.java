/*
 * Connects the app to the push service over Messenger IPC. startReceive starts and binds the
 * service named by the stored action. Once connected, it sends a register-client message that
 * carries the app id and a reply messenger. Push data and gdid messages are unpacked from their
 * Bundles and passed to the listener as events. An unbind-master message makes it unregister and
 * stop its own message-receive service.
 */
package com.sina.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sina.push.response.GdidEvent;
import com.sina.push.response.MPS;
import com.sina.push.response.PacketEvent;
import com.sina.push.response.PushDataPacket;
import com.sina.push.response.StrEvent;
import com.sina.push.service.ServiceConnMgr;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.SimpleServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

/**
 * 数据回调类
 * 
 */
public class PushServiceReceiver extends Receiver {
	private Context mContext;
	/**
	 * Given to the service as replyTo, so that service messages reach LocalHandler.
	 */
	private final Messenger mMessenger = new Messenger(new LocalHandler());
	/**
	 * Set on connect and cleared on disconnect; null means no message is sent to the service.
	 */
	private Messenger mServiceMessenger;
	/**
	 * Filled in startReceive before any connection callback reads it for register and unregister
	 * messages.
	 */
	private String mAppid;

	/**
	 * True from onServiceConnected until stopReceive unbinds, so unbinding happens at most once
	 * per binding.
	 */
	boolean mBound = false;

	public PushServiceReceiver(Context context) {
		mContext = context;
	}

	public void startReceive() {
		PreferenceUtil pref = PreferenceUtil.getInstance(mContext);
		mAppid = String.valueOf(pref.getAppid());
		String action = pref.getServiceAction();
		Intent it = SinaPushUtil.getExplicitIntent(mContext, new Intent(action));
		// The service is started as well as bound, so it keeps running after this client unbinds.
		mContext.startService(it);
		mContext.bindService(it, mConnection,
				Context.BIND_AUTO_CREATE);
		// Reports only the attempt; the outcome arrives later through mConnection.
		mListener.onReceiveEvent(new StrEvent("start service action:" + action));
	}

	public void stopReceive() {
		// 注销客户端
		ServiceMsg sm = new SimpleServiceMsg();
		sm.setAppId(mAppid);
		sm.setType(ServiceConnMgr.MSG_TYPE_UNREGISTER_CLIENT);
		Message msg = Message.obtain(null,
				ServiceConnMgr.MSG_TYPE_UNREGISTER_CLIENT);
		Bundle b = sm.getParams();
		msg.setData(b);

		try {
			// Skipped before a connection or after a disconnect, so no unregister is sent then;
			// unbinding below still happens.
			if (mServiceMessenger != null) {
				mServiceMessenger.send(msg);
				LogUtil.debug("stopReceive MSG_TYPE_UNREGISTER_CLIENT");
			}
		} catch (RemoteException e) {
			LogUtil.error("PushServiceReceiver stop! " + e.getMessage());
		}
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}

		LogUtil.debug("PushServiceReceiver stopReceive! ");
	}

	private class LocalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PushDataServiceMsg.TYPE:
				try {
					PushDataServiceMsg sm = new PushDataServiceMsg();
					Bundle b = msg.getData();
					// The class loader is set before parsing so that objects stored in the bundle
					// resolve with this app's classes.
					b.setClassLoader(mContext.getClassLoader());
					sm.parserFromBundle(b);
					PushDataPacket payload = sm.getPayload();
					MPS mps = payload.getMPS();
					LogUtil.debug("ServiceReceiver ON_PUSH_DATA: "
							+ payload.getAppID() + "  " + mps.getDesc());
					// A parse failure or missing payload is only logged, so one bad message does
					// not stop later ones.
					mListener.onReceiveEvent(new PacketEvent(payload));
				} catch (Exception e) {
					LogUtil.error(e.getMessage());
				}
				break;
			case ServiceConnMgr.MSG_TYPE_UNBIND_MASTER:
				try {
					LogUtil.debug("PushServiceReceiver MSG_TYPE_UNBIND_MASTER");
					// Unregisters and unbinds first, then stops the receive service whose action
					// is the fixed prefix plus the app id; for example, app id 1001 gives
					// sina.push.action.msgreceive.1001.
					stopReceive();
					Intent it = new Intent("sina.push.action.msgreceive" + "." + mAppid);
					mContext.stopService(SinaPushUtil.getExplicitIntent(mContext, it));
				} catch (Exception e) {
					LogUtil.error("PushServiceReceiver stopService err:"
							+ e.toString());
				}
				break;
			case GdidServiceMsg.TYPE:
				try {
					GdidServiceMsg gsm = new GdidServiceMsg();
					Bundle b = msg.getData();
					b.setClassLoader(mContext.getClassLoader());
					gsm.parserFromBundle(b);
					String gdid = gsm.getGdid();
					LogUtil.debug("ServiceReceiver GET_GDID: " + gdid);
					mListener.onReceiveEvent(new GdidEvent(gdid));
				} catch (Exception e) {
					LogUtil.error(e.getMessage());
				}
				break;
			}
			// Every message, handled or not, is also passed to the base Handler.
			super.handleMessage(msg);
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Set before sending, so stopReceive still unbinds if the register send fails.
			mBound = true;
			mServiceMessenger = new Messenger(service);

			// 注册客户端
			ServiceMsg sm = new SimpleServiceMsg();
			sm.setAppId(mAppid);
			sm.setType(ServiceConnMgr.MSG_TYPE_REGISTER_CLIENT);
			Message msg = Message.obtain(null,
					ServiceConnMgr.MSG_TYPE_REGISTER_CLIENT);
			// Lets the service send push data, gdid and control messages back to LocalHandler.
			msg.replyTo = mMessenger;
			Bundle b = sm.getParams();
			msg.setData(b);
			try {
				mServiceMessenger.send(msg);
			} catch (RemoteException e) {
				LogUtil.error("PushServiceReceiver connect err! " + e.getMessage());
				// Not registered, so neither success nor a connection is reported.
				return;
			}

			LogUtil.debug("appid=" + mAppid + " receiver register succ");

			mListener.onReceiveEvent(new StrEvent("service connected"));
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			LogUtil.error("PushServiceReceiver onServiceDisconnected!");
			// mBound stays set: the binding is still registered, and the system reconnects it when
			// the service comes back, so stopReceive must still unbind. Clearing the messenger
			// makes stopReceive skip sending to a service that is gone.
			mServiceMessenger = null;
			mListener.onReceiveEvent(new StrEvent("service disconnected"));
		}
	};
}
