/*
 * Holds the server's reply to a click feedback, identified by msgID.
 */
package com.sina.push.response;

/**
 * 点击反馈回执：msgID(str) result(1)，0为已收到，1为需重发
 */
public class ClickMsgPacket extends Packet {

	/**
	 * Case label in BinMessageParser; it must be unique among the MSGTYPE values.
	 */
	public static final int MSGTYPE = 0x22;

	private String msgID;
	private int result;

	public ClickMsgPacket(String msgID, int result) {
		this.msgID = msgID;
		this.result = result;
	}

	public String getMsgID() {
		return msgID;
	}

	public int getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "ClickMsgPacket [msgID=" + msgID + ", result=" + result + "]";
	}
}
