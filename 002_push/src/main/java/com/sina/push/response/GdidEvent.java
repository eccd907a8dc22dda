/*
 * Wraps a gdid string as an event whose payload is that string.
 */
package com.sina.push.response;

import com.sina.push.receiver.event.IEvent;

/**
 * 收到gdid
 */
public class GdidEvent extends IEvent<String> {

	private String gdid;

	public GdidEvent(String gdid) {
		this.gdid = gdid;
	}

	@Override
	public String getPayload() {
		return gdid;
	}
}
