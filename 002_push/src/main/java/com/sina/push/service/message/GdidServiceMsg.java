/*
 * Carries one gdid string beside the base type and appId, and stores it in the Bundle under
 * KEY_GDID.
 */
package com.sina.push.service.message;

import android.os.Bundle;

/**
 * gdid消息，随广播10003（KEY_MSG_GDID）发给应用
 */
public class GdidServiceMsg extends ServiceMsg {

	public static final int TYPE = 9;
	public static final String KEY_GDID = "key.msg.gdid";

	private String gdid;

	public GdidServiceMsg() {
		super(TYPE);
	}

	public String getGdid() {
		return gdid;
	}

	public void setGdid(String gdid) {
		this.gdid = gdid;
	}

	/**
	 * Adds the gdid to the Bundle that the base class has already filled with type and appId; a
	 * null gdid is stored as a null value.
	 */
	@Override
	public Bundle getParams() {
		Bundle b = super.getParams();
		b.putString(KEY_GDID, gdid);
		return b;
	}

	@Override
	public void parserFromBundle(Bundle b) {
		// The base class reads type and appId first; a Bundle without KEY_GDID leaves gdid null.
		super.parserFromBundle(b);
		gdid = b.getString(KEY_GDID);
	}
}
