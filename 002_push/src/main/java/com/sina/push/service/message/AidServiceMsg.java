/*
 * Service message of type 1001 that carries an aid string.
 */
package com.sina.push.service.message;

/**
 * SAE应用的aid消息
 */
public class AidServiceMsg extends ServiceMsg {

	public static final int TYPE = 1001;

	private String aid;

	public AidServiceMsg(String aid) {
		super(TYPE);
		this.aid = aid;
	}
}
