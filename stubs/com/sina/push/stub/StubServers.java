package com.sina.push.stub;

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
}
