/*
 * Builds the login message. build leaves the builder open, so a subclass can choose the type and
 * append fields before create.
 */
package com.sina.push.message;

import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;

/**
 * SAE应用登录：gwid(str) appid(4) aid(str) status(1)
 */
public class LoginSAEMessage {

	public static final byte MSGTYPE = (byte) 0x08;

	protected String gwid;
	protected int appid;
	protected String aid;
	protected int status;

	public LoginSAEMessage(String gwid, int appid, String aid, int status) {
		this.gwid = gwid;
		this.appid = appid;
		this.aid = aid;
		this.status = status;
	}

	public BinMessage getBinMessage() {
		return build(MSGTYPE).create();
	}

	/**
	 * Returns the builder without calling create, so the caller has to finish it, as getBinMessage
	 * does. Each call takes the next shared serial number.
	 */
	protected BinMessage.Builder build(byte msgType) {
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, msgType,
				(byte) SocketManager.serialno++);
		return builder.addData(gwid).addData(appid, 4).addData(aid).addData(status, 1);
	}

	@Override
	public String toString() {
		// getSimpleName lets LoginNonSAEMessage print its own name.
		return getClass().getSimpleName() + " [gwid=" + gwid + ", appid=" + appid + ", aid=" + aid + ", status="
				+ status + "]";
	}
}
