package com.sina.push.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

/**
 * STAND-IN push server (not the real one): its HTTP API, gateway, SOCKS5 proxy and Wesync TLS
 * server, started once per JVM on 127.0.0.1.
 */
public final class StubServers {

	public static final StubHttpApi HTTP = new StubHttpApi();
	public static final StubGateway GATEWAY = new StubGateway();
	public static final StubSocks5Proxy SOCKS5 = new StubSocks5Proxy();
	public static final StubTlsEcho TLS = new StubTlsEcho();

	private static boolean started = false;

	private StubServers() {
	}

	public static synchronized void start() throws Exception {
		if (!started) {
			HTTP.start();
			GATEWAY.start();
			SOCKS5.start();
			TLS.start();
			started = true;
		}
	}

	/** Binds the server to 127.0.0.1:port and serves each connection on a thread of its own. */
	static void serve(ServerSocket server, int port, String name, Consumer<Socket> handler) throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		daemon(name, () -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					daemon(name, () -> handler.accept(client));
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	static void daemon(String name, Runnable work) {
		Thread t = new Thread(work, name);
		t.setDaemon(true);
		t.start();
	}
}
