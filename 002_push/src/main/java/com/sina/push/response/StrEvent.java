/*
 * Wraps a status string as an event whose payload is the text itself.
 */
package com.sina.push.response;

import com.sina.push.receiver.event.IEvent;

/**
 * 客户端状态文字（服务启动、已连接、连接断开）
 */
public class StrEvent extends IEvent<String> {

	private String text;

	public StrEvent(String text) {
		this.text = text;
	}

	@Override
	public String getPayload() {
		return text;
	}
}
