/*
 * Holds an upload reply as public fields: result code, data, message and remark.
 */
package com.sina.push.response;

public class UploadLogPacket {
	public int    result;
	public String data;
	public String message;
	public String remark;
	
}
