/*
 * Holds the data string of a successful API response, as extracted by
 * ResponseDataParser.parseResult.
 */
package com.sina.push.response;

/**
 * 接口成功结果：{"data":"..."}
 */
public class Result {

	private String data;

	public Result(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	@Override
	public String toString() {
		return "Result [data=" + data + "]";
	}
}
