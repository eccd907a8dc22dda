package com.sina.push.mps;

/**
 * 异步网络请求接口。
 */
public interface RequestListener {
    /**
     * 请求之前调用。
     */
    public abstract void onPreExecute();

    /**
     * 请求成功，返回结果数据。
     *
     * @param entity 做结果解析之后的返回数据。
     */
    public abstract void onSuccess(String entity);

    /**
     * 请求失败，返回错误代码和错误信息。<br>
     * 发生IO异常时errno为"-1"，errmsg为"io err"。
     *
     * @param errno 错误代码
     * @param errmsg 错误信息
     */
    public abstract void onError(String errno, String errmsg);

}
