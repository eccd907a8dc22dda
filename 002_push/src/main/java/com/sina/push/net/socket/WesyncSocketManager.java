/*
 * Opens one TLS socket to the configured host and port, checking the server with the supplied
 * trust managers. The socket is kept in the inherited mSocket so later calls reuse it.
 */
package com.sina.push.net.socket;

import android.content.Context;

import com.sina.push.utils.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * 应用指定的主机与端口上的TLS长连接，信任应用给出的TrustManager
 */
public class WesyncSocketManager extends SocketManager {

	private String mHost;
	private int mPort;
	private TrustManager[] mTrustManager;
	private int mConnectTimeout;

	public WesyncSocketManager(Context context, String host, int port, TrustManager[] trustManager,
			int connectTimeout) {
		super(host, port, trustManager);
		mHost = host;
		mPort = port;
		mTrustManager = trustManager;
		mConnectTimeout = connectTimeout;
	}

	/**
	 * 建立并返回TLS连接，失败时返回null
	 */
	public synchronized Socket getWeSyncSocket() {
		// Only the first call, or a call after mSocket has been cleared, connects. Synchronization
		// keeps two threads from connecting at once.
		if (mSocket == null) {
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null key managers send no client certificate, and a null random source selects
				// the default one.
				sslContext.init(null, mTrustManager, null);
				SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
				// Socket.connect takes the timeout in milliseconds, and 0 waits without limit.
				socket.connect(new InetSocketAddress(mHost, mPort), mConnectTimeout);
				// The explicit handshake makes certificate failures happen here. They are caught,
				// mSocket stays null and the method returns null.
				socket.startHandshake();
				// The field is set only after a completed handshake, so it never holds a socket
				// that failed the handshake.
				mSocket = socket;
			} catch (Exception e) {
				LogUtil.error("WesyncSocketManager connect " + mHost + ":" + mPort + " failed", e);
			}
		}
		return mSocket;
	}
}
