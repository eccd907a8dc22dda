/*
 * Relays each request as a SOCKS5 CONNECT. Unlike RFC 1928, it ignores the command byte, and its
 * reply gives zeros for the bound address and port.
 */
package com.sina.push.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN SOCKS5 proxy (not a carrier's proxy), for tests and the example, on 127.0.0.1:1080.
 * It takes the user name method (RFC 1929) when offered, keeps the user names it was given, and
 * relays CONNECT requests (domain names resolve through stubs/hosts).
 */
public class StubSocks5Proxy {

	public static final int PORT = 1080;

	public final List<String> users = Collections.synchronizedList(new ArrayList<>());
	public final List<String> targets = Collections.synchronizedList(new ArrayList<>());
	private ServerSocket server;

	public synchronized void start() throws IOException {
		server = new ServerSocket();
		StubServers.serve(server, PORT, "stub-socks5", this::serve);
	}

	private void serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			in.readByte();
			byte[] methods = new byte[in.readUnsignedByte()];
			in.readFully(methods);
			boolean userAuth = new String(methods, "ISO-8859-1").indexOf(2) >= 0;
			out.write(new byte[] { 5, (byte) (userAuth ? 2 : 0) });
			if (userAuth) {
				in.readByte();
				byte[] user = new byte[in.readUnsignedByte()];
				in.readFully(user);
				in.readFully(new byte[in.readUnsignedByte()]);
				users.add(new String(user));
				// Accepts any user name and password, where RFC 1929 has the server check them.
				out.write(new byte[] { 1, 0 });
			}
			byte[] request = new byte[4];
			in.readFully(request);
			String host;
			if (request[3] == 3) {
				byte[] name = new byte[in.readUnsignedByte()];
				in.readFully(name);
				host = new String(name);
			} else {
				byte[] addr = new byte[request[3] == 1 ? 4 : 16];
				in.readFully(addr);
				host = java.net.InetAddress.getByAddress(addr).getHostAddress();
			}
			int port = in.readUnsignedShort();
			targets.add(host + ":" + port);
			Socket target = new Socket(host, port);
			out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
			out.flush();
			pipe(target.getInputStream(), out, client);
			pipe(in, target.getOutputStream(), target);
		} catch (IOException e) {
			try {
				client.close();
			} catch (IOException ignored) {
				// closed
			}
		}
	}

	private static void pipe(InputStream from, OutputStream to, Socket closeWhenDone) {
		StubServers.daemon("stub-socks5-pipe", () -> {
			try {
				from.transferTo(to);
			} catch (IOException e) {
				// one side closed
			} finally {
				try {
					closeWhenDone.close();
				} catch (IOException ignored) {
					// closed
				}
			}
		});
	}
}
