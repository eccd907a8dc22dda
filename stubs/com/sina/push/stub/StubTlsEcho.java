package com.sina.push.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * STAND-IN Wesync TLS server (not the real one), for tests and the example, on 127.0.0.1:4443
 * with the certificate the build makes. It echoes what a client writes.
 */
public class StubTlsEcho {

	public static final int PORT = 4443;

	private SSLServerSocket server;

	public synchronized void start() throws Exception {
		server = (SSLServerSocket) SSLContext.getDefault().getServerSocketFactory().createServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", PORT));
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					Thread t = new Thread(() -> {
						try {
							client.getInputStream().transferTo(client.getOutputStream());
						} catch (IOException e) {
							// client gone
						}
					}, "stub-tls-echo");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "stub-tls-echo");
		acceptor.setDaemon(true);
		acceptor.start();
	}
}
