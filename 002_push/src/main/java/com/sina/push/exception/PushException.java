/*
 * Checked base exception for push data errors. It carries only a message.
 */
package com.sina.push.exception;

/**
 * 推送数据异常
 */
public class PushException extends Exception {

	private static final long serialVersionUID = 1L;

	public PushException(String message) {
		super(message);
	}
}
