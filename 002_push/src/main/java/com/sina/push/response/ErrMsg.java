/*
 * Pairs the errno and errmsg strings of a failed API response.
 */
package com.sina.push.response;

/**
 * 接口错误信息：{"errno":"...","errmsg":"..."}
 */
public class ErrMsg {

	/**
	 * Kept as a string because ResponseDataParser reads it with optString.
	 */
	private String errno;
	private String errmsg;

	public ErrMsg(String errno, String errmsg) {
		this.errno = errno;
		this.errmsg = errmsg;
	}

	public String getErrno() {
		return errno;
	}

	public String getErrmsg() {
		return errmsg;
	}
}
