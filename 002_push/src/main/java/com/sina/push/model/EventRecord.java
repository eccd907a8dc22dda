/*
 * Plain holder for one connection or login event's name, duration and byte counts. Nothing is
 * checked or defaulted beyond zero and null, so callers set every field.
 */
package com.sina.push.model;

/**
 * 连接/登录事件记录：事件名、耗时(ms)、上行及下行字节数
 */
public class EventRecord {

	private String name;
	private long time;
	private int updata;
	private int downdata;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getUpdata() {
		return updata;
	}

	public void setUpdata(int updata) {
		this.updata = updata;
	}

	public int getDowndata() {
		return downdata;
	}

	public void setDowndata(int downdata) {
		this.downdata = downdata;
	}
}
