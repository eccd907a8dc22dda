/*
 * Holds why the server is closing the connection and the two waits it specifies.
 */
package com.sina.push.response;

/**
 * 断开通知：reason(1) closeWait(4) reconnectWait(4)，单位秒，reconnectWait为-1时不再重连
 */
public class DisconnectPacket extends Packet {

	public static final int MSGTYPE = 0x21;

	/**
	 * Read from a single byte, so it ranges from 0 to 255.
	 */
	private int reason;
	private int closeWait;
	/**
	 * Read as a signed four-byte value, which is how -1 can arrive.
	 */
	private int reconnectWait;

	public DisconnectPacket(int reason, int closeWait, int reconnectWait) {
		this.reason = reason;
		this.closeWait = closeWait;
		this.reconnectWait = reconnectWait;
	}

	public int getReason() {
		return reason;
	}

	public int getCloseWait() {
		return closeWait;
	}

	public int getReconnectWait() {
		return reconnectWait;
	}

	@Override
	public String toString() {
		return "DisconnectPacket [reason=" + reason + ", closeWait=" + closeWait + ", reconnectWait="
				+ reconnectWait + "]";
	}
}
