/*
 * A message with only a type and an appId; its type stays 0 until setType or parserFromBundle
 * replaces it.
 */
package com.sina.push.service.message;

/**
 * 只带类型和appid的消息（注册、注销客户端）
 */
public class SimpleServiceMsg extends ServiceMsg {

	public SimpleServiceMsg() {
		super(0);
	}
}
