/*
 * Sends multipart HTTP POST requests and downloads APK files and images over HttpURLConnection,
 * picking a proxy from the shared NetworkState status. Every request goes through getConnection,
 * which refuses to connect while the status is UNKNOW, picks a proxy through getProxy, and sets
 * the timeouts, gzip acceptance and the static Proxy-Authorization value. post writes the
 * multipart body and passes the open connection to getResponse, which accepts only HTTP 200 and
 * unzips gzip bodies. downloadApk streams a file into the external Download directory and reports
 * progress to a listener, while downloadImage decodes a bitmap and returns null on any failure.
 */
package com.sina.push.net.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.sina.push.packetprocess.ImageDialogBuilder;
import com.sina.push.response.ACTS;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Http 业务管理模块
 *
 */
public final class HttpManager {

    /**
     * Multipart boundary, shared by the Content-Type header set in getConnection and by every
     * separator line written in postRequest, so both must change together.
     */
    private static final String BOUNDARY = "7cd4a6d158c";

    /**
     * Multipart lines must end in CRLF, not a bare newline.
     */
    private static final String ENDLINE = "\r\n";
    
    // 最大连接超时时间
    private static final int CONNECT_TIMEOUT = 10000;

    // 最大读数据超时时间
    private static final int READ_TIMEOUT = 30000;

    // 失败时重试次数
    private static final int RETRY_TIMES = 0;

    /**
     * Only static members, so instances are never created.
     */
    private HttpManager() {

    };

    public static String post(String downUrl, Bundle params,Context context) throws IOException{
        // Passes no extra headers and uses the default timeouts.
        return postRequest(downUrl, params, null, CONNECT_TIMEOUT, READ_TIMEOUT,context);
    }

