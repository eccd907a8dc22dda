package com.sina.push.stub;

import java.io.IOException;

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
		StubServers.serve(server, PORT, "stub-tls-echo", client -> {
			try {
				client.getInputStream().transferTo(client.getOutputStream());
			} catch (IOException e) {
				// client gone
			}
		});
	}
}
