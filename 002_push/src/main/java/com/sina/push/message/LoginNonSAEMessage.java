/*
 * Appends version after the parent's login fields and sends the result under type 0x0C.
 */
package com.sina.push.message;

import com.sina.push.net.socket.BinMessage;

/**
 * 微博（非SAE）登录：登录字段后加上应用版本 version(str)
 */
public class LoginNonSAEMessage extends LoginSAEMessage {

	public static final byte MSGTYPE = (byte) 0x0C;

	private String version;

	public LoginNonSAEMessage(String gwid, int appid, String aid, int status, String version) {
		super(gwid, appid, aid, status);
		this.version = version;
	}

	@Override
	public BinMessage getBinMessage() {
		// The parent's build returns an unfinished builder, so version can be added before create.
		// The parent's getBinMessage would create the message without it.
		return build(MSGTYPE).addData(version).create();
	}

	@Override
	public String toString() {
		return super.toString() + " version=" + version;
	}
}
