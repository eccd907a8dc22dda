/*
 * Opens a TCP connection to a push server, runs a handshake, then exchanges BinMessage frames over
 * it. The constructor connects and calls handshake, which sends a version message and reads the
 * reply. The encryption mode in that reply selects plain frames, an RC4 key sent as is, or an RC4
 * key wrapped with an RSA key that the server sends in a further frame. Once mStatus is an
 * encryption state, outgoing bodies are encrypted and incoming bodies decrypted in place. Each
 * request-response exchange runs under a timer that closes the socket if it fires, and every
 * constructor resets the static serial and flag.
 */
package com.sina.push.socket;

import android.content.Context;

import com.sina.push.message.C2SRC4KeyMessage;
import com.sina.push.message.VersionMessage;
import com.sina.push.net.NetworkState;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.util.Timer;
import java.util.TimerTask;

/**
 * socket对象，用来建立socket连接，以及通讯操作
 * 
 */
public final class SocketManager {
	private static final int HANDSHAKE_FAILED = 0;
	private static final int HANDSHAKE_PLAIN = 1;
	private static final int HANDSHAKE_ENCRYPTION_RSA = 2;
	private static final int HANDSHAKE_ENCRYPTION_RC4 = 3;

	private Socket mSocket = null;
	private OutputStream mSocketOut = null;
	private BufferedInputStream mSocketIn = null;
	private byte[] mRC4KeyRaw;
	/**
	 * Starts as HANDSHAKE_PLAIN. Both encryption states send bodies through the shared RC4 object,
	 * and HANDSHAKE_FAILED makes handleBinMessage throw.
	 */
	private int mStatus = HANDSHAKE_PLAIN;
	public static int serial = 0;
	/**
	 * Set to 1 once an RC4 key exchange gets a reply, and to 0 when the server chooses encryption
	 * mode 2.
	 */
	public static int flag = 0;
	private static final int SOCKET_CONN_TIMEOUT = 5000; // 5 seconds
	private Context mContext;
	/**
	 * Applied to the bytes still to read after the first read, not to the whole frame.
	 */
	public static final int MAX_RESPONEDATA_LENGTH = 100 * 1024; // limit
																	// package
																	// length
																	// 100k

	private final static char FLAG_MASK = 0xc0;

	/**
	 * Fails before connecting when the network status is unknown. A read timeout of 0 blocks reads
	 * indefinitely, so only the timer in sendMessageWithResp bounds a wait. Any IOException from
	 * connect or handshake closes the socket before it is rethrown.
	 */
	public SocketManager(String address, int port, Context context) throws UnknownHostException, IOException {
		if (NetworkState.NetStatus.UNKNOW == NetworkState.netStatus) {
			throw new IOException("NoSignalException");
		}
		serial = 0;
		flag = 0;
		mSocket = new Socket();
		try {
			mSocket.setSoTimeout(0);
			mSocket.connect(new InetSocketAddress(address, port), SOCKET_CONN_TIMEOUT);
			LogUtil.debug("Establish socket: host=" + address + ", port=" + port);
			mSocketOut = mSocket.getOutputStream();
			mSocketIn = new BufferedInputStream(mSocket.getInputStream());
			mContext = context;
			handshake();
		} catch (IOException e) {
			shutDownConnection();
			throw e;
		}
	}

	/**
	 * Same steps as the other constructor, but mContext stays unset.
	 */
	public SocketManager(String address, int port) throws UnknownHostException, IOException {
		if (NetworkState.NetStatus.UNKNOW == NetworkState.netStatus) {
			throw new IOException("NoSignalException");
		}
		serial = 0;
		flag = 0;
		mSocket = new Socket();
		try {
			mSocket.setSoTimeout(0);
			mSocket.connect(new InetSocketAddress(address, port), SOCKET_CONN_TIMEOUT);
			mSocketOut = mSocket.getOutputStream();
			mSocketIn = new BufferedInputStream(mSocket.getInputStream());
			handshake();
		} catch (IOException e) {
			shutDownConnection();
			throw e;
		}
	}

