/*
 * Sends the same fields as click feedback under type 0x0F by passing its own MSGTYPE to the shared
 * build.
 */
package com.sina.push.message;

import com.sina.push.net.socket.BinMessage;

/**
 * 通知删除反馈：与点击反馈字段相同
 */
public class DeleteFeedBackMessage extends ClickFeedBackMessage {

	/**
	 * This field hides the parent's constant, and ClickFeedBackMessage.MSGTYPE stays 0x0E.
	 */
	public static final byte MSGTYPE = (byte) 0x0F;

	public DeleteFeedBackMessage(String msgid, String aid, int time) {
		super(msgid, aid, time);
	}

	@Override
	public BinMessage getBinMessage() {
		return build(MSGTYPE);
	}
}
