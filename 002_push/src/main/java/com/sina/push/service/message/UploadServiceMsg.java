/*
 * Holds an UploadMessage under TYPE 1003. It does not override getParams, so its Bundle form
 * carries only the type and the appId.
 */
package com.sina.push.service.message;

import com.sina.push.message.UploadMessage;

/**
 * 待发送的上传数据
 */
public class UploadServiceMsg extends ServiceMsg {

	public static final int TYPE = 1003;

	private UploadMessage message;

	public UploadServiceMsg() {
		super(TYPE);
	}

	public UploadMessage getMessage() {
		return message;
	}

	public void setMessage(UploadMessage message) {
		this.message = message;
	}
}
