/*
 * Serves each client on its own session thread: it reads the version frame and answers it in the
 * chosen encrypt mode, then sets up RC4 unless the mode is 2. After that it answers connect, login
 * and heartbeat frames, and it records every frame it reads for the received queries.
 */
package com.sina.push.stub;

import com.sina.push.message.ActionFeedbackMessage;
import com.sina.push.message.C2SRC4KeyMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.ConnectMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.LoginNonSAEMessage;
import com.sina.push.message.LoginSAEMessage;
import com.sina.push.message.PushFeedBackMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.message.VersionMessage;
import com.sina.push.net.socket.BinMessage;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.WesyncMsgPacket;
import com.sina.push.utils.RC4;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.crypto.Cipher;

/**
 * STAND-IN push gateway (not the real server), for tests and the example, on 127.0.0.1:4828
 * (gateway.push-service.example and the SAE address, through stubs/hosts and the
 * sinapush.sae.host setting). It speaks the SDK's protocol: version answer in the configured
 * encrypt mode (0 RSA-wrapped RC4 key, 1 plain RC4 key, 2 none), RC4 on every body after it;
 * connect is answered by an AuthPacket with an aid generated per gateway id, login by a
 * LoginPacket, heartbeats with the configured interval. It keeps every message clients send and
 * sends pushes, click results, actions, wesync data and disconnects to the last logged-in client
 * when told to.
 */
public class StubGateway {

	public static final int PORT = 4828;

	/** Field layouts of the client messages: S string, B bytes, L long, digits fixed-width ints. */
	private static final Map<Integer, String> LAYOUTS = new HashMap<>();
	static {
		LAYOUTS.put((int) VersionMessage.MSGTYPE, "4");
		LAYOUTS.put((int) C2SRC4KeyMessage.MSGTYPE, "B");
		LAYOUTS.put((int) ConnectMessage.MSGTYPE, "SSS4SLS1");
		LAYOUTS.put((int) LoginSAEMessage.MSGTYPE, "S4S1");
		LAYOUTS.put((int) LoginNonSAEMessage.MSGTYPE, "S4S1S");
		LAYOUTS.put((int) HeartBeatMessage.MSGTYPE, "S4");
		LAYOUTS.put((int) PushFeedBackMessage.MSGTYPE, "SS");
		LAYOUTS.put((int) ClickFeedBackMessage.MSGTYPE, "SS4");
		LAYOUTS.put((int) DeleteFeedBackMessage.MSGTYPE, "SS4");
		LAYOUTS.put((int) ActionFeedbackMessage.MSGTYPE, "441");
		LAYOUTS.put((int) UploadMessage.MSGTYPE, "SB");
		LAYOUTS.put(0x1f, "B"); // BusinessMessage
	}

	public volatile int encryptMode = 1;
	public volatile boolean incompatible = false;
	public volatile boolean closeAfterVersion = false;
	public volatile int authResult = 0;
	public volatile int loginResult = 0;
	public volatile int heartbeatSeconds = 270;
	public volatile boolean answerHeartbeats = true;
	/** Sends each frame's first byte apart from the rest, as a network may split it. */
	public volatile boolean splitFrames = false;

	/** A message a client sent: its type and decoded fields. */
	public static class Received {
		public final int type;
		public final List<Object> fields;

		Received(int type, List<Object> fields) {
			this.type = type;
			this.fields = fields;
		}

		@Override
		public String toString() {
			return "0x" + Integer.toHexString(type) + fields;
		}
	}

	private ServerSocket server;
	private final Map<String, String> aids = new ConcurrentHashMap<>();
	private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
	private final List<Session> sessions = Collections.synchronizedList(new ArrayList<>());
	private volatile Session current;

	public synchronized void start() throws IOException {
		server = new ServerSocket();
		StubServers.serve(server, PORT, "stub-gateway", socket -> {
			try {
				Session s = new Session(socket);
				sessions.add(s);
				s.run();
			} catch (IOException e) {
				// the client left
			}
		});
	}

	/** Drops every connection and forgets what was received; aids stay. */
	public void reset() {
		synchronized (sessions) {
			for (Session s : sessions) {
				s.close();
			}
			sessions.clear();
		}
		current = null;
		received.clear();
		encryptMode = 1;
		incompatible = false;
		closeAfterVersion = false;
		authResult = 0;
		loginResult = 0;
		heartbeatSeconds = 270;
		answerHeartbeats = true;
		splitFrames = false;
	}

	public List<Received> received(int type) {
		List<Received> list = new ArrayList<>();
		synchronized (received) {
			for (Received r : received) {
				if (r.type == type) {
					list.add(r);
				}
			}
		}
		return list;
	}

	public int count(int type) {
		return received(type).size();
	}

