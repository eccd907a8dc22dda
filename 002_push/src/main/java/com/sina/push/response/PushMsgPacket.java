/*
 * Holds one push message as read by BinMessageParser; msgData is the JSON text that PushDataParser
 * turns into a PushDataPacket.
 */
package com.sina.push.response;

/**
 * push消息：msgID(str) feedBack(1) msgData(str)，feedBack为1时需回执
 */
public class PushMsgPacket extends Packet {

	public static final int MSGTYPE = 0x20;

	private String msgID;
	/**
	 * Read from one byte, so it ranges from 0 to 255.
	 */
	private int feedBack;
	private String msgData;

	public PushMsgPacket(String msgID, int feedBack, String msgData) {
		this.msgID = msgID;
		this.feedBack = feedBack;
		this.msgData = msgData;
	}

	public String getMsgID() {
		return msgID;
	}

	public int getFeedBack() {
		return feedBack;
	}

	public String getMsgData() {
		return msgData;
	}

	@Override
	public String toString() {
		return "PushMsgPacket [msgID=" + msgID + ", feedBack=" + feedBack + ", msgData=" + msgData + "]";
	}
}
