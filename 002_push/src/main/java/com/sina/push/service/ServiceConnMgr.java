/*
 * Manages Messenger-based IPC between this push service and peer services. Requests arriving on
 * mMessenger register or unregister client Messengers by app id in mClients, which MessageHandler
 * reads to dispatch. They also pass push data, event keys and stop requests to the owning service.
 * As a slave it binds to the master, registers its own Messenger there on connect, and unregisters
 * and unbinds on request; connection failures reset master detection through the service.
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

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ServiceConnMgr {
    /**
     * Values carried in Message.what; both ends of the IPC must agree on them.
     */
    public static final int MSG_TYPE_REGISTER_CLIENT = 1;
    public static final int MSG_TYPE_UNREGISTER_CLIENT = 2;
    public static final int MSG_TYPE_ON_PUSH_DATA = 3;
    public static final int MSG_TYPE_UNBIND_MASTER = 6;
    public static final int MSG_TYPE_ACTIONS = 7;
    public static final int MSG_TYPE_STOPSELF = 8;
	public static final int MSG_TYPE_GET_GDID = 9;

    /**
     * Keyed by app id; a second registration for the same id replaces the earlier Messenger.
     */
    Map<String, Messenger> mClients = new HashMap<String, Messenger>();

    private boolean mIsBound;
    private Messenger masterMessenger = null;
    private final SinaPushService mService;
    /**
     * Receives every incoming request, and is sent as replyTo when registering with the master so
     * the master can dispatch back.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

	public ServiceConnMgr(SinaPushService service) {
	    this.mService = service;
    }
	
    public Messenger getMessenger() {
    	return mMessenger;
    }
    
	protected class IncomingHandler extends Handler {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_TYPE_REGISTER_CLIENT:
				ServiceMsg sm = new SimpleServiceMsg();
				sm.parserFromBundle(msg.getData());
				String appId = sm.getAppId(); 
				// The sender's replyTo becomes the channel MessageHandler uses to deliver that
				// app's messages.
				mClients.put(appId, msg.replyTo);
                LogUtil.info("REGISTER_CLIENT server-appid=" + mService.getServiceInfo().getAppId() +
                                " client-appid=" + appId + " client-size=" + mClients.size());
				break;
			case MSG_TYPE_UNREGISTER_CLIENT:
			    sm = new SimpleServiceMsg();
			    sm.parserFromBundle(msg.getData());
			    mClients.remove(sm.getAppId());
			    LogUtil.info("UNREGISTER_CLIENT server-appid=" + mService.getServiceInfo().getAppId() +
			                    " client-appid=" + sm.getAppId() + " client-size=" + mClients.size());
                break;
			case MSG_TYPE_ON_PUSH_DATA:
			    try {
			        sm = new PushDataServiceMsg();
	                Bundle b = msg.getData();
	                // Setting the service class loader lets parcelable payload classes resolve
	                // when the bundle is unparcelled.
	                b.setClassLoader(mService.getClassLoader());
	                sm.parserFromBundle(b);
	                LogUtil.info("ON_PUSH_DATA my-appid=" + mService.getServiceInfo().getAppId() +
	                                " from appid=" + sm.getAppId());
	                mService.insertMessage(sm);
			    } catch (Exception ex) {
			        LogUtil.error(ex.getMessage());
			    }
			    
			    break;
			case MSG_TYPE_UNBIND_MASTER:
			    LogUtil.info("UNBIND_MASTER my-appid=" + mService.getServiceInfo().getAppId());
			    doUnbindMaster();
				mService.resetDetectMaster();
			    break;
			case MSG_TYPE_ACTIONS:
				try {
					// The event key travels in msg.obj; a non-String value fails the cast and is
					// only printed.
					String key = (String) msg.obj;
					mService.getPacketProcessManager().handleEvent(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_TYPE_STOPSELF:
                mService.stopSelf();
                break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
    private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// The master gets this service's app id with mMessenger as replyTo; mIsBound
				// becomes true only after the send succeeds.
				masterMessenger = new Messenger(service);
				ServiceMsg sm = new SimpleServiceMsg();
				sm.setAppId(mService.getServiceInfo().getAppId());
				sm.setType(MSG_TYPE_REGISTER_CLIENT);
				Message msg = Message.obtain(null, sm.getType());
				msg.replyTo = mMessenger;
				msg.setData(sm.getParams());
				masterMessenger.send(msg);
				mIsBound = true;
			} catch (RemoteException e) {
				LogUtil.error("ServiceConnMgr connect err! " + e.getMessage());
				// On a failed registration the binding is released and master detection restarts.
				mService.unbindService(this);
				mIsBound = false;
				masterMessenger = null;
				mService.resetDetectMaster();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			LogUtil.error("ServiceConnMgr Disconnection className:"+className);
			mService.unbindService(this);
			mIsBound = false;
			masterMessenger = null;
			mService.resetDetectMaster();
		}
	};
	
    /**
     * Does nothing without master info; mIsBound reflects only whether the bind request was
     * accepted, before onServiceConnected runs.
     */
    protected void doBindMaster() {
    	if(mService.getMasterServiceInfo() != null){
    		String action = mService.getMasterServiceInfo().getAction();
            LogUtil.debug("bind master action:" + action +
                            " slave action:" + mService.getServiceInfo().getAction());
    		mIsBound = mService.bindService(SinaPushUtil.getExplicitIntent(mService, new Intent(action)),
    				mConnection, Context.BIND_AUTO_CREATE);
    	}

    }
    
    protected void doUnbindMaster() {
    	// The unregister message is best effort: a failed send is logged and the unbind still
    	// happens.
    	if(mIsBound) {
    		// If we have received the service, and hence registered with it,
    		// then now is the time to unregister.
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
    		// Detach our existing connection.
    		mService.unbindService(mConnection);
    		mIsBound = false;
    		masterMessenger = null;
    	}
    }

	/**
	 * Every client except this service's own app id is told to unbind from its master; send
	 * failures are logged and the loop continues, and the map is left unchanged.
	 */
	protected void disconnect() {
		Set<String> keys = mClients.keySet();
		for(String key : keys){
			if(isMyAppId(key)){
				continue;
			}
			Messenger msgr = mClients.get(key);
			Message msg = Message.obtain(null, MSG_TYPE_UNBIND_MASTER);
			try {
				msgr.send(msg);
			} catch (RemoteException e) {
				LogUtil.error("ServiceConnMgr disconnect err! " + e.getMessage());
			}
		}
	}

	/**
	 * Like disconnect, but also messages this service's own app id entry.
	 */
	protected void disconnectAll() {
		Set<String> keys = mClients.keySet();
		for(String key : keys){
			LogUtil.verbose("disconnectAll key:" + key);
			Messenger msgr = mClients.get(key);
			Message msg = Message.obtain(null, MSG_TYPE_UNBIND_MASTER);
			try {
				msgr.send(msg);
				LogUtil.verbose("disconnectAll msgr.send");
			} catch (RemoteException e) {
				LogUtil.error("ServiceConnMgr disconnect err! " + e.getMessage());
			}
		}
	}

	/**
	 * equals is called on this service's app id, so a null argument yields false.
	 */
	public boolean isMyAppId(String appId) {
		if(mService.getServiceInfo().getAppId().equals(appId)){
			return true;
		}
		return false;
	}
}
