/*
 * Builds the binary reply sent after a server control command runs. The reply holds the command's
 * type and value and the result code.
 */
package com.sina.push.message;

import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;

/**
 * 控制指令执行结果：type(4) value(4) result(1)，result 0为成功
 */
public class ActionFeedbackMessage {

	public static final byte MSGTYPE = (byte) 0x10;

	private int type;
	private int value;
	private int result;

	public ActionFeedbackMessage(int type, int value, int result) {
		this.type = type;
		this.value = value;
		this.result = result;
	}

	public BinMessage getBinMessage() {
		// Each build takes the next value of the shared SocketManager.serialno. The byte cast
		// keeps only the low byte, so 256 goes out as 0.
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serialno++);
		return builder.addData(type, 4).addData(value, 4).addData(result, 1).create();
	}

	@Override
	public String toString() {
		return "ActionFeedbackMessage [type=" + type + ", value=" + value + ", result=" + result + "]";
	}
}
