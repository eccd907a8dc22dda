/*
 * Builds the receipt that acknowledges a received push, holding its msgid and aid.
 */
package com.sina.push.message;

import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;

/**
 * push消息回执：msgid(str) aid(str)
 */
public class PushFeedBackMessage {

	public static final byte MSGTYPE = (byte) 0x0D;

	private String msgid;
	private String aid;

	public PushFeedBackMessage(String msgid, String aid) {
		this.msgid = msgid;
		this.aid = aid;
	}

	public BinMessage getBinMessage() {
		// Each build takes the next shared serial number, cast to one byte.
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serialno++);
		return builder.addData(msgid).addData(aid).create();
	}

	@Override
	public String toString() {
		return "PushFeedBackMessage [msgid=" + msgid + ", aid=" + aid + "]";
	}
}
