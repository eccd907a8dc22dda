package com.sina.push.packetprocess;

import android.os.Message;
import android.os.RemoteException;

import com.sina.push.response.PushDataPacket;
import com.sina.push.service.ServiceConnMgr;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * push数据包处理管理：在调用线程准备，再经服务的Messenger回到主线程展示
 */
public class PushPacketProcessManager {

	private Map<String, APacketProcess> mProcesses = new ConcurrentHashMap<String, APacketProcess>();
	private SinaPushService mService;

	public PushPacketProcessManager(SinaPushService service) {
		mService = service;
	}

	/**
	 * 添加push数据包：准备失败（如图片下载失败）时不展示
	 */
	public void addPushEvent(PushDataPacket packet) {
		String key = packet.getMsgID();
		APacketProcess process = PacketProcessFactory.create(mService, packet);
		if (process == null) {
			return;
		}
		try {
			process.onPreExecute();
		} catch (Exception e) {
			LogUtil.error("prepare push [" + key + "] failed", e);
			return;
		}
		mProcesses.put(key, process);

		Message m = Message.obtain(null, ServiceConnMgr.MSG_TYPE_ACTIONS);
		m.obj = key;
		try {
			mService.getServiceConnMgr().getMessenger().send(m);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据消息ID展示push
	 */
	public void handleEvent(String key) {
		APacketProcess process = mProcesses.remove(key);
		if (process != null) {
			process.onExecute();
			process.onPostExecute();
		}
	}
}
