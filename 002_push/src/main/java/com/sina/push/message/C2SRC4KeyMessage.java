/*
 * Wraps the handshake key bytes as one binary field of a type 0x04 message.
 */
package com.sina.push.message;

import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;

/**
 * 握手时上传RC4密钥：key(bytes)，按服务器要求可为RSA加密后的密钥
 */
public class C2SRC4KeyMessage {

	public static final byte MSGTYPE = (byte) 0x04;

	private byte[] key;

	public C2SRC4KeyMessage(byte[] key) {
		this.key = key;
	}

	public BinMessage getBinMessage() {
		// Building takes a shared serial number, so each call uses a new one.
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serialno++);
		builder.addData(key);
		return builder.create();
	}

	@Override
	public String toString() {
		// Only the length is printed, so the key bytes never appear in toString output.
		return "C2SRC4KeyMessage [length=" + key.length + "]";
	}
}