	public Received last(int type) {
		List<Received> list = received(type);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	public void push(String msgId, int feedback, String data) throws IOException {
		current.send(PushMsgPacket.MSGTYPE, b -> b.addData(msgId).addData(feedback, 1).addData(data));
	}

	public void heartbeat(int seconds) throws IOException {
		current.send(HeartBeatPacket.MSGTYPE, b -> b.addData(seconds, 4));
	}

	public void clickResult(String msgId, int result) throws IOException {
		current.send(ClickMsgPacket.MSGTYPE, b -> b.addData(msgId).addData(result, 1));
	}

	public void action(int type, int value) throws IOException {
		current.send(ActionPacket.MSGTYPE, b -> b.addData(type, 4).addData(value, 4));
	}

	public void wesync(String logid, byte[] data) throws IOException {
		current.send(WesyncMsgPacket.MSGTYPE, b -> b.addData(logid).addData(data));
	}

	public void disconnect(int reason, int closeWait, int reconnectWait) throws IOException {
		current.send(DisconnectPacket.MSGTYPE, b -> b.addData(reason, 1).addData(closeWait, 4)
				.addData(reconnectWait, 4));
	}

	private class Session {
		private final Socket socket;
		private final DataInputStream in;
		private final OutputStream out;
		private RC4 rc4;
		private int serial;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		void run() {
			try {
				read();
				if (closeAfterVersion) {
					close();
					return;
				}
				if (incompatible) {
					send(1, b -> { });
					return;
				}
				int mode = encryptMode;
				send(2, b -> b.addData(VersionMessage.VERSION, 4).addData(mode, 1).addData(0, 1));
				if (mode != 2) {
					byte[] key;
					if (mode == 0) {
						KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
						generator.initialize(1024);
						KeyPair pair = generator.generateKeyPair();
						RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
						byte[] n = pub.getModulus().toByteArray();
						byte[] modulus = n[0] == 0 ? Arrays.copyOfRange(n, 1, n.length) : n;
						send(3, b -> b.addData(modulus).addData(pub.getPublicExponent().toByteArray()));
						Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPADDING", "BC");
						rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
						key = rsa.doFinal((byte[]) read().fields.get(0));
					} else {
						key = (byte[]) read().fields.get(0);
					}
					send(5, b -> { });
					rc4 = new RC4(key);
				}
				while (true) {
					handle(read());
				}
			} catch (EOFException e) {
				// the client stopped sending; it may still read
			} catch (Exception e) {
				close();
			}
		}

		private void handle(Received msg) throws IOException {
			if (msg.type == ConnectMessage.MSGTYPE) {
				String aid = aids.computeIfAbsent((String) msg.fields.get(1),
						k -> "aid-" + UUID.randomUUID().toString().substring(0, 8));
				int result = authResult;
				send(AuthPacket.MSGTYPE, b -> b.addData(result, 1).addData(aid).addData("gateway.push-service.example")
						.addData(PORT, 4));
			} else if (msg.type == LoginSAEMessage.MSGTYPE || msg.type == LoginNonSAEMessage.MSGTYPE) {
				int result = loginResult;
				if (result == 0) {
					current = this;
				}
				send(LoginPacket.MSGTYPE, b -> b.addData(result, 1));
			} else if (msg.type == HeartBeatMessage.MSGTYPE && answerHeartbeats) {
				int seconds = heartbeatSeconds;
				send(HeartBeatPacket.MSGTYPE, b -> b.addData(seconds, 4));
			}
		}

		/** Reads one frame, decrypts its body and records it. */
		private Received read() throws IOException {
			int first = in.readUnsignedByte();
			int len = first & 0x3f;
			for (int i = 0; i < (first >> 6); i++) {
				len = (len << 8) | in.readUnsignedByte();
			}
			byte[] data = new byte[len];
			in.readFully(data);
			byte[] body = Arrays.copyOfRange(data, 3, len);
			if (rc4 != null) {
				rc4.rc4Decrypt(body, body);
			}
			Received msg = new Received(data[1], decode(LAYOUTS.getOrDefault((int) data[1], ""), body));
			received.add(msg);
			return msg;
		}

		synchronized void send(int type, Consumer<BinMessage.Builder> fields) throws IOException {
			BinMessage.Builder builder = new BinMessage.Builder((byte) (rc4 == null ? 0 : 1), (byte) type,
					(byte) serial++);
			fields.accept(builder);
			BinMessage msg = builder.create();
			byte[] all = msg.getAllData();
			if (rc4 != null) {
				byte[] body = msg.getCipherData();
				rc4.rc4Encrypt(body, body);
				System.arraycopy(body, 0, all, msg.getCipherDataStart(), body.length);
			}
			if (splitFrames) {
				out.write(all, 0, 1);
				out.flush();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				out.write(all, 1, all.length - 1);
			} else {
				out.write(all);
			}
			out.flush();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static List<Object> decode(String layout, byte[] body) {
		List<Object> fields = new ArrayList<>();
		int pos = 0;
		for (char c : layout.toCharArray()) {
			if (c == 'S' || c == 'B') {
				int sizeLength = ((body[pos] & 0xc0) >> 6) + 1;
				int len = body[pos] & 0x3f;
				for (int i = 1; i < sizeLength; i++) {
					len = (len << 8) | (body[pos + i] & 0xff);
				}
				pos += sizeLength;
				byte[] value = Arrays.copyOfRange(body, pos, pos + len);
				fields.add(c == 'S' ? new String(value) : value);
				pos += len;
			} else {
				int width = c == 'L' ? 8 : c - '0';
				BigInteger value = new BigInteger(Arrays.copyOfRange(body, pos, pos + width));
				fields.add(width == 8 ? (Object) value.longValue() : (Object) value.intValue());
				pos += width;
			}
		}
		return fields;
	}
}
