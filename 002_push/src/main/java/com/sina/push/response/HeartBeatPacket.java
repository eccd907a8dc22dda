/*
 * Holds the heartbeat reply sent by the server.
 */
package com.sina.push.response;

/**
 * 心跳回执：heartBeatTime(4)，服务器设定的心跳间隔，单位秒
 */
public class HeartBeatPacket extends Packet {

	public static final int MSGTYPE = 0x0B;

	/**
	 * Read as a four-byte signed field from the body.
	 */
	private int heartBeatTime;

	public HeartBeatPacket(int heartBeatTime) {
		this.heartBeatTime = heartBeatTime;
	}

	public int getHeartBeatTime() {
		return heartBeatTime;
	}

	@Override
	public String toString() {
		return "HeartBeatPacket [heartBeatTime=" + heartBeatTime + "]";
	}
}
