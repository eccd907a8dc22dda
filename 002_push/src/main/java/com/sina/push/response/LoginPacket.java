/*
 * Holds the login reply's single-byte result, which ranges from 0 to 255.
 */
package com.sina.push.response;

/**
 * 登录回执：result(1)，0为成功
 */
public class LoginPacket extends Packet {

	public static final int MSGTYPE = 0x09;

	private int result;

	public LoginPacket(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "LoginPacket [result=" + result + "]";
	}
}
