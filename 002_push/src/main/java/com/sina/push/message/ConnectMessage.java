/*
 * Builds the connect request from the client's ids, user agent, app and user ids, and connection
 * type.
 */
package com.sina.push.message;

import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;

/**
 * 连接请求：aid(str) gwid(str) ua(str) appid(4) gsid(str) uid(8) cid(str) connType(1)
 */
public class ConnectMessage {

	public static final byte MSGTYPE = (byte) 0x06;

	private String aid;
	private String gwid;
	private String ua;
	private int appid;
	private String gsid;
	private long uid;
	private String cid;
	private int connType;

	public ConnectMessage(String aid, String gwid, String ua, int appid, String gsid, long uid, String cid,
			int connType) {
		this.aid = aid;
		this.gwid = gwid;
		this.ua = ua;
		this.appid = appid;
		this.gsid = gsid;
		this.uid = uid;
		this.cid = cid;
		this.connType = connType;
	}

	public BinMessage getBinMessage() {
		// Each build takes the next shared serial number, cast to one byte.
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serialno++);
		// The order of these calls sets the wire layout. Moving one call shifts every field after
		// it. uid goes through addLongData, not addData.
		builder.addData(aid).addData(gwid).addData(ua).addData(appid, 4).addData(gsid).addLongData(uid)
				.addData(cid).addData(connType, 1);
		return builder.create();
	}

	@Override
	public String toString() {
		return "ConnectMessage [aid=" + aid + ", gwid=" + gwid + ", ua=" + ua + ", appid=" + appid + ", gsid="
				+ gsid + ", uid=" + uid + ", cid=" + cid + ", connType=" + connType + "]";
	}
}
