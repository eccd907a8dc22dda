/*
 * Checks API responses for an error and extracts their data field. Both paths go through toJson,
 * which turns malformed or null input into PushParseException.
 */
package com.sina.push.parser;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.response.ErrMsg;
import com.sina.push.response.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口返回数据解析
 */
public class ResponseDataParser {

	/**
	 * 返回数据中带errno时抛出接口错误
	 */
	public static void checkResponse(String response) throws PushApiException, PushParseException {
		JSONObject json = toJson(response);
		// The presence of errno alone signals failure; a missing errmsg becomes an empty string.
		if (json.has("errno")) {
			throw new PushApiException(new ErrMsg(json.optString("errno"), json.optString("errmsg")));
		}
	}

	public static Result parseResult(String response) throws PushParseException {
		JSONObject json = toJson(response);
		// data must be present, and its value is returned as a string.
		if (!json.has("data")) {
			throw new PushParseException("no data in response: " + response);
		}
		return new Result(json.optString("data"));
	}

	private static JSONObject toJson(String response) throws PushParseException {
		try {
			return new JSONObject(response);
		} catch (JSONException e) {
			throw new PushParseException("invalid response: " + response);
		} catch (NullPointerException e) {
			throw new PushParseException("empty response");
		}
	}
}