    private static String postRequest(String downUrl, Bundle params,
            Map<String, String> heads, int connTimeOut, int readTimeout,Context context) throws IOException {
        HttpURLConnection conn = null;
        OutputStream os = null;
        String respone = null;
        // 循环次数
        int time = RETRY_TIMES + 1;
        // Only logged after the body is written. Because it is declared outside the loop, it would
        // keep adding across attempts if RETRY_TIMES were raised.
        long postDataLength=0l;
        // 若第一次失败，则进行重试，重试次数由 RETRY_TIMES 指定
        while (time > 0) {
            try {
            	LogUtil.verbose("retry:"+time);
                conn = getConnection(downUrl, true, heads, connTimeOut,
                        readTimeout);
                os = new BufferedOutputStream(conn.getOutputStream());
                Object obj;

                // Collects only the byte[] values from params so they can be sent as file parts
                // after the text part.
                Bundle dataparams = new Bundle();
                for (String key : params.keySet()) {
                    obj = params.get(key);
                    if (obj instanceof byte[]) {
                        if (params.getByteArray(key) != null) {
                            dataparams.putByteArray(key, params.getByteArray(key));
                        }
                    }
                }
                // The text part comes first: opening boundary, then the text from encodePostBody,
                // then a boundary that begins the first file part.
                os.write(("--" + BOUNDARY + ENDLINE).getBytes());
                String postbody = SinaPushUtil.encodePostBody(params, BOUNDARY);
                LogUtil.verbose("postbody:"+postbody);
                os.write(postbody.getBytes("UTF-8"));
                os.write((ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes());
        		
                postDataLength+=("--" + BOUNDARY + ENDLINE).getBytes().length;
                postDataLength+=postbody.getBytes("UTF-8").length;
                postDataLength+=(ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes().length;
                
                // Each byte array becomes a part whose name and filename are both the key. Each
                // part ends with a boundary line, which is also where the next part begins.
                if (!dataparams.isEmpty()) {
                    for (String key : dataparams.keySet()) {
                        LogUtil.verbose("byte key:"+key);
                        os.write(("Content-Disposition: form-data;name=\"" + key
                                + "\";filename=\"" + key + "\"" + ENDLINE)
                                .getBytes());
                        os.write("Content-Type: multipart/form-data\r\n\r\n"
                                .getBytes());
                        os.write(dataparams.getByteArray(key));
                        LogUtil.verbose("byte len:"+dataparams.getByteArray(key).length);
                        SinaPushUtil.printByte2HexString("zq", dataparams.getByteArray(key));
                        os.write((ENDLINE + "--" + BOUNDARY + ENDLINE)
                                .getBytes());
                        //compute length
                        postDataLength+=("Content-Disposition: form-data;name=\"" + key
                                + "\";filename=\"" + key + "\"" + ENDLINE).getBytes().length;
                        postDataLength+="Content-Type: multipart/form-data\r\n\r\n".getBytes().length;
                        postDataLength+=dataparams.getByteArray(key).length;
                        postDataLength+=(ENDLINE + "--" + BOUNDARY + ENDLINE).getBytes().length;
                    }
                }
                // The response is read over the same connection only after flush, so every
                // buffered byte of the body has been sent.
                os.flush();
                LogUtil.verbose("post postDataLength:"+postDataLength);
                // Any non-200 status comes back as an IOException and is handled by the catch
                // below.
                respone = getResponse(conn,context);
                LogUtil.verbose("post respone:"+respone);
                return respone;
            } catch (IOException ex) {
            	LogUtil.error("post io ex:"+ex.getMessage());
                // IOException is rethrown once the attempts run out. With one attempt, the first
                // failure reaches the caller.
                if (--time <= 0){
                    throw ex;
                }
            } catch(Exception ex){
                LogUtil.error("post io ex:"+ex.getMessage());
                // Any other exception only uses up an attempt. When none are left, the loop ends
                // and the method returns null instead of throwing.
                --time;
            } finally {
                // 释放资源
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                    	LogUtil.error("post err : "+e.toString());
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return respone;
    }

    private static HttpURLConnection getConnection(String downUrl,
            boolean isPost, Map<String, String> heads, int connTimeOut,
            int readTimeout) throws IOException {

        HttpURLConnection conn = null;
        // Fails before any socket is opened when the network state is unknown. All three request
        // methods pass through here.
        if (NetworkState.netStatus == NetworkState.NetStatus.UNKNOW) {
            throw new IOException("NoSignalException");
        }
        // 获取Proxy属性
        Proxy proxy = getProxy();

        if (proxy == null) {
            // 不使用代理
        	conn = (HttpURLConnection) new URL(downUrl).openConnection();
        } else {
            // 通过代理连接
            conn = (HttpURLConnection) new URL(downUrl).openConnection(proxy);
        }
        LogUtil.debug("url : " + downUrl);

        // 读取http请求参数，以及请求连接
        if (isPost) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Chunk length 0 selects the default chunk size, so the body streams without a
            // Content-Length header being known in advance.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + BOUNDARY);

        }
        conn.setConnectTimeout(connTimeOut);
        conn.setReadTimeout(readTimeout);
        // 允许服务端以 gzip 压缩返回内容
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        //fill Authorization		
        if(NetworkState.sAuthorization!=null){
        	// Sent on every request, with or without a proxy, whenever the shared value is set.
        	conn.setRequestProperty("Proxy-Authorization", NetworkState.sAuthorization);
        }

        // Caller headers are applied last, so they can override Accept-Encoding and the other
        // headers set above.
        if (heads != null && !heads.isEmpty()) {
            for (String key : heads.keySet()) {
                conn.setRequestProperty(key, heads.get(key));
            }
            return conn;
        }
        return conn;
    }

    /**
     * 获取请求返回内容
     *
     * @throws IOException
     */
    private static String getResponse(HttpURLConnection conn,Context context)
            throws IOException {

        InputStream inputStream = null;
        String result = "";
        try {
            // Only 200 counts as success. For example, a 204 or a 302 also throws.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                String headField=conn.getHeaderField("Content-Encoding");
                // Case-insensitive match, so both "GZIP" and "x-gzip" trigger decompression. A
                // missing header leaves the stream raw.
                if(!TextUtils.isEmpty(headField) && (headField.toLowerCase().indexOf("gzip"))>-1){
                	inputStream=new GZIPInputStream(inputStream);
                }
                result = SinaPushUtil.streamToStr(inputStream);
            } else {
                throw new IOException("responseCode : " + responseCode);
            }
        } finally {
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
     * 下载apk文件到外部存储的 Download 目录
     *
     * @param act
     *            参数依次为下载地址和apk文件名
     * @param downloadApkListener
     *            下载进度回调
     * @throws IOException
     */
    public static void downloadApk(ACTS act, ImageDialogBuilder.DownloadApkNotifyListener downloadApkListener) throws IOException {
        InputStream is = null;
        FileOutputStream fout = null;
        HttpURLConnection conn = null;
        try {
            // args must hold at least the URL at index 0 and the file name at index 1, or get
            // throws before any request is made.
            String downUrl = act.getArgs().get(0);
            String apkfilename = act.getArgs().get(1);

            long filesize = 0l;
            //下载apk
            downloadApkListener.preDownloadApk(apkfilename);
            // A GET with a three-minute read timeout, longer than the 30 s used for posts, because
            // APK bodies are large.
            conn = getConnection(downUrl, false, null, CONNECT_TIMEOUT, 3*60000);
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
            	// A chunked answer has no length; then no progress is reported, only completion.
            	String contentLenHeadField=conn.getHeaderField("Content-Length");
            	// A non-numeric header makes parseLong throw NumberFormatException, which escapes
            	// to the caller after the finally block.
            	filesize=TextUtils.isEmpty(contentLenHeadField) ? 0 : Long.parseLong(contentLenHeadField);
            	LogUtil.debug("download filesize:"+filesize);
                File df = new File(Environment.getExternalStorageDirectory()
                        .toString() + "/Download");
                if (!df.exists()) {
                    df.mkdirs();
                }
                File apkfile = new File(df, apkfilename);
                // Rejects names that resolve outside the Download directory. For example,
                // "../x.apk" resolves to the storage root and throws here. The trailing separator
                // also keeps a sibling such as "/Download2" from passing the prefix test.
                if (!apkfile.getCanonicalPath().startsWith(
                        df.getCanonicalPath() + File.separator)) {
                    throw new IOException("invalid apk file name : " + apkfilename);
                }
                is = conn.getInputStream();
                fout = new FileOutputStream(apkfile);
                int len = 0;
                int downlen = 0;
                byte[] b = new byte[1024];
                int precent=0;
				int oldprecent=0;
                while ((len = is.read(b, 0, 1024)) != -1) {
                    fout.write(b, 0, len);
                    // Flushing every 1 KB keeps the file on disk in step with the reported
                    // progress.
                    fout.flush();
                    //下载百分比
                    downlen+=len;
					if (filesize <= 0) {
						continue;
					}
					// Widened to long before multiplying so large files don't overflow int.
					// Example: 600000 of 10000000 bytes gives 6.
					precent =(int) (downlen*100L / filesize);
					// Reports only after a jump of more than 5 points, or on every read above 95.
					// Example: 0 to 6 reports 6, and 6 to 11 is skipped. The listener therefore
					// always sees values near 100 before completion.
					if ((precent - oldprecent <= 5) && (precent <= 95)) {
						continue;
					}
					oldprecent = precent;
					downloadApkListener.downloadingApk(precent);
                }
                //通知界面Apk下载完成
				Uri apkUri = Uri.fromFile(apkfile);
				// Called only after the whole stream has been read. An exception skips it, and the
				// partial file stays on disk.
				downloadApkListener.postDownloadApk(apkUri);
            } else {
                throw new IOException("responseCode : " + responseCode);
            }
        } finally {
            // 释放资源
            if (is != null)
                is.close();
            if (fout != null)
                fout.close();
            if (conn != null)
                conn.disconnect();
        }
    }
    
	public static Bitmap downloadImage(String urlPath) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			// Null or empty URL returns null without touching the network.
			if (TextUtils.isEmpty(urlPath))
				return null;

			Bitmap bm = null;
			Map<String, String> heads = new HashMap<String, String>();
			heads.put("Connection", "Keep-Alive");
			// Timeouts of 0 mean the connect and read never time out.
			conn = getConnection(urlPath, false, heads, 0, 0);
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Marks the pixel memory as purgeable, as far as the platform supports it.
				options.inPurgeable = true;

				bm = BitmapFactory.decodeStream(is, null, options);
				if (bm != null) {
					// Only a successfully decoded bitmap is saved and returned. A failed decode,
					// like a non-200 status, falls through to return null.
					SinaPushUtil.saveImageFile(urlPath, bm);
					return bm;
				}
			}
			return bm;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		} finally {
			// The stream and the connection are released on every path.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}    
    
    
    /**
     * 获取Proxy属性
     * 
     * @throws IOException
     */
    private static Proxy getProxy() throws IOException {
        Proxy proxy = null;
    	// On Wi-Fi and on any status other than MOBILE, no proxy is used.
    	if (NetworkState.netStatus == NetworkState.NetStatus.WIFI) {
            // 如果是wifi网络，则返回空，不需要使用代理
            proxy = null;
        } else if (NetworkState.netStatus == NetworkState.NetStatus.MOBILE) {
			String proxyHost = android.net.Proxy.getDefaultHost();
			int port = android.net.Proxy.getDefaultPort();

           	if (!TextUtils.isEmpty(proxyHost)) {
		// The port falls back to 80 when the system reports none (-1 or 0).
		port = (port > 0) ? port : 80;
		// Locale.ENGLISH keeps the lowercasing independent of the device locale, where for example
		// Turkish maps 'I' to a dotless i.
		proxyHost = proxyHost.toLowerCase(Locale.ENGLISH);
		InetSocketAddress inetAddress = new InetSocketAddress(proxyHost, port);
                proxy = new Proxy(java.net.Proxy.Type.HTTP, inetAddress);
            } else {
                proxy = null;
            }
        }
        return proxy;
    }

}
