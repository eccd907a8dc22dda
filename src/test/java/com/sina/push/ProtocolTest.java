/*
 * Exercises the binary gateway protocol against StubGateway. A SocketManager handshake is followed
 * by a ConnectMessage, answered by an AuthPacket, and a LoginNonSAEMessage, answered by a
 * LoginPacket, in each encrypt mode the stub offers. The tests also check that frames the stub
 * splits are reassembled on a live channel, and that a refused or closed version exchange surfaces
 * as an IOException from the SocketManager constructor. A last test checks that PushManager's
 * wesync socket is TLS and closes on shutDownWesyncConnect. The socket field lets tearDown close
 * whatever connection a test left open before PushHost shuts down.
 */
package com.sina.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sina.push.message.ConnectMessage;
import com.sina.push.message.LoginNonSAEMessage;
import com.sina.push.net.http.NetworkState;
import com.sina.push.net.socket.SocketManager;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.stub.StubGateway;
import com.sina.push.stub.StubServers;
import com.sina.push.stub.StubTlsEcho;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	private static final String GATEWAY_HOST = "gateway.push-service.example";
	private final StubGateway gateway = StubServers.GATEWAY;
	private PushHost host;
	private SocketManager socket;

	@Before
	public void setUp() throws Exception {
		host = new PushHost();
		// Records the wifi network that PushHost set, before any socket is made.
		NetworkState.check(host.app);
	}

	@After
	public void tearDown() {
		if (socket != null) {
			socket.shutDownConnection();
		}
		host.shutdown();
	}

	/** Connects, gets an AuthPacket and logs in, as ConnectionState and LoginState do. */
	private AuthPacket connectAndLogin() throws Exception {
		socket = new SocketManager(GATEWAY_HOST, 4828, host.app, false);
		ConnectMessage connect = new ConnectMessage("", "gw-1", "ua", 1004, "gsid-1", 42L, "", 0);
		// sendMessageWithResponse writes the frame and returns the reply, which BinMessageParser
		// turns into a typed packet; the cast fails if the gateway answers with another type.
		AuthPacket auth = (AuthPacket) BinMessageParser.parse(socket.sendMessageWithResponse(connect.getBinMessage()));
		assertEquals(0, auth.getResult());
		assertEquals(GATEWAY_HOST, auth.getGatewayIp());
		assertEquals(4828, auth.getGatewayPort());
		// The stub records each message it received, and index 5 of the ConnectMessage's fields
		// must carry the uid 42L passed above.
		assertEquals(42L, gateway.last(ConnectMessage.MSGTYPE).fields.get(5));
		// The aid issued in the AuthPacket is sent back in the login. The recorded login fields
		// are then checked at index 4 for the version and, in the mode test, at index 2 for the
		// aid.
		LoginNonSAEMessage login = new LoginNonSAEMessage("gw-1", 1004, auth.getAid(), 0, "7.1");
		Packet reply = BinMessageParser.parse(socket.sendMessageWithResponse(login.getBinMessage()));
		assertEquals(0, ((LoginPacket) reply).getResult());
		assertEquals("7.1", gateway.last(LoginNonSAEMessage.MSGTYPE).fields.get(4));
		return auth;
	}

	@Test
	public void handshakeConnectAndLoginInEachEncryptMode() throws Exception {
		for (int mode = 0; mode <= 2; mode++) {
			// The mode is set on the shared stub before each connect, so the three passes
			// negotiate modes 0, 1 and 2. Each pass closes its socket so the next opens a fresh
			// connection.
			gateway.encryptMode = mode;
			String aid = connectAndLogin().getAid();
			assertEquals(aid, gateway.last(LoginNonSAEMessage.MSGTYPE).fields.get(2));
			socket.shutDownConnection();
		}
	}

	@Test
	public void framesSplitAfterTheirFirstByteStayWhole() throws Exception {
		host.openChannel();
		// Once splitFrames is set, the stub sends each frame's first byte apart from the rest, so
		// the reader has to wait for the remainder instead of parsing a partial frame.
		gateway.splitFrames = true;
		gateway.action(101, 1);
		gateway.wesync("log-1", new byte[100]);
		gateway.action(101, 2);
		// Two broadcasts of 10004 and one of 10005 match the three frames sent. A single
		// ConnectMessage shows the split frames caused no reconnect.
		host.waitFor("both actions", () -> host.broadcasts(10004).size() == 2);
		assertEquals(1, host.broadcasts(10005).size());
		assertEquals(1, gateway.count(ConnectMessage.MSGTYPE));
	}

	@Test
	public void incompatibleOrClosedHandshakeFails() {
		// Each flag breaks the handshake a different way; incompatible is cleared before
		// closeAfterVersion is set, so only one fault applies per attempt.
		gateway.incompatible = true;
		assertHandshakeFails();
		gateway.incompatible = false;
		gateway.closeAfterVersion = true;
		assertHandshakeFails();
	}

	private void assertHandshakeFails() {
		try {
			// When construction throws, socket keeps its earlier value, so tearDown has nothing
			// new to close.
			socket = new SocketManager(GATEWAY_HOST, 4828, host.app, false);
			fail("handshake accepted");
		} catch (IOException expected) {
			// SocketManager reports a failed handshake as an IOException
		} catch (Exception e) {
			fail("unexpected " + e);
		}
	}

	@Test
	public void wesyncSocketIsATlsConnectionThatShutsDown() throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		// Loads the store named by the javax.net.ssl.trustStore properties; it has to trust the
		// StubTlsEcho certificate for the handshake to succeed.
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			trust.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		PushManager manager = PushManager.getInstance(host.app);
		Socket tls = manager.getWesyncSocket("api.push.example", StubTlsEcho.PORT, tmf.getTrustManagers(), host.app, 5000);
		assertTrue(tls instanceof javax.net.ssl.SSLSocket);
		tls.getOutputStream().write("ping".getBytes());
		byte[] echo = new byte[4];
		int read = 0;
		// A single read may return fewer than four bytes, so reading loops until all four echoed
		// bytes have arrived.
		while (read < 4) {
			read += tls.getInputStream().read(echo, read, 4 - read);
		}
		assertEquals("ping", new String(echo));
		assertFalse(tls.isClosed());
		manager.shutDownWesyncConnect();
		// The test polls isClosed through waitFor instead of asserting right after the shutdown
		// call.
		host.waitFor("wesync socket closed", tls::isClosed);
	}
}
