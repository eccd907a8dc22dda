/*
 * Encodes click feedback for a notification. build takes the message type as a parameter, so
 * DeleteFeedBackMessage reuses this exact field layout under its own type.
 */
package com.sina.push.message;

import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;

/**
 * 通知点击反馈：msgid(str) aid(str) time(4)，time为秒
 */
public class ClickFeedBackMessage {

	public static final byte MSGTYPE = (byte) 0x0E;

	protected String msgid;
	protected String aid;
	protected int time;

	public ClickFeedBackMessage(String msgid, String aid, int time) {
		this.msgid = msgid;
		this.aid = aid;
		this.time = time;
	}

	public String getMsgid() {
		return msgid;
	}

	public BinMessage getBinMessage() {
		return build(MSGTYPE);
	}

	/**
	 * Both feedback types get their field order, msgid then aid then time, from here. Each call
	 * also takes the next shared serial number.
	 */
	protected BinMessage build(byte msgType) {
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, msgType,
				(byte) SocketManager.serialno++);
		return builder.addData(msgid).addData(aid).addData(time, 4).create();
	}

	@Override
	public String toString() {
		// getSimpleName lets the subclass print its own name.
		return getClass().getSimpleName() + " [msgid=" + msgid + ", aid=" + aid + ", time=" + time + "]";
	}
}
