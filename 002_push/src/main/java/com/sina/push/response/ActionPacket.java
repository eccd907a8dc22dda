/*
 * Carries the type and value pair of a control message decoded by BinMessageParser.
 */
package com.sina.push.response;

/**
 * 控制指令：type(4) value(4)
 */
public class ActionPacket extends Packet {

	/**
	 * Used as a case label in BinMessageParser, so it must differ from every other MSGTYPE.
	 */
	public static final int MSGTYPE = 0x23;

	private int type;
	private int value;

	public ActionPacket(int type, int value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "ActionPacket [type=" + type + ", value=" + value + "]";
	}
}
