/*
 * Checked PushException subtype for failed protocol or API parsing. It carries only a message.
 */
package com.sina.push.exception;

/**
 * 协议或接口数据解析失败
 */
public class PushParseException extends PushException {

	private static final long serialVersionUID = 1L;

	public PushParseException(String message) {
		super(message);
	}
}
