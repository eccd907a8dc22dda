/*
 * Holds the authentication reply: result, aid, gateway IP and gateway port, read from the body in
 * that order.
 */
package com.sina.push.response;

/**
 * 连接鉴权回执：result(1) aid(str) gatewayIp(str) gatewayPort(4)
 */
public class AuthPacket extends Packet {

	/**
	 * Must stay distinct from the other MSGTYPE values, since they share one switch.
	 */
	public static final int MSGTYPE = 0x07;

	private int result;
	private String aid;
	private String gatewayIp;
	/**
	 * Read as a four-byte signed big-endian value.
	 */
	private int gatewayPort;

	public AuthPacket(int result, String aid, String gatewayIp, int gatewayPort) {
		this.result = result;
		this.aid = aid;
		this.gatewayIp = gatewayIp;
		this.gatewayPort = gatewayPort;
	}

	public int getResult() {
		return result;
	}

	public String getAid() {
		return aid;
	}

	public String getGatewayIp() {
		return gatewayIp;
	}

	public int getGatewayPort() {
		return gatewayPort;
	}

	@Override
	public String toString() {
		return "AuthPacket [result=" + result + ", aid=" + aid + ", gateway=" + gatewayIp + ":" + gatewayPort + "]";
	}
}
