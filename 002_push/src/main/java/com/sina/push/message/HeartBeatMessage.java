/*
 * Builds the keep-alive message and records the size of the last one built.
 */
package com.sina.push.message;

import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;

/**
 * 心跳：aid(str) appid(4)
 */
public class HeartBeatMessage {

	public static final byte MSGTYPE = (byte) 0x0A;

	private String aid;
	private int appid;
	/**
	 * Stays 0 until getBinMessage has run once.
	 */
	private int size;

	public HeartBeatMessage(String aid, int appid) {
		this.aid = aid;
		this.appid = appid;
	}

	public BinMessage getBinMessage() {
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serialno++);
		BinMessage msg = builder.addData(aid).addData(appid, 4).create();
		// Each call overwrites the recorded size and takes a new serial number.
		size = msg.getSize();
		return msg;
	}

	/**
	 * 最近一次生成的报文长度
	 */
	public int getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "HeartBeatMessage [aid=" + aid + ", appid=" + appid + "]";
	}
}
