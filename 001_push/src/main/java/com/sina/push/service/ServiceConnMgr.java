/*
 * Links this push service to a master push service and to client services through Messenger IPC. A
 * service with master info calls doBindMaster to bind to the master's action. Once connected, it
 * sends a register message carrying its app id, with its own Messenger as replyTo. The master's
 * IncomingHandler stores that Messenger in mClients, keyed by app id. The master can later send an
 * unbind message to each client, which handles it by unbinding and resetting master detection. The
 * handler also forwards action keys, stops the service and inserts pushed data messages.
 */
package com.sina.push.service;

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

import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.SimpleServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * service间的通信控制
 */
public class ServiceConnMgr {

	/** 服务通信msg类型 **/
	public static final int MSG_TYPE_REGISTER_CLIENT = 1;
	public static final int MSG_TYPE_UNREGISTER_CLIENT = 2;
	public static final int MSG_TYPE_UNBIND_MASTER = 6;
	public static final int MSG_TYPE_ACTIONS = 7;
	public static final int MSG_TYPE_STOPSELF = 8;
	public static final int MSG_TYPE_STRING = 11;

	/**
	 * A second registration with the same app id replaces the stored Messenger.
	 */
	private final SinaPushService mService;
	/** 绑定服务的客户端列表Map<appid,messager> **/
	Map<String, Messenger> mClients = new HashMap<String, Messenger>();

	private Messenger masterMessenger = null;

	private boolean mIsBound;

	public ServiceConnMgr(SinaPushService service) {
		this.mService = service;
	}

	/**
	 * Handed out as the binder to clients and sent as replyTo. Its Handler binds to the looper of
	 * the thread that constructs this object.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	public Messenger getMessenger() {
		return mMessenger;
	}

	/**
	 * Handler of incoming messages from clients.
	 */
	protected class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//注册绑定服务的客户端
			case MSG_TYPE_REGISTER_CLIENT: {
				ServiceMsg sm = new SimpleServiceMsg();
				// The client's app id comes from the message bundle, not from the sender.
				sm.parserFromBundle(msg.getData());
				String appId = sm.getAppId();
				mClients.put(appId, msg.replyTo);
				LogUtil.verbose("REGISTER_CLIENT server-appid=" + mService.getServiceInfo().getAppId() + " client-appid=" + appId + " client-size=" + mClients.size());
			}
				break;
			//客户端申请解除注册
			case MSG_TYPE_UNREGISTER_CLIENT: {
				ServiceMsg sm = new SimpleServiceMsg();
				sm.parserFromBundle(msg.getData());
				mClients.remove(sm.getAppId());
				LogUtil.verbose("UNREGISTER_CLIENT server-appid=" + mService.getServiceInfo().getAppId() + " client-appid=" + sm.getAppId() + " client-size=" + mClients.size());
			}
				break;
			//与master解绑
			case MSG_TYPE_UNBIND_MASTER:
				LogUtil.verbose("UNBIND_MASTER my-appid=" + mService.getServiceInfo().getAppId());
				doUnbindMaster();
				// 与master断开连接同时，更新slave服务通道管理选举后的待发现列表状态
				mService.resetDetectMaster();
				break;
			//交给事件管理处理
			case MSG_TYPE_ACTIONS:
				try {
					// msg.obj must be a String key; a ClassCastException is caught and printed
					// like any other failure.
					String key = (String) msg.obj;
					mService.getPacketProcessManager().handleEvent(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			//停止掉本地服务
			case MSG_TYPE_STOPSELF:
				mService.stopSelf();
				break;
			//插入消息
			case PushDataServiceMsg.TYPE:
				try {
					ServiceMsg sm = new PushDataServiceMsg();
					Bundle bundle = msg.getData();
					// Setting the service's class loader lets Parcelable values in the bundle be
					// rebuilt from the service's own classes.
					bundle.setClassLoader(mService.getClassLoader());
					sm.parserFromBundle(bundle);
					LogUtil.info("ON_PUSH_DATA my-appid=" + mService.getServiceInfo().getAppId() + " from appid=" + sm.getAppId());
					mService.insertMessage(sm);
				} catch (Exception e) {
					LogUtil.error(e.getMessage());
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		// Registers this service with the master as soon as the binder arrives. If the send fails,
		// it unbinds, clears the flag and Messenger, and restarts master detection.
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				//master服务初始化
				masterMessenger = new Messenger(service);

				ServiceMsg sm = new SimpleServiceMsg();
				sm.setAppId(mService.getServiceInfo().getAppId());
				sm.setType(MSG_TYPE_REGISTER_CLIENT);

				Message msg = Message.obtain(null, sm.getType());
				msg.replyTo = mMessenger;
				msg.setData(sm.getParams());
				masterMessenger.send(msg);

				// 设置绑定master
				mIsBound = true;
			} catch (RemoteException e) {
				LogUtil.error("ServiceConnMgr connect err! " + e.getMessage());
				// The binding itself is released before the flag is cleared.
				mService.unbindService(this);
				mIsBound = false;
				masterMessenger = null;
				mService.resetDetectMaster();
			}
		}

		//这个不是解除绑定方法，服务终止时会调用！
		public void onServiceDisconnected(ComponentName className) {
			// Clears the binding state and restarts master detection, the same as a failed
			// registration.
			LogUtil.error("ServiceConnMgr Disconnection className:" + className);
			mService.unbindService(this);
			mIsBound = false;
			masterMessenger = null;
			mService.resetDetectMaster();
		}
	};

