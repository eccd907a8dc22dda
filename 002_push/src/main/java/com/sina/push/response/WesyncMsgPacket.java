/*
 * Holds a wesync message's log id and raw payload bytes.
 */
package com.sina.push.response;

/**
 * wesync数据：logid(str) downdata(bytes)
 */
public class WesyncMsgPacket extends Packet {

	public static final int MSGTYPE = 0x24;

	private String logid;
	/**
	 * BinMessageParser always supplies an array here, possibly empty, and toString reads its
	 * length.
	 */
	private byte[] downdata;

	public WesyncMsgPacket(String logid, byte[] downdata) {
		this.logid = logid;
		this.downdata = downdata;
	}

	public String getLogid() {
		return logid;
	}

	public byte[] getDowndata() {
		return downdata;
	}

	@Override
	public String toString() {
		return "WesyncMsgPacket [logid=" + logid + ", size=" + downdata.length + "]";
	}
}
