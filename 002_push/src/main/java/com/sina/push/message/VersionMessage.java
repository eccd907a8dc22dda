/*
 * Builds the handshake message that states protocol version 2 in a 4-byte field.
 */
package com.sina.push.message;

import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;

/**
 * 握手时的协议版本：version(4)
 */
public class VersionMessage {

	public static final byte MSGTYPE = (byte) 0x01;
	/**
	 * Every instance sends this constant, so changing it changes what every client states.
	 */
	public static final int VERSION = 2;

	public BinMessage getBinMessage() {
		// Each build takes the next shared serial number.
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serialno++);
		builder.addData(VERSION, 4);
		return builder.create();
	}

	@Override
	public String toString() {
		return "VersionMessage [version=" + VERSION + "]";
	}
}
