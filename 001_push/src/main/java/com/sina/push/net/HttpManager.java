/*
 * Sends HTTP GET and multipart POST requests and downloads images over HttpURLConnection,
 * returning response bodies as strings. Every request goes through getConnection, which refuses to
 * connect while the shared NetworkState.netStatus is UNKNOW, picks a proxy for mobile networks and
 * applies the Proxy-Authorization value that NetworkState keeps. getResponse then accepts only
 * HTTP 200 and unwraps gzip bodies. NetworkState.check therefore has to run before any request, or
 * every call fails with "NoSignalException". The connection is disconnected in a finally block
 * after each attempt.
 */
package com.sina.push.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class HttpManager {

    /**
     * Timeouts are in milliseconds: 10,000 to connect and 30,000 to read.
     */
    private static final int CONNECT_TIMEOUT = 1000 * 10;
    private static final int READ_TIMEOUT = 1000 * 30;
    /**
     * With 0 here, each request method starts its loop with retry = 1, so one attempt is made and
     * its IOException is rethrown to the caller.
     */
    private static final int RETRY_TIMES = 0;
    /**
     * The same boundary goes into the Content-Type header set in getConnection and into every
     * delimiter the post methods write, so the two must stay equal.
     */
    private static final String BOUNDARY = "7cd4a6d158c";
    private static final String ENDLINE = "\r\n";

    private HttpManager () {

    }

    /**
     * Sends no extra headers and uses the default 10 s connect and 30 s read timeouts.
     */
    public static String get (String url, Bundle params, Context context) throws IOException {
        return getRequest(url, params, null, CONNECT_TIMEOUT, READ_TIMEOUT, context);
    }

    /**
     * Both branches differ only in the Connection header value, Keep-Alive or Close, that is
     * passed on to getRequest.
     */
    public static String get (String url, Bundle params, boolean isKeepAlive, Context context)
            throws IOException {
        String ret = null;
        Map<String, String> heads = new HashMap<String, String>();
        if (isKeepAlive) {
            heads.put("Connection", "Keep-Alive");
            ret = getRequest(url, params, heads, CONNECT_TIMEOUT, READ_TIMEOUT, context);
        } else {
            heads.put("Connection", "Close");
            ret = getRequest(url, params, heads, CONNECT_TIMEOUT, READ_TIMEOUT, context);
        }
        return ret;
    }

    /**
     * Appends the encoded params to the URL, opens a non-POST connection and reads the body
     * through getResponse. A non-200 status or I/O failure ends up as an IOException thrown to the
     * caller.
     */
    public static String getRequest (String url, Bundle params, Map<String, String> heads,
            int connTimeOut, int readTimeout, Context context)
            throws IOException {
        HttpURLConnection conn = null;
        String retStr = null;
        int retry = RETRY_TIMES + 1;
        while (retry > 0) {
            try {
                if (params != null && !params.isEmpty()) {
                    if (url.indexOf("?") > -1) {
                        url += ("&" + SinaPushUtil.encodeUrl(params));
                    } else {
                        url += ("?" + SinaPushUtil.encodeUrl(params));
                    }
                }
                conn = getConnection(url, false, heads, connTimeOut,
                        readTimeout);
                retStr = getResponse(conn, context);
                LogUtil.debug("get ret:" + retStr);
                return retStr;
            } catch (IOException ex) {
                LogUtil.debug("get io ex:" + ex.getMessage());
                retry = retry - 1;
                if (retry <= 0) {
                    throw ex;
                }
            } finally {
                // Runs after the return value has been read, so the connection is always released
                // whether the call succeeds or throws.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return retStr;
    }

    /**
     * 简单post请求
     * 
     * @param url
     * @param params
     * @return
     * @throws IOException
     */
    public static String post (String url, Bundle params, Context context) throws IOException {
        return postRequest(url, params, null, CONNECT_TIMEOUT, READ_TIMEOUT, context);
    }

    /**
     * 简单post请求
     * 
     * @param url
     * @param params
     * @param heads
     * @return
     * @throws IOException
     */
    public static String postRequest (String url, Bundle params, Map<String, String> heads,
            int connTimeOut, int readTimeout, Context context)
            throws IOException {
        // postDataLength adds up the bytes written, part by part, but is never sent as a header,
        // because getConnection enables chunked streaming.
        HttpURLConnection conn = null;
        OutputStream os = null;
        String retStr = null;
        // One attempt only, as RETRY_TIMES is 0.
        int retry = RETRY_TIMES + 1;
        long postDataLength = 0l;
        while (retry > 0) {
            try {
                conn = getConnection(url, true, heads, connTimeOut, readTimeout);
                os = new BufferedOutputStream(conn.getOutputStream());
                Bundle dataparams = new Bundle();
                // Copies each non-null byte[] value into dataparams so it can be sent as its own
                // binary part after the text body. A null params Bundle throws here and is handled
                // by the generic catch below.
                for (String key : params.keySet()) {
                    // 如果需要上传文件
                    Object obj = params.get(key);
                    if (obj != null) {
                        if (obj instanceof byte[] && params.getByteArray(key) != null) {
                            dataparams.putByteArray(key, params.getByteArray(key));
                        }
                    }
                }

                // Body layout: an opening delimiter, the text produced by encodePostBody with the
                // same boundary, then a delimiter line. Each byte[] part that follows also ends
                // with a delimiter line.
                os.write(("--" + BOUNDARY + ENDLINE).getBytes());
                String postbody = SinaPushUtil.encodePostBody(params, BOUNDARY);
                LogUtil.verbose("postbody:" + postbody);
                // The text body is encoded as UTF-8, while the delimiter and header lines use the
                // platform default charset.
                os.write(postbody.getBytes("UTF-8"));
                os.write((ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes());
                postDataLength += (("--" + BOUNDARY + ENDLINE).getBytes().length);
                postDataLength += postbody.getBytes("UTF-8").length;
                postDataLength += (ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes().length;

                if (!dataparams.isEmpty()) {
                    for (String key : dataparams.keySet()) {
                        LogUtil.verbose("byte key:" + key);
                        // 上传文件
                        StringBuilder ds = new StringBuilder();
                        // Each binary part uses its key as both the form name and the filename.
                        // For key "img" the header is Content-Disposition:
                        // form-data;name="img";filename="img".
                        ds.append("Content-Disposition: form-data;name=\"").append(key)
                                .append("\";filename=\"")
                                .append(key).append("\"").append(ENDLINE);
                        os.write(ds.toString().getBytes());
                        os.write(("Content-Type: multipart/form-data" + ENDLINE + ENDLINE)
                                .getBytes());
                        os.write(dataparams.getByteArray(key));
                        LogUtil.verbose("byte len:" + dataparams.getByteArray(key).length);
                        SinaPushUtil.printByte2HexString("zq", dataparams.getByteArray(key));
                        os.write((ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes());

                        postDataLength += ds.toString().getBytes().length;
                        postDataLength += ("Content-Type: multipart/form-data" + ENDLINE + ENDLINE)
                                .getBytes().length;
                        postDataLength += dataparams.getByteArray(key).length;
                        postDataLength += (ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes().length;
                    }

                }
                // Flushing pushes the buffered body onto the connection before getResponse asks
                // for the status code.
                os.flush();
                retStr = getResponse(conn, context);
                LogUtil.verbose("post respone:" + retStr);
                return retStr;
            } catch (IOException ex) {
                LogUtil.error("post io ex:" + ex.getMessage());
                retry = retry - 1;
                if (retry <= 0) {
                    throw ex;
                }
            } catch (Exception ex) {
                // Non-IO failures, such as a null params Bundle, only decrement retry and are not
                // rethrown. The loop then ends and the method returns null.
                LogUtil.error("post io ex:" + ex.getMessage());
                retry = retry - 1;
            } finally {
                // The stream is closed before disconnect, and a failing close is only logged so
                // that disconnect still runs.
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        LogUtil.error("post err : " + e.toString());
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return retStr;
    }

    /**
     * @param url
     * @param postParams
     * @param connTimeOut
     * @param readTimeout
     * @param files
     * @param context
     * @return
     * @throws IOException
     */
    public static String postRequest (String url, Bundle postParams, Map<String, String> heads,
            int connTimeOut, int readTimeout, List<FormFile> files, Context context)
            throws IOException {

        // Writes the same text and byte[] parts as the simpler postRequest, then one part per
        // FormFile. A FormFile whose data is null is skipped.
        HttpURLConnection conn = null;
        OutputStream os = null;
        String retStr = null;
        int retry = RETRY_TIMES + 1;
        long postDataLength = 0l;
        while (retry > 0) {
            try {
                conn = getConnection(url, true, heads, connTimeOut, readTimeout);
                os = new BufferedOutputStream(conn.getOutputStream());
                Bundle dataparams = new Bundle();
                // There is no generic catch in this overload, so a null postParams makes the
                // NullPointerException reach the caller.
                for (String key : postParams.keySet()) {
                    // 如果需要上传文件
                    Object obj = postParams.get(key);
                    if (obj != null) {
                        if (obj instanceof byte[] && postParams.getByteArray(key) != null) {
                            dataparams.putByteArray(key, postParams.getByteArray(key));
                        }
                    }
                }

                os.write(("--" + BOUNDARY + ENDLINE).getBytes());
                String postbody = SinaPushUtil.encodePostBody(postParams, BOUNDARY);

                LogUtil.verbose("postbody:" + postbody);
                os.write(postbody.getBytes("UTF-8"));
                os.write((ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes());
                postDataLength += (("--" + BOUNDARY + ENDLINE).getBytes().length);
                postDataLength += postbody.getBytes("UTF-8").length;
                postDataLength += (ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes().length;

                if (!dataparams.isEmpty()) {
                    for (String key : dataparams.keySet()) {
                        LogUtil.debug("byte key:" + key);
                        // 上传文件
                        StringBuilder ds = new StringBuilder();
                        ds.append("Content-Disposition: form-data;name=\"").append(key)
                                .append("\";filename=\"")
                                .append(key).append("\"").append(ENDLINE);
                        os.write(ds.toString().getBytes());
                        os.write(("Content-Type: multipart/form-data" + ENDLINE + ENDLINE)
                                .getBytes());
                        os.write(dataparams.getByteArray(key));

                        os.write((ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes());

                        postDataLength += ds.toString().getBytes().length;
                        postDataLength += ("Content-Type: multipart/form-data" + ENDLINE + ENDLINE)
                                .getBytes().length;
                        postDataLength += dataparams.getByteArray(key).length;
                        postDataLength += (ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes().length;
                    }

                }

                if (files != null && files.size() > 0) {
                    for (FormFile file : files) {
                        // 上传文件
                        if (file.getData() != null) {
                            // File parts take their name from getFormName, their filename from
                            // getFilePath and their Content-Type from getContentType, unlike the
                            // byte[] parts, which always declare multipart/form-data.
                            StringBuilder ds = new StringBuilder();
                            ds.append("Content-Disposition: form-data;name=\"")
                                    .append(file.getFormName())
                                    .append("\";filename=\"").append(file.getFilePath())
                                    .append("\"")
                                    .append(ENDLINE);
                            os.write(ds.toString().getBytes());
                            StringBuilder typeDs = new StringBuilder();
                            typeDs.append("Content-Type: ").append(file.getContentType())
                                    .append(ENDLINE)
                                    .append(ENDLINE);
                            os.write(typeDs.toString().getBytes());
                            os.write(file.getData());

                            os.write((ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes());

                            postDataLength += ds.toString().getBytes().length;
                            postDataLength += typeDs.toString().getBytes().length;
                            postDataLength += file.getData().length;
                            postDataLength += (ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes().length;
                        }
                    }
                }
                // The response is read only after all text, byte[] and file parts have been
                // written and flushed.
                os.flush();
                retStr = getResponse(conn, context);
                LogUtil.verbose("post respone:" + retStr);

                return retStr;
            } catch (IOException ex) {
                LogUtil.error("post io ex:" + ex.getMessage());
                retry = retry - 1;
                if (retry <= 0) {
                    throw ex;
                }
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        LogUtil.error("post err : " + e.toString());
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return retStr;

    }

    /**
     * Wraps the single FormFile in a one-element list and passes it to the list overload.
     */
    public static String postRequest (String url, Bundle params, Map<String, String> heads,
            int connTimeOut, int readTimeout, FormFile file, Context context)
            throws IOException {
        List<FormFile> files = new ArrayList<FormFile>();
        files.add(file);
        return postRequest(url, params, heads, connTimeOut, readTimeout, files, context);
    }

    /**
     * 简单post请求,获取是通过get的方式
     * 
     * @param url
     * @param getParams
     * @param postParams
     * @return
     * @throws IOException
     */
    public static String postRequestWithGetParams (String url, Bundle getParams, Bundle postParams,
            Context context)
            throws IOException {
        StringBuffer newUrl = new StringBuffer(url);
        if (getParams != null && !getParams.isEmpty()) {
            String params = SinaPushUtil.encodeUrl(getParams);
            if (newUrl.indexOf("?") > -1) {
                newUrl.append("&").append(params);
            } else {
                newUrl.append("?").append(params);
            }
        }
        return post(newUrl.toString(), postParams, context);
    }

    /**
     * call getConnection(String url)
     * 
     * @param url
     * @param params
     * @return
     * @throws IOException
     */
    public static HttpURLConnection getConnection (String url, Bundle params) throws IOException {
        // Appends params to the query the same way getRequest does, then opens a Keep-Alive
        // connection.
        if (params != null && !params.isEmpty()) {
            if (url.indexOf("?") > -1) {
                url += ("&" + SinaPushUtil.encodeUrl(params));
            } else {
                url += ("?" + SinaPushUtil.encodeUrl(params));
            }
        }
        return getConnection(url);
    }

    public static HttpURLConnection getConnection (String url) throws IOException {
        // A timeout of 0 means HttpURLConnection waits with no limit for both connect and read.
        Map<String, String> heads = new HashMap<String, String>();
        heads.put("Connection", "Keep-Alive");
        return getConnection(url, false, heads, 0, 0);
    }

    /**
     * 获取connection
     * 
     * @param url
     * @param isPost
     * @param heads
     * @param connTimeOut
     * @param readTimeout
     * @return
     * @throws IOException
     */
    public static HttpURLConnection getConnection (String url, boolean isPost,
            Map<String, String> heads, int connTimeOut, int readTimeout) throws IOException {
        HttpURLConnection conn = null;
        // Fails before any socket is opened whenever the shared status is UNKNOW. This is also its
        // initial value, until NetworkState.check has run.
        if (NetworkState.NetStatus.UNKNOW == NetworkState.netStatus) {
            throw new IOException("NoSignalException");
        }

        // getProxy returns null on WIFI and on unknown status, and also on mobile when the system
        // has no default proxy host. In those cases a direct connection is opened.
        Proxy proxy = HttpManager.getProxy();
        if (null == proxy) {
            conn = (HttpURLConnection) new URL(url).openConnection();
        } else {
            conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        }

        LogUtil.debug("url : " + url);
        /* 设置 header */
        if (isPost) {
            // The POST setup enables the request body and turns off caching.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Chunk length 0 selects the default chunk size, so the body streams out without a
            // Content-Length being known in advance.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        }

        conn.setConnectTimeout(connTimeOut);
        conn.setReadTimeout(readTimeout);

        // gzip and deflate are both advertised, but getResponse unwraps only gzip.
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        // Set by NetworkState.check from the APN settings on mobile networks, and cleared on WIFI.
        if (NetworkState.sAuthorization != null) {
            conn.setRequestProperty("Proxy-Authorization", NetworkState.sAuthorization);
        }

        // Caller headers are applied last, so setRequestProperty lets them replace any same-named
        // value set above.
        if (heads != null && !heads.isEmpty()) {
            for (String key : heads.keySet()) {
                conn.setRequestProperty(key, heads.get(key));
            }
        }

        return conn;
    }

    /**
     * get response
     * 
     * @param conn
     * @throws IOException
     */
    private static String getResponse (HttpURLConnection conn, Context context) throws IOException {
        InputStream inputStream = null;
        String result = "";
        try {
            // Any status other than 200 becomes an IOException carrying the code, so callers never
            // see error bodies.
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("responseCode : " + responseCode);
            }
            inputStream = conn.getInputStream();
            String headField = conn.getHeaderField("Content-Encoding");
            // The match is case-insensitive and checks for containment, so "GZIP" or "x-gzip" also
            // gets unwrapped. Any other encoding is read as received.
            if (!TextUtils.isEmpty(headField) && headField.toLowerCase().indexOf("gzip") > -1) {
                inputStream = new GZIPInputStream(inputStream);
            }
            result = SinaPushUtil.streamToStr(inputStream);
        } catch (IOException e) {
            throw e;
        } finally {
            // Close errors are swallowed so they cannot hide the result or an earlier exception.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * 根据URL从网络获取图片
     * 
     * @param url
     * @return
     */
    @SuppressLint("NewApi")
    public static Bitmap downloadImage (final String url) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            // Every failure path returns null: an empty URL, a non-200 status, an undecodable
            // body, or any exception, including NoSignalException from getConnection.
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            Bitmap bm = null;
            // This uses the Keep-Alive overload, whose timeouts are 0, so a download can wait with
            // no limit.
            conn = getConnection(url);
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                BitmapFactory.Options o = new BitmapFactory.Options();
                // inPurgeable lets the system reclaim the decoded pixel memory, a setting that
                // only older Android versions honor.
                o.inPurgeable = true;
                bm = BitmapFactory.decodeStream(is, null, o);
                // The file is saved only after decoding succeeds, so an undecodable response
                // leaves nothing on disk.
                if (bm != null) {
                    // 下载成功,则保存图片文件
                    SinaPushUtil.saveImageFile(url, bm);
                    return bm;
                }
            }
            // Reached on a non-200 status or a failed decode, with bm still null.
            return bm;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * 获取代理信息
     * 
     * @return Proxy
     * @throws IOException
     */
    public static Proxy getProxy() throws IOException {
        Proxy proxy = null;
        // Only MOBILE uses the system default proxy. WIFI and UNKNOW both leave proxy null.
        if (NetworkState.NetStatus.WIFI == NetworkState.netStatus) {
            proxy = null;
        } else if (NetworkState.NetStatus.MOBILE == NetworkState.netStatus) {
            String host = android.net.Proxy.getDefaultHost();
            int port = android.net.Proxy.getDefaultPort();
            if (!TextUtils.isEmpty(host)) {
                // A missing default port, reported as 0 or below, falls back to 80. For example,
                // host "PROXY" with port -1 becomes an HTTP proxy at "proxy":80.
                port = port > 0 ? port : 80;
                host = host.toLowerCase(Locale.ENGLISH);
                InetSocketAddress inetAddress = new InetSocketAddress(host, port);
                proxy = new Proxy(Proxy.Type.HTTP, inetAddress);
            } else {
                proxy = null;
            }
        }
        return proxy;
    }

}
