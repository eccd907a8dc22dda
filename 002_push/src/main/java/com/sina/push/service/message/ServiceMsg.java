/*
 * Base of the messages passed between the service and its clients. Each message holds a type, an
 * appId and a retry counter. Subclasses extend getParams and parserFromBundle by calling the base
 * version first, so the shared keys are always written and read.
 */
package com.sina.push.service.message;

import android.os.Bundle;

/**
 * 服务与客户端之间传递的消息，type为消息类型，以Bundle传输
 */
public abstract class ServiceMsg {

	public static final String KEY_TYPE = "key.msg.type";
	public static final String KEY_APPID = "key.msg.appid";

	private int type;
	private String appId;
	/**
	 * Only addRetryCount raises this value, and it is never written to the Bundle, so a message
	 * rebuilt from a Bundle starts again at 0.
	 */
	private int retryCount = 0;

	protected ServiceMsg(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void addRetryCount() {
		retryCount++;
	}

	public Bundle getParams() {
		Bundle b = new Bundle();
		b.putInt(KEY_TYPE, type);
		b.putString(KEY_APPID, appId);
		return b;
	}

	public void parserFromBundle(Bundle b) {
		// A missing KEY_TYPE keeps the type set by the constructor; a missing appId becomes null.
		type = b.getInt(KEY_TYPE, type);
		appId = b.getString(KEY_APPID);
	}
}