	/**
	 * 绑定服务
	 */
	protected void doBindMaster() {
		// With no master info, this service is the master, so there is nothing to bind.
		if (mService.getMasterServiceInfo() == null)//是master
			return;
		String action = mService.getMasterServiceInfo().getAction();
		LogUtil.debug("bind master action:" + action + " slave action:" + mService.getServiceInfo().getAction());
		// Bound from the call on, so an unbind before the connection completes still unbinds.
		mIsBound = mService.bindService(SinaPushUtil.getExplicitIntent(mService, new Intent(action)), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * 解绑
	 */
	protected void doUnbindMaster() {
		// The unregister message carries no replyTo. Unbinding and clearing state go ahead even if
		// that send fails.
		if (mIsBound) {
			// Detach our existing connection.
			if (masterMessenger != null) {
				try {
					ServiceMsg sm = new SimpleServiceMsg();
					sm.setAppId(mService.getServiceInfo().getAppId());
					sm.setType(MSG_TYPE_UNREGISTER_CLIENT);

					Message msg = Message.obtain(null, sm.getType());
					msg.setData(sm.getParams());
					masterMessenger.send(msg);
				} catch (RemoteException e) {
					LogUtil.error("ServiceConnMgr doUnbindMaster err! " + e.getMessage());
				}
			}
			mService.unbindService(mConnection);
			mIsBound = false;
			masterMessenger = null;
		}
	}

	//通知其他客户端解绑
	protected void disconnect() {
		// Entries stay in mClients; clients are only told to unbind, and each removes itself only
		// if it later sends an unregister message.
		Set<String> keys = mClients.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (isMyAppId(key)) //不通知自己
				continue;
			Messenger msgr = mClients.get(key);
			Message msg = Message.obtain(null, MSG_TYPE_UNBIND_MASTER);
			try {
				msgr.send(msg);
			} catch (RemoteException e) {
				LogUtil.error("ServiceConnMgr disconnect err! " + e.getMessage());
			}
		}
	}

	//通知所有客户端解绑
	protected void disconnectAll() {
		// Unlike disconnect, this also sends the unbind message to an entry under this service's
		// own app id.
		Set<String> keys = mClients.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			LogUtil.verbose("disconnectAll key:"+key);
			Messenger msgr = mClients.get(key);
			Message msg = Message.obtain(null, MSG_TYPE_UNBIND_MASTER);
			try {
				msgr.send(msg);
				LogUtil.verbose("disconnectAll msgr.send");
			} catch (RemoteException e) {
				LogUtil.error("ServiceConnMgr disconnect err! " + e.toString());
			}
		}
	}

	public boolean isMyAppId(String appId) {

		// Needs this service's app id to be non-null; a null argument simply returns false.
		if (mService.getServiceInfo().getAppId().equals(appId)) {
			return true;
		}
		return false;
	}
}