	/**
	 * socket长连接发送消息并返回一个BinMessage结果
	 * 
	 * @throws IOException
	 */
	public BinMessage sendMessageWithResponse(BinMessage request) throws IOException {
		BinMessage rspmsg = null;
		byte[] tempData = sendMessageWithResp(request);
		// sendMessageWithResp returns null on I/O failure, which becomes an IOException here.
		if (null != tempData && tempData.length > 0) {
			SinaPushUtil.printByte2HexString("c2l_link response", tempData);
			rspmsg = handleMessage(tempData);
		} else {
			throw new IOException("sendMessageWithResponse raw is null");
		}
		return rspmsg;
	}

	/**
	 * 发送消息并返回响应的数据
	 * 
	 * @param msg
	 *            发送的二进制协议消息
	 * @return 响应的二进制数据
	 */
	public byte[] sendMessageWithResp(BinMessage msg) {
		// Returns null instead of throwing. If no reply arrives before the delay, the timer thread
		// closes the socket, the blocked read fails, and null comes back. The finally block
		// cancels the timer in every case.
		byte[] ret = null;
		// Sets timeout, starts scheduler.
		Timer timer = timeOutTimer();
		try {
			sendMessageOnly(msg);
			ret = getResponseData();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			cancelTimer(timer);
		}

		return ret;
	}

	/**
	 * 发送消息不阻塞等待响应
	 * 
	 * @throws IOException
	 */
	public void sendMessageOnly(BinMessage msg) throws IOException {

		LogUtil.verbose("head.type=" + msg.getMsgType() + " head.size=" + msg.getSize());

		SinaPushUtil.printByte2HexString("sendBinMessage pre encrypt", msg.getAllData());
		// Encryption rewrites the message's own array, so sending the same BinMessage twice in an
		// encrypted session encrypts its body twice.
		if ((HANDSHAKE_ENCRYPTION_RSA == mStatus) || (HANDSHAKE_ENCRYPTION_RC4 == mStatus)) {
			encryptData(msg);
			SinaPushUtil.printByte2HexString("sendBinMessage after encrypt", msg.getAllData());
		}

		byte[] data = msg.getAllData();
		if (null != data && data.length > 0) {
			LogUtil.verbose("socket->send: data.size=" + data.length);
			mSocketOut.write(data);
			mSocketOut.flush();
		}
	}

	/**
	 * 阻塞读消息
	 * 
	 * @return
	 * @throws IOException
	 */
	public BinMessage readBinMessage() throws IOException {
		BinMessage binMessage = null;
		// Runs without a timer, so this can block until data arrives or the socket is closed
		// elsewhere.
		byte[] tempData = getResponseData();
		if (tempData.length > 0) {
			SinaPushUtil.printByte2HexString("readBinMessage", tempData);
			binMessage = handleMessage(tempData);
		} else {
			throw new IOException("readBinMessage raw is null");
		}
		return binMessage;
	}

