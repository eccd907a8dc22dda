/*
 * Callbacks for push API requests: start, success data, or error code and message.
 */
package com.sina.push;

public interface RequestListener {
    public void onPreExecute();
    public void onSuccess(String data);
    public void onError(String errCode, String errMsg);
}
