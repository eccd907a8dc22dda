/*
 * Turns a server error reply into a PushException whose message is errno:errmsg, for example errno
 * 5 with errmsg "timeout" gives "5:timeout".
 */
package com.sina.push.exception;

import com.sina.push.response.ErrMsg;

/**
 * 接口返回了错误信息
 */
public class PushApiException extends PushException {

	private static final long serialVersionUID = 1L;

	public PushApiException(ErrMsg errMsg) {
		super(errMsg.getErrno() + ":" + errMsg.getErrmsg());
	}
}
