/*
 * Runs one HTTP POST on a background thread and reports the outcome to a RequestListener on the
 * main thread. doInBackground returns a parsed Result, an ErrMsg from an API error, or null, and
 * onPostExecute turns these into onSuccess or onError.
 */
package com.sina.push.mps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.net.HttpManager;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.ErrMsg;
import com.sina.push.response.Result;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 请求连接类型的网络请求Task，结果通过RequestListener回调。
 */
@SuppressLint("NewApi")
class RequestConnTypeTask extends AsyncTask<Object, Integer, Object> {
    
    public static final String IO_ERR = "-1";//io异常
    public static final String IO_ERRMSG = "io err";
    /**
     * May be null; all callbacks are then skipped, and API errors are not logged either, since
     * that log sits inside the same check.
     */
    private RequestListener mListener;
    private Context mContext;
	public RequestConnTypeTask(Context context, RequestListener listener) {
        mContext = context;
	    mListener = listener;
	}

    @Override
    protected void onPreExecute() {
    	if(null != mListener){
    		mListener.onPreExecute();
    	}
        super.onPreExecute();
    }
    
    @Override
    protected void onPostExecute(Object result) {
    	if(null != mListener){
            // A null result covers both IOException and PushParseException, so parse failures are
            // also reported with IO_ERR and IO_ERRMSG.
            if (result != null) {
                if (result instanceof Result) {
                    mListener.onSuccess(((Result) result).getData());
                } else if (result instanceof ErrMsg) {
                    ErrMsg msg = (ErrMsg) result;
                    mListener.onError(msg.getErrno(), msg.getErrmsg());
                    PushLogMgr.getInstance(mContext).writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR), 
                    		"Request ConnType Task", msg.getErrno(), msg.getErrmsg());
                    
                }
            } else {
                mListener.onError(IO_ERR, IO_ERRMSG);
            }
    	}
        super.onPostExecute(result);
    }

    @SuppressWarnings("unused")
	@Override
    protected Object doInBackground(Object... params) {
    	// Expects execute(url, bundle): params[0] is turned into text with String.valueOf and
    	// params[1] must be a Bundle, or the cast throws.
    	String url = String.valueOf(params[0]);
    	Bundle bundle = (Bundle) params[1];
		try {
				String ret = HttpManager.post(url, bundle, mContext);
				ResponseDataParser.checkResponse(ret);
				return ResponseDataParser.parseResult(ret);
		} catch (IOException e) {
				try {
		            // Only the last path segment is logged; a URL ending in "/conn/type" gives
		            // "type".
		            PushLogMgr.getInstance(mContext).writeIOExLog(e, url.substring(url.lastIndexOf("/")+1));
				LogUtil.error("RequestTask ioex:"+e.toString());
                } catch (Exception e2) {
                }
		} catch (PushApiException e) {
				e.printStackTrace();
				return e.getErrMessage();
		} catch (PushParseException e) {
				e.printStackTrace();
		}
		return null;
    }
}
