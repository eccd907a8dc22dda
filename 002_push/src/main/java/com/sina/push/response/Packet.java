/*
 * Base class of decoded server packets; it holds the size that BinMessageParser sets.
 */
package com.sina.push.response;

/**
 * 服务器下发的数据包，size为报文长度
 */
public abstract class Packet {

	private int size;

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
