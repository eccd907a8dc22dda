/*
 * Opens a TCP socket to the device's default proxy and runs the SOCKS5 handshake toward the target
 * host and port. It returns the socket ready for the caller's own protocol. The username comes
 * from setPROXY_USERNAME, with an empty string as the default.
 */
package com.sina.push.net.socket;

import com.sina.push.utils.LogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 经设备代理（android.net.Proxy）的SOCKS5连接，用户名认证（RFC 1929，密码为空）
 */
public class Socks5Client {

	private InetSocketAddress mTarget;
	private String PROXY_USERNAME = "";

	public Socks5Client(InetSocketAddress target) {
		mTarget = target;
	}

	public void setPROXY_USERNAME(String username) {
		PROXY_USERNAME = username;
	}

	/**
	 * @param timeout 连接代理的超时时间，毫秒，0为不限
	 */
	public Socket getSocket(int timeout) throws IOException {
		String proxyHost = android.net.Proxy.getDefaultHost();
		int proxyPort = android.net.Proxy.getDefaultPort();
		// Without a configured proxy this fails before any socket is created.
		if (proxyHost == null || proxyPort <= 0) {
			throw new IOException("no socks5 proxy");
		}
		LogUtil.debug("socks5 proxy " + proxyHost + ":" + proxyPort + " -> " + mTarget);
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// 协商认证方式：无认证(0)或用户名认证(2)
			out.write(new byte[] { 5, 2, 0, 2 });
			out.flush();
			// The first reply byte must be the protocol version 5.
			if (in.readByte() != 5) {
				throw new IOException("not a socks5 proxy");
			}
			// readByte is signed, so a "no acceptable method" reply of 0xFF reads as -1 and falls
			// to the refused branch.
			int method = in.readByte();
			if (method == 2) {
				byte[] user = PROXY_USERNAME.getBytes();
				// Username request: sub-version 1, username length byte, username bytes, then 0 as
				// the password length.
				out.write(1);
				out.write(user.length);
				out.write(user);
				out.write(0);
				out.flush();
				// Reads the sub-version 1 first and then the status, where 0 means accepted.
				if (in.readByte() != 1 || in.readByte() != 0) {
					throw new IOException("socks5 authentication failed");
				}
			} else if (method != 0) {
				throw new IOException("socks5 method refused: " + method);
			}
			// CONNECT 域名:端口
			byte[] host = mTarget.getHostString().getBytes();
			// Request header: version 5, command 1 (CONNECT), reserved 0, address type 3 (domain
			// name), then the name's length. The host string is sent unresolved, so the proxy does
			// the name lookup.
			out.write(new byte[] { 5, 1, 0, 3, (byte) host.length });
			out.write(host);
			// The port goes out big-endian. For example, 8080 is sent as 0x1F then 0x90.
			out.write(mTarget.getPort() >> 8);
			out.write(mTarget.getPort() & 0xff);
			out.flush();
			byte[] reply = new byte[4];
			in.readFully(reply);
			if (reply[1] != 0) {
				throw new IOException("socks5 connect failed: " + reply[1]);
			}
			// The bound address length depends on its type: 4 bytes for type 1, 16 for type 4,
			// otherwise read from a length byte. Those bytes and 2 port bytes are skipped, so a
			// 9-byte domain consumes 11 bytes. The stream then starts at the first tunneled byte.
			int addrLen = reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.readUnsignedByte();
			in.readFully(new byte[addrLen + 2]);
			return socket;
		} catch (IOException e) {
			// Any handshake failure closes the socket before the exception is rethrown, so no
			// half-open socket is returned.
			socket.close();
			throw e;
		}
	}
}
