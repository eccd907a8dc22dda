/*
 * Contract for a push channel that takes commands through operate between init and close.
 */
package com.sina.push.channel;

import com.sina.push.model.Command;

/**
 * 推送通道
 */
public interface Channel {

	void init();

	void close();

	void operate(Command command);
}