	/**
	 * Synchronized because the timer thread may call it while another thread uses the socket.
	 * mSocket becomes null only after close succeeds.
	 */
	public synchronized void shutDownConnection() {
		if (mSocket != null) {
			try {
				mSocket.shutdownInput();
				mSocket.shutdownOutput();
				mSocket.close();
				mSocket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads one frame: a first read of up to four bytes, further reads until the whole prefix is
	 * present, then exactly the bytes the prefix announces. A well-formed frame holds at least one
	 * prefix byte and three header bytes, so the first read never runs past it.
	 */
	private byte[] getResponseData() throws IOException {
		int c = -1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] response = new byte[4]; // 长度3,flag 暂时定义为4
		if (-1 == (c = mSocketIn.read(response))) {
			throw new IOException("getResponseData reach end");
		}
		baos.write(response, 0, c);
		// A blocking read into a non-empty array returns at least one byte, so response[0] is
		// filled here.
		int sizeLength = getSizeLength(response[0]);
		// 首次读取可能不足长度字段所需的字节，需补齐
		while (c < sizeLength) {
			int n = mSocketIn.read(response, c, sizeLength - c);
			if (-1 == n) {
				throw new IOException("getResponseData reach end");
			}
			baos.write(response, c, n);
			c += n;
		}
		int dataLength = getDataLength(response, 0, sizeLength);

		// Subtracts the bytes already taken. For example, a first read of 4 bytes starting with
		// 0x06 gives sizeLength 1 and dataLength 6, leaving 1 + 6 - 4 = 3 bytes to read.
		int bufferLength = sizeLength + dataLength - c;
		LogUtil.verbose("getResponseData------sizeLength=" + sizeLength);
		LogUtil.verbose("getResponseData------dataLength=" + dataLength);
		LogUtil.verbose("getResponseData------buffer Length=" + bufferLength);

		if (bufferLength > MAX_RESPONEDATA_LENGTH) {
			throw new IOException("getResponseData overload");
		}

		byte responseData[] = new byte[bufferLength];
		int pos = 0;
		int readCount = bufferLength;
		// A read may return fewer bytes than asked, so it loops, and end of stream mid-frame
		// throws.
		while (readCount > 0) {
			if (-1 != (c = mSocketIn.read(responseData, pos, readCount))) {
				LogUtil.verbose("getResponseData.read------offset=" + pos);
				LogUtil.verbose("getResponseData.read------read size=" + c);
				baos.write(responseData, pos, c);
				pos += c;
				readCount = bufferLength - pos;
				LogUtil.verbose("getResponseData.read------remaining size=" + readCount);
			} else {
				throw new IOException("getResponseData reach end");
			}
		}

		baos.flush();
		LogUtil.verbose("socket->recv: data.size=" + baos.size());

		return baos.toByteArray();
	}

	/**
	 * Sent while mStatus is plain, so the version message is never encrypted.
	 */
	private byte[] sendVersion() throws IOException {
		VersionMessage msg = new VersionMessage();

		LogUtil.debug("socket->send: " + msg);

		return sendMessageWithResp(msg.getBinMessage());
	}

	/**
	 * Creates a fresh key, stores it in mRC4KeyRaw and in CipherHelper's shared RC4 object, and
	 * sends it, RSA-wrapped when both key parts are present. Success means only that some reply
	 * arrived; its content is not checked.
	 */
	private boolean sendRC4Key(byte[] rsaKeyN, byte[] rsaKeyE) throws IOException {
		PublicKey rsaKey = null;
		C2SRC4KeyMessage msg;
		BinMessage binMessage;

		mRC4KeyRaw = CipherHelper.generateRC4Key();
		byte[] rc4Key = mRC4KeyRaw;

		if (null != rsaKeyN && null != rsaKeyE) {
			rsaKey = CipherHelper.generateRsaPublicKey(rsaKeyN, rsaKeyE);
			rc4Key = CipherHelper.rsaEncrypt(mRC4KeyRaw, rsaKey);
			SinaPushUtil.printByte2HexString("rc4key", rc4Key);
			// No key could be wrapped: the handshake fails rather than send none.
			if (null == rc4Key) {
				return false;
			}
		}

		msg = new C2SRC4KeyMessage(rc4Key);

		LogUtil.debug("socket->send: " + msg);

		binMessage = msg.getBinMessage();
		byte[] all = binMessage.getAllData();
		SinaPushUtil.printByte2HexString("all", all);
		byte[] rspData = sendMessageWithResp(binMessage);
		if (null == rspData) {
			LogUtil.error("send rc4key Err!");
			return false;
		} else {
			LogUtil.debug("socket->recv: rc4key ok");

			return true;
		}
	}

	private BinMessage handleMessage(byte[] bts) {
		int sizeLength;
		int dataLength;
		BinMessage responseBinMessage = null;

		if (null != bts && bts.length > 0) {
			sizeLength = getSizeLength(bts[0]);
			dataLength = getDataLength(bts, 0, sizeLength);
			responseBinMessage = new BinMessage(bts, sizeLength, dataLength);

			// Decryption happens in place in bts, so the returned message and the caller's array
			// share the plaintext.
			if ((HANDSHAKE_ENCRYPTION_RSA == mStatus) || (HANDSHAKE_ENCRYPTION_RC4 == mStatus)) {
				decryptData(responseBinMessage);
				SinaPushUtil.printByte2HexString("decrytData", responseBinMessage.getAllData());
			}
		}

		return responseBinMessage;
	}

	/**
	 * Never decrypts, since it handles only the version reply, which arrives before any encryption
	 * state is set.
	 */
	private void handshakeResponseData(byte[] bts) throws IOException {
		int sizeLength = getSizeLength(bts[0]);
		int dataLength = getDataLength(bts, 0, sizeLength);
		BinMessage msg = new BinMessage(bts, sizeLength, dataLength);

		handleBinMessage(msg);
	}

	/**
	 * Combines two ASCII hex digits into one byte. For example, '4' and 'A' decode to 4 and 10,
	 * and (4 << 4) ^ 10 gives 0x4A.
	 */
	private static byte uniteBytes(byte src0, byte src1) {
		byte _b0 = Byte.decode("0x" + new String(new byte[] { src0 })).byteValue();
		_b0 = (byte) (_b0 << 4);
		byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 })).byteValue();
		byte ret = (byte) (_b0 ^ _b1);
		return ret;
	}

	private void handleBinMessage(BinMessage ack) throws IOException {
		int type = ack.getMsgType();
		LogUtil.verbose("通知协议版本 MsgType = " + type);
		switch (type) {
		case 2: // 协议版本
			byte[] body = null;
			body = ack.getBody();
			// Bodies other than 6 bytes are skipped, leaving mStatus plain, so the handshake then
			// completes unencrypted.
			if (6 == body.length) {
				byte[] v = new byte[4];
				System.arraycopy(body, 0, v, 0, 4);
				int version = SinaPushUtil.byte2Int(v);
				int encrytmode = body[4];
				int compressmode = body[5];
				LogUtil.debug("socket->recv: [version=" + version + " encrytmode=" + encrytmode + " compressmode="
						+ compressmode + "]");
				switch (encrytmode) {
				case 0:
					body = null;

					// Mode 0 expects a second frame whose body holds two length-prefixed fields,
					// the RSA modulus then the exponent. For example, body 02 a b 01 c gives keyN
					// {a, b} and keyE {c}, and an empty field leaves its array null.
					byte[] data = getResponseData();
					int sizeLength = getSizeLength(data[0]);
					int dataLength = getDataLength(data, 0, sizeLength);
					BinMessage binMessage = new BinMessage(data, sizeLength, dataLength);
					byte[] msgBody = binMessage.getBody();
					data = null;
					binMessage = null;

					int startIndex = 0;
					sizeLength = getSizeLength(msgBody[startIndex]);
					dataLength = getDataLength(msgBody, startIndex, sizeLength);
					byte[] keyN = null;
					if (dataLength > 0) {
						keyN = new byte[dataLength];
						System.arraycopy(msgBody, startIndex + sizeLength, keyN, 0, dataLength);
						SinaPushUtil.printByte2HexString("rsakey n", keyN);
					}

					// Skips the first field's prefix and bytes to reach the second field's prefix.
					startIndex = startIndex + sizeLength + dataLength;
					sizeLength = getSizeLength(msgBody[startIndex]);
					dataLength = getDataLength(msgBody, startIndex, sizeLength);
					byte[] keyE = null;
					if (dataLength > 0) {
						keyE = new byte[dataLength];
						System.arraycopy(msgBody, startIndex + sizeLength, keyE, 0, dataLength);
						SinaPushUtil.printByte2HexString("rsakey e", keyE);
					}

					// mStatus changes only after sendRC4Key returns, so the key message itself
					// goes out without RC4.
					if (sendRC4Key(keyN, keyE)) {
						flag = 1;
						mStatus = HANDSHAKE_ENCRYPTION_RSA;
					} else {
						mStatus = HANDSHAKE_FAILED;
					}
					msgBody = null;
					keyE = null;
					keyN = null;
					binMessage = null;
					break;
				case 1:
					if (sendRC4Key(null, null)) {
						flag = 1;
						mStatus = HANDSHAKE_ENCRYPTION_RC4;
					} else {
						mStatus = HANDSHAKE_FAILED;
					}
					break;
				// Mode 2 sends no key, so mStatus stays plain; unknown modes do the same.
				case 2:
					flag = 0;
					break;
				default:
					break;
				}
			}
			break;
		case 1: // 协议不兼容
			LogUtil.warning("通知协议不兼容 ");
			mStatus = HANDSHAKE_FAILED;
			break;
		}
		// Only HANDSHAKE_FAILED throws, so a message type other than 1 or 2 leaves the handshake
		// successful and plain.
		if (mStatus == HANDSHAKE_FAILED) {
			throw new IOException("handshake failed");
		}
	}

	private int getSizeLength(byte first) {
		// For example, first byte 0x41 gives 2 and 0xC0 gives 4.
		int flag = (first & FLAG_MASK) >> 6 & 3;
		return flag + 1;
	}

	/**
	 * Reads the length value from sizelength bytes starting at index, dropping the first byte's
	 * width marker. For example, 0x40 0x64 gives 100, which excludes the prefix itself.
	 */
	private int getDataLength(byte[] bts, int index, int sizelength) {
		int length = 0;
		for (int i = index; i < (index + sizelength); i++) {
			if (i == index) {
				length = (bts[i]) & 0x3f;
			} else {
				length <<= 8;
				length |= (bts[i]) & 0xff;
			}
		}
		return length;
	}

	/**
	 * Any failure, including a null reply from sendVersion, is rethrown as one IOException, which
	 * the constructor answers by closing the socket.
	 */
	private void handshake() throws IOException {
		mStatus = HANDSHAKE_PLAIN;
		byte[] responseData;

		try {
			responseData = sendVersion();
			if (null != responseData && responseData.length > 0) {
				handshakeResponseData(responseData);
			} else {
				LogUtil.error("handshake responseData Null");
				throw new IOException("handshake responseData Null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("HandShakeException");
		}
	}

	/**
	 * Overwrites the body in msg's own array with the RC4 output, leaving the prefix and header
	 * plain. The length check confirms the output exactly fills the bytes after the header.
	 */
	private void encryptData(BinMessage msg) {
		byte[] data = msg.getCipherData();
		byte[] encrypted = CipherHelper.rc4Encrypt(data, mRC4KeyRaw);
		data = null;
		int dstPos = msg.getCipherDataStart();
		byte[] all = msg.getAllData();
		if ((all.length) == (encrypted.length + dstPos)) {
			System.arraycopy(encrypted, 0, all, dstPos, encrypted.length);
			encrypted = null;
		}
	}

	/**
	 * Uses the same CipherHelper RC4 object as encryptData.
	 */
	private void decryptData(BinMessage msg) {
		byte[] data = msg.getCipherData();
		byte[] decrypted = CipherHelper.rc4Decrypt(data, mRC4KeyRaw);
		data = null;
		int dstPos = msg.getCipherDataStart();
		byte[] all = msg.getAllData();
		if ((all.length) == (decrypted.length + dstPos)) {
			System.arraycopy(decrypted, 0, all, dstPos, decrypted.length);
			decrypted = null;
		}
	}

	// Timer
	private static final long TIMEOUT_DELAY = 10 * 1000L;

	// Socket操作超时设置,10S后关闭socket
	private Timer timeOutTimer() {
		// Each call creates a new Timer with its own thread and one task, and cancelTimer
		// tolerates a null result.
		Timer timer = null;
		LogUtil.verbose("timeOutTimer");
		try {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					LogUtil.verbose("TimerTask run");
					shutDownConnection();
				}
			}, TIMEOUT_DELAY);
		} catch (Exception e) {
			e.printStackTrace();
			timer = null;
		}
		return timer;
	}

	/**
	 * Cancelling stops the timer thread and drops the close if it has not run yet.
	 */
	private void cancelTimer(Timer timer) {
		LogUtil.verbose("cancelTimer");
		if (timer != null) {
			timer.cancel();
		}
	}
}
