/*
 * Carries a PushDataPacket beside the inherited type and appId. The packet crosses the Bundle in
 * parcelled form under KEY_PAYLOAD.
 */
package com.sina.push.service.message;

import android.os.Bundle;

import com.sina.push.response.PushDataPacket;

/**
 * push数据消息
 */
public class PushDataServiceMsg extends ServiceMsg {

	public static final int TYPE = 1002;
	public static final String KEY_PAYLOAD = "key.msg.payload";

	private PushDataPacket payload;

	public PushDataServiceMsg() {
		super(TYPE);
	}

	public PushDataPacket getPayload() {
		return payload;
	}

	public void setPayload(PushDataPacket payload) {
		this.payload = payload;
	}

	@Override
	public Bundle getParams() {
		// Builds on the base Bundle instead of making a new one, so type and appId always travel
		// with the payload.
		Bundle b = super.getParams();
		b.putParcelable(KEY_PAYLOAD, payload);
		return b;
	}

	@Override
	public void parserFromBundle(Bundle b) {
		super.parserFromBundle(b);
		// getParcelable returns null when the key is absent, which leaves payload null.
		payload = b.getParcelable(KEY_PAYLOAD);
	}
}
