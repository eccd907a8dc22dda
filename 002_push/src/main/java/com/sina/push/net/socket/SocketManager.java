/*
 * Runs one client connection to a push server over a plain or SOCKS5-proxied socket and exchanges
 * length-prefixed binary frames on it. A constructor connects, then handshake sends a version
 * message and, depending on the encryption mode the server answers with, sends an RC4 key either
 * raw or wrapped with the server's RSA public key. mStatus records the outcome and decides whether
 * later frames are RC4-encrypted on send and decrypted on receive. Callers then use
 * sendMessageWithResponse, sendMessageOnly or readBinMessage, all of which read frames through
 * getResponseData, and each request-response exchange is guarded by a timer that closes the socket
 * after ten seconds.
 */
package com.sina.push.net.socket;

import android.content.Context;

import com.sina.push.exception.PushException;
import com.sina.push.message.C2SRC4KeyMessage;
import com.sina.push.message.VersionMessage;
import com.sina.push.net.http.NetworkState;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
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

import javax.net.ssl.TrustManager;

public class SocketManager {

	/**
	 * Handshake states held in mStatus; FAILED makes handleBinMessage throw, and both encryption
	 * states make outgoing cipher data RC4-encrypted and incoming cipher data RC4-decrypted with
	 * the same key.
	 */
	private static final int HANDSHAKE_FAILED = 0;
	private static final int HANDSHAKE_PLAIN = 1;// 握手过程中普通传输
	private static final int HANDSHAKE_ENCRYPTION_RSA = 2;// 握手过程中经过RSA加密
	private static final int HANDSHAKE_ENCRYPTION_RC4 = 3;// 握手过程中经过RC4
															// 加密

	// 当前socket通讯状态
	private int mStatus = HANDSHAKE_PLAIN;

	/**
	 * The generated RC4 key, kept unwrapped even when it was sent RSA-encrypted, and used by
	 * encryptData and decryptData in both directions.
	 */
	private byte[] mRC4KeyRaw;

	protected Socket mSocket = null;
	// mSocket的输出流，用来发送BinMessage 消息
	private OutputStream mSocketOut = null;
	// mSocket的输入流，用来读取返回的BinMessage消息
	private BufferedInputStream mSocketIn = null;
	/**
	 * Static, so shared by all instances; both constructors reset it to zero.
	 */
	public static int serialno = 0;
	/**
	 * Static marker set to 1 when an RC4 key was sent during the handshake and to 0 when the
	 * server chose no encryption; each constructor resets it.
	 */
	public static int flag = 0;
	private final static int SOCKET_CONN_TIMEOUT = 5 * 1000;

	private Context mContext;
	/**
	 * Upper bound for a frame's bytes after the size prefix; getResponseData throws before
	 * allocating a larger buffer.
	 */
	public final static int MAX_RESPONEDATA_LENGTH = 100 * 1024;

	/**
	 * Unlike the four-argument constructor, this one checks NetworkState.netStatus as it stands
	 * rather than reloading it from preferences, and leaves mContext unset.
	 */
	public SocketManager(String host, int port) throws UnknownHostException, IOException, PushException {
		if (NetworkState.netStatus == NetworkState.NetStatus.UNKNOW) {
			LogUtil.info("socket's connection is unopen");
			throw new IOException("NoSignalException");
		}
		serialno = 0;
		flag = 0;
		mSocket = new Socket();
		// A failed connect or handshake closes the socket, since the caller gets no object to close.
		try {
			// Zero means reads block with no timeout; a hanging exchange is ended instead by the
			// timer from timeOutTimer closing the socket.
			mSocket.setSoTimeout(0);
			InetSocketAddress inet = new InetSocketAddress(host, port);
			mSocket.connect(inet, SOCKET_CONN_TIMEOUT);
			mSocketOut = mSocket.getOutputStream();
			mSocketIn = new BufferedInputStream(mSocket.getInputStream());
			// 开始握手消息
			handshake();
		} catch (IOException | PushException e) {
			shutDownConnection();
			throw e;
		}
	}

	/**
	 * @param host
	 * @param port
	 * @param context
	 * @param isProxy
	 * @throws IOException
	 * @throws UnknownHostException
	 * @throws PushException
	 */
	public SocketManager(String host, int port, Context context, boolean isProxy)
			throws UnknownHostException, IOException, PushException {
		super();
		LogUtil.info("SocketManager init,host:" + host + ",port:" + port);
		// Reloads the network status saved in preferences before checking it, so the static
		// NetworkState.netStatus is overwritten for every other user of it.
		NetworkState.netStatus = PreferenceUtil.getInstance(context).getNetStatus();
		if (NetworkState.netStatus == NetworkState.NetStatus.UNKNOW) {
			LogUtil.info("socket's connection is unopen");
			throw new IOException("NoSignalException");
		}
		serialno = 0;
		flag = 0;
		String usrname = PreferenceUtil.getInstance(context).getFreeUserName();
		LogUtil.info("SocketManager usrname:" + usrname);
		LogUtil.info("SocketManager isProxy:" + isProxy);
		// A failed connect or handshake closes the socket, since the caller gets no object to close.
		try {
			// 如果当前网络类型是免流所需的网络类型
			if (usrname != null && isProxy) {
				// The proxied path is taken only with a stored free user name and isProxy set; the
				// SOCKS5 client gets the target host and port and a timeout of zero.
				mSocket = getSocket5Instance(host, port, usrname, 0);
				LogUtil.debug("Establish proxy socket: host=" + host + ", port=" + port);
				mSocketOut = mSocket.getOutputStream();
				mSocketIn = new BufferedInputStream(mSocket.getInputStream());
			}
			// 如果网络不符合,创建一个正常的socket
			else {
				mSocket = new Socket();
				LogUtil.debug("Establish normal socket.");
				mSocket.setSoTimeout(0);
				InetSocketAddress inet = new InetSocketAddress(host, port);
				mSocket.connect(inet, SOCKET_CONN_TIMEOUT);
				LogUtil.debug("Establish socket: host=" + host + ", port=" + port);
				mSocketOut = mSocket.getOutputStream();
				mSocketIn = new BufferedInputStream(mSocket.getInputStream());
			}
			mContext = context;
			// 开始握手消息
			handshake();
		} catch (IOException | PushException e) {
			shutDownConnection();
			throw e;
		}
	}

	/**
	 * Opens no connection: the socket, streams and context stay null and mStatus stays plain.
	 */
	protected SocketManager(String host, int port, TrustManager[] trustManager) {

	}

	/**
	 * Hands the target address and user name to Socks5Client and returns the socket it produces.
	 */
	protected Socket getSocket5Instance(String host, int port, String usrname, int timeout) throws IOException {
		InetSocketAddress inet = new InetSocketAddress(host, port);
		Socks5Client client = new Socks5Client(inet);
		client.setPROXY_USERNAME(usrname);
		return client.getSocket(timeout);
	}

	/**
	 * Sends one frame and decodes the single frame that answers it; an empty answer becomes an
	 * IOException rather than a null result.
	 */
	public BinMessage sendMessageWithResponse(BinMessage msg) throws IOException, PushException {
		BinMessage msgResp = null;
		byte[] raw;
		raw = sendMessageWithResp(msg);
		if (raw != null && raw.length > 0) {
			SinaPushUtil.printByte2HexString("sendMessageWithResponse 接收数据:", raw);
			msgResp = handleMessage(raw);
		} else
			throw new IOException("sendMessageWithResponse raw is null");
		return msgResp;
	}

	/**
	 * Encryption applies only after a successful key exchange, so the version and RC4-key messages
	 * of the handshake travel without RC4. The message is encrypted in place and getAllData is
	 * read again afterwards to send it; a null or empty frame is skipped without error.
	 */
	public void sendMessageOnly(BinMessage msg) throws IOException {
		SinaPushUtil.printByte2HexString("sendMessageOnly pre encrypt", msg.getAllData());
		if (HANDSHAKE_ENCRYPTION_RSA == mStatus || HANDSHAKE_ENCRYPTION_RC4 == mStatus) {
			encryptData(msg);
			SinaPushUtil.printByte2HexString("sendMessageOnly after encrypt", msg.getAllData());
		}
		byte[] data = msg.getAllData();
		if (data != null && data.length > 0) {
			LogUtil.info("数据发送大小::" + data.length);
			mSocketOut.write(data);
			mSocketOut.flush();
			LogUtil.info("数据发送成功");

		}
	}

	/**
	 * Returns the whole received frame, size prefix included, without decryption. Any failure
	 * other than PushException, including the one from a read on a socket the timer closed, is
	 * rethrown as a fresh IOException, and the timer is cancelled in every case.
	 */
	private byte[] sendMessageWithResp(BinMessage msg) throws IOException, PushException {
		byte[] data = null;
		Timer timer = null;
		try {
			// Started before sending so the ten-second limit covers both the write and the wait
			// for the reply.
			timer = timeOutTimer();
			sendMessageOnly(msg);
			data = getResponseData();
		} catch (PushException e) {
			// 与getResponseData()中对应
			LogUtil.info("sendMessageWithResp PushException", e);
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			// 与getResponseData()中对应
			LogUtil.info("sendMessageWithResp IOException", e);
			e.printStackTrace();
			throw new IOException("sendMessageWithResp IOException");
		} catch (Exception e) {
			LogUtil.info("sendMessageWithResp Exception", e);
			e.printStackTrace();
			throw new IOException("sendMessageWithResp IOException");
		} finally {
			LogUtil.info("CancelTimer");
			cancelTimer(timer);
		}

		return data;

	}

	/**
	 * Reads the next frame without sending anything; it blocks until a frame arrives or the socket
	 * is closed.
	 */
	public BinMessage readBinMessage() throws IOException, PushException {
		BinMessage msgResp = null;
		byte[] raw = getResponseData();
		if (raw.length > 0) {
			SinaPushUtil.printByte2HexString("接收到消息::", raw);
			msgResp = handleMessage(raw);
		} else {
			IOException exception = new IOException("readBinMessage raw is null");
			PushLogMgr.getInstance(mContext).writeIOExLog(exception, "readBinMessage raw is null");
			throw exception;
		}
		return msgResp;
	}

	/**
	 * 断开Socket连接
	 */
	public synchronized void shutDownConnection() {
		// Each step has its own catch so a failed half-close still lets close run; clearing
		// mSocket makes repeat calls do nothing. Synchronized because the timer thread may call
		// this while a caller thread does too.
		if (mSocket != null) {
			try {
				mSocket.shutdownInput();
			} catch (Exception e) {
				LogUtil.error("shutDownConnection shutdownInput error", e);
			}
			try {
				mSocket.shutdownOutput();
			} catch (Exception e) {
				LogUtil.error("shutDownConnection shutdownOutput error", e);
			}
			try {
				mSocket.close();
			} catch (IOException e) {
				LogUtil.error("shutDownConnection close error", e);
			}
			mSocket = null;
		}
	}

	/**
	 * 从socket一次读取Response，直到读取完整
	 * 
	 * @return Response的byte[]数据
	 * @throws IOException
	 *             , PushException
	 */
	private byte[] getResponseData() throws IOException, PushException {
		int c = -1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		/*
		 * 读取sizelength信息，sieLength可以从buffer的第一个字节的flag标识中获取
		 */
		byte[] head = new byte[4];
		LogUtil.verbose("得到服务器反馈数据前");
		// The first byte tells how many size bytes follow; exactly those are read, so a short
		// frame leaves the next one untouched.
		c = mSocketIn.read(head, 0, 1);

		if (-1 == c)
			throw new IOException("getResponseData reach end");

		// The rest of the prefix is read in a loop because read may return fewer bytes than asked;
		// end of stream before the prefix is complete is an IOException.
		int sizeLength = getSizeLength(head[0]);
		while (c < sizeLength) {
			int n = mSocketIn.read(head, c, sizeLength - c);
			if (-1 == n)
				throw new IOException("getResponseData reach end");
			c += n;
		}

		LogUtil.verbose("得到服务器反馈数据后");
		// The size prefix stays in the returned frame, so callers re-parse it with getSizeLength
		// and getDataLength.
		baos.write(head, 0, c);

		// Example: prefix bytes 0x41 0x20 give sizeLength 2 and dataLength (0x01 << 8) | 0x20 =
		// 288, so totalLength is 290 and 288 bytes remain to read.
		int dataLength = getDataLength(head, 0, sizeLength);
		int totalLength = sizeLength + dataLength;

		int remaining = totalLength - c;
		LogUtil.verbose("getResponseData------sizeLength=" + sizeLength);
		LogUtil.verbose("getResponseData------dataLength=" + dataLength);
		LogUtil.verbose("getResponseData------buffer Length=" + remaining);

		// With four size bytes the length field has 30 bits, so this check keeps a prefix from
		// allocating a buffer of up to about a gigabyte.
		if (remaining > MAX_RESPONEDATA_LENGTH)
			throw new IOException("getResponseData overload");

		byte[] buffer = new byte[remaining];
		int offset = 0;
		// Loops because one read can return part of the body; remaining is recomputed from
		// everything buffered so far, prefix included. End of stream mid-body is a PushException,
		// unlike the prefix reads.
		while (remaining > 0) {
			LogUtil.debug("remaining=" + remaining);
			c = mSocketIn.read(buffer, offset, remaining);
			if (c == -1) {
				LogUtil.debug("c==" + c);
				throw new PushException("getResponseData.read error");
			}

			LogUtil.verbose("getResponseData.read------offset=" + offset);
			LogUtil.verbose("getResponseData.read------read size=" + c);
			baos.write(buffer, offset, c);
			offset += c;
			remaining = totalLength - baos.size();
			LogUtil.verbose("getResponseData.read------remaining size=" + remaining);
			LogUtil.info("当前接收消息大小::" + baos.size());

			// test log
			byte[] response = baos.toByteArray();
			SinaPushUtil.printByte2HexString("当前接收消息内容:", response);
		}
		baos.flush();
		LogUtil.info("接收消息大小::" + baos.size());
		byte[] response = baos.toByteArray();
		baos.close();
		SinaPushUtil.printByte2HexString("接收消息内容:", response);
		return response;
	}

	/**
	 * 将recvBuffer填充到BinMessage，以便提取BinMessage的各个字段
	 * 
	 * @return BinMessage
	 */
	private BinMessage handleMessage(byte[] data) {// Message
		BinMessage msg = null;
		// Re-derives the prefix fields from the frame itself and decrypts the cipher data in place
		// once a key exchange has succeeded; null or empty input gives null.
		if (data != null && data.length > 0) {
			int sizeLength = getSizeLength(data[0]);
			int dataLength = getDataLength(data, 0, sizeLength);
			msg = new BinMessage(data, sizeLength, dataLength);
			if (mStatus == HANDSHAKE_ENCRYPTION_RSA || mStatus == HANDSHAKE_ENCRYPTION_RC4) {
				decryptData(msg);
				SinaPushUtil.printByte2HexString("decrytData", msg.getAllData());
			}
		}
		return msg;
	}

	/**
	 * 设置密钥：包括RC4密钥,服务器公钥N,服务器公钥E
	 */
	private void handleBinMessage(BinMessage message) throws IOException, PushException {
		/*
		 * message-type: 1 ---- 版本号不兼容, 2 ---- 版本号兼容
		 */

		int type = message.getMsgType();
		// 在终端发送versbody版本包,获取到服务器收到版本包信息后反馈回来的类型
		LogUtil.verbose("通知协议版本 MsgType = " + type);
		// Type 1 fails the handshake; type 2 carries the negotiation, and any other type leaves
		// mStatus plain so the connection continues unencrypted.
		switch (type) {
		case 1:// 版本不兼容
			LogUtil.warning("通知协议不兼容 ");
			mStatus = HANDSHAKE_FAILED;
			break;
		case 2: {// 版本已相兼容

			byte[] data = message.getBody();

			// Only a six-byte body is parsed: four bytes of version, then one byte each of
			// encryption and compression mode; any other length leaves the connection plain with
			// no error.
			if (data.length == 6) {
				byte[] b = new byte[4];
				System.arraycopy(data, 0, b, 0, 4);
				int version = SinaPushUtil.byte2Int(b);
				int encrytmode = data[4];
				int compressmode = data[5];

				LogUtil.info("通知协议版本、加密方式::[version=" + version + " encrytmode=" + encrytmode + " compressmode="
						+ compressmode + "]");

				// encrytmode : 0 协商密钥，1 使用默认密钥,2 不加密
				switch (encrytmode) {
				case 0:
					// 读取服务器下发的RSA公钥消息
					byte[] keyData = getResponseData();
					// Mode 0 needs a second frame from the server, read without sending, whose
					// body holds n and then e as consecutive length-prefixed fields.
					int sizeLength = getSizeLength(keyData[0]);
					int dataLength = getDataLength(keyData, 0, sizeLength);
					BinMessage keyMsg = new BinMessage(keyData, sizeLength, dataLength);
					byte[] keyBody = keyMsg.getBody();

					byte[] keyN;
					byte[] keyE;
					// 得到rsakey n
					keyN = null;
					int startIndex = 0;

					// Each field uses the same prefix as a frame. Example: body bytes 0x40 0x80
					// give sizeLength 2 and length 128, so n is bytes 2 to 129 and e's prefix
					// starts at index 130.
					sizeLength = getSizeLength(keyBody[startIndex]);
					dataLength = getDataLength(keyBody, startIndex, sizeLength);
					if (dataLength > 0) {
						keyN = new byte[dataLength];
						System.arraycopy(keyBody, startIndex + sizeLength, keyN, 0, dataLength);
						SinaPushUtil.printByte2HexString("rsakey n", keyN);
					}
					// 得到rsakey e
					startIndex += sizeLength + dataLength;

					sizeLength = getSizeLength(keyBody[startIndex]);
					dataLength = getDataLength(keyBody, startIndex, sizeLength);
					keyE = null;
					if (dataLength > 0) {
						keyE = new byte[dataLength];
						System.arraycopy(keyBody, startIndex + sizeLength, keyE, 0, dataLength);
						SinaPushUtil.printByte2HexString("rsakey e", keyE);
					}

					// 生成rc4密钥，并发送密钥
					if (sendRC4Key(keyN, keyE)) {
						// Status changes only after the key message got its reply, so that
						// exchange itself is not RC4-encrypted. An empty n or e stays null, and
						// sendRC4Key then sends the key unwrapped.
						flag = 1;
						mStatus = HANDSHAKE_ENCRYPTION_RSA;
					} else
						mStatus = HANDSHAKE_FAILED;

					// 内存整理
					keyBody = null;
					keyE = null;
					keyN = null;
					break;
				// Mode 1 sends the generated key without RSA wrapping; mode 2 and unknown modes
				// keep plain transfer.
				case 1:
					if (sendRC4Key(null, null)) {
						flag = 1;
						mStatus = HANDSHAKE_ENCRYPTION_RC4;
					} else
						mStatus = HANDSHAKE_FAILED;
					break;
				case 2:
					flag = 0;
					break;
				default:
					break;
				}

			}
		}
			break;
		default:
			break;
		}

		// Every failure path ends here as an IOException, which handshake rewraps.
		if (mStatus == HANDSHAKE_FAILED) {
			throw new IOException("handshake failed");
		}

	}

	/**
	 * 发送C2VersionMessage版本交互请求
	 */
	private void handshake() throws IOException, PushException {
		// Reset so the version exchange runs without RC4.
		mStatus = HANDSHAKE_PLAIN;// 初始化连接是普通的方式
		byte[] responseData;
		try {
			responseData = sendVersion();

			if (responseData != null && responseData.length > 0) {
				handshakeResponseData(responseData);
				LogUtil.info("握手成功");
			} else {
				LogUtil.error("handshake responseData Null");
			}
		} catch (PushException e) {
			// PushException passes through unchanged; every other exception, including "handshake
			// failed", becomes an IOException named HandShakeException, after which the
			// constructor closes the socket.
			throw e;
		} catch (Exception e) {
			throw new IOException("HandShakeException");
		}

	}

	private byte[] sendVersion() throws IOException, PushException {
		VersionMessage versionMsg = new VersionMessage();
		LogUtil.info("握手发送版本::" + versionMsg);
		BinMessage binMsg = versionMsg.getBinMessage();
		return sendMessageWithResp(binMsg);
	}

	/**
	 * Builds the message without decryption; mStatus is still plain at this point.
	 */
	private void handshakeResponseData(byte[] rawData) throws IOException, PushException {
		int sizeLength = getSizeLength(rawData[0]);
		int dataLength = getDataLength(rawData, 0, sizeLength);
		BinMessage msg = new BinMessage(rawData, sizeLength, dataLength);
		handleBinMessage(msg);
	}

	// ****************************工具****************************//
	/**
	 * 解析一段byte数组，获取一段数据的长度
	 * 
	 * @param data
	 *            byte数组
	 * @param startIndex
	 *            开始解析的位置
	 * @param sizeLength
	 *            解析的长度
	 * @return int
	 */
	private int getDataLength(byte[] data, int startIndex, int sizeLength) {
		// The first byte gives only its low six bits, since the top two select sizeLength; each
		// further byte is appended big-endian. Example: 0x81 0x02 0x03 gives sizeLength 3 and
		// (0x01 << 16) | (0x02 << 8) | 0x03 = 66051.
		int dataLength = 0;
		for (int i = startIndex; i < startIndex + sizeLength; i++) {
			if (i == startIndex) {
				dataLength = data[i] & 0x3F;
			} else {
				dataLength = dataLength << 8;
				dataLength = dataLength | (0xFF & data[i]);
			}
		}
		return dataLength;
	}

	/**
	 * 从一个byte中判断起模式
	 * 
	 * @param b
	 *            byte
	 * @return int大小范围1-4
	 */
	private int getSizeLength(byte b) {
		// The byte is sign-extended to int, but masking with 0xC0 keeps only its top two bits, so
		// the result is always 1 to 4; for example 0xC5 gives 3 + 1 = 4.
		final char FLAG_MASK = 0xC0;
		int flag = (b & FLAG_MASK) >> 6 & 0x3;
		return flag + 1;
	}

	/**
	 * 生成对称密钥，据此生成RC4密钥，再由服务器公钥加密RC4密钥，发送给服务器 在RC4密钥的传输过程中，需要用RSA加密
	 * 服务器反馈RC4密钥发送成功后，后续通讯使用RC4加密
	 * 
	 * @param rsaKeyN
	 * @param rsaKeyE
	 */
	private boolean sendRC4Key(byte[] rsaKeyN, byte[] rsaKeyE) throws IOException, PushException {
		// A new key replaces any earlier one, and the raw key, not the wrapped one, is what
		// encryptData and decryptData use afterwards.
		mRC4KeyRaw = CipherHelper.generateRC4Key();
		// 非加密方式时，明文传输密钥
		byte[] rc4Key = mRC4KeyRaw;
		if (rsaKeyN != null && rsaKeyE != null) {
			PublicKey rsaKey = CipherHelper.generateRsaPublicKey(rsaKeyN, rsaKeyE);
			rc4Key = CipherHelper.rsaEncrypt(mRC4KeyRaw, rsaKey);
			SinaPushUtil.printByte2HexString("rc4key", rc4Key);
			// No key could be wrapped: the handshake fails rather than send none.
			if (rc4Key == null)
				return false;
		}

		// The reply's content is not inspected; getting any reply counts as the server accepting
		// the key.
		C2SRC4KeyMessage msg = new C2SRC4KeyMessage(rc4Key);

		LogUtil.info("握手发送RC4码::" + msg);
		BinMessage rc4KeyMsg = msg.getBinMessage();
		byte[] all = rc4KeyMsg.getAllData();
		SinaPushUtil.printByte2HexString("握手发送RC4码:", all);
		byte[] response = sendMessageWithResp(rc4KeyMsg);
		if (response == null) {
			LogUtil.error("send rc4key Err!");
			return false;
		} else {
			LogUtil.info("接收到消息::rc4key ok");
			return true;
		}
	}

	/**
	 * 取出BinMessage的cipherData部分，经过RC4加密后重新填充到相应位置
	 */
	private void encryptData(BinMessage msg) {
		// The cipher region is RC4-processed and written back into the array from getAllData only
		// when it ends exactly at the array's end; otherwise the message is left as it was.
		byte[] data = msg.getCipherData();
		data = CipherHelper.rc4Encrypt(data, mRC4KeyRaw);
		int dstPos = msg.getCipherDataStart();
		byte[] all = msg.getAllData();
		if (all.length == dstPos + data.length) {
			System.arraycopy(data, 0, all, dstPos, data.length);
			data = null;
		}
	}

	/**
	 * 取出BinMessage的cipherData部分，经过RC4解密后重新填充到相应位置
	 */
	private void decryptData(BinMessage msg) {
		// Same in-place write-back and length condition as encryptData, using the key from
		// sendRC4Key.
		byte[] data = msg.getCipherData();
		data = CipherHelper.rc4Decrypt(data, mRC4KeyRaw);
		int dstPos = msg.getCipherDataStart();
		byte[] all = msg.getAllData();
		if (all.length == dstPos + data.length) {
			System.arraycopy(data, 0, all, dstPos, data.length);
			data = null;
		}
	}

	/**
	 * Ten seconds for a whole send-and-receive exchange in sendMessageWithResp.
	 */
	private final static long TIMEOUT_DELAY = 10 * 1000;


	/**
	 * Each call starts a new Timer thread whose one task closes the connection after
	 * TIMEOUT_DELAY, which makes the blocked read in getResponseData fail; cancelTimer must run
	 * once the exchange ends, whichever way.
	 */
	private Timer timeOutTimer() throws Exception {
		Timer timer = null;
		try {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					LogUtil.verbose("TimerTask run");
					shutDownConnection();
				}
			}, TIMEOUT_DELAY);
		} catch (Exception e) {
			LogUtil.error("timeOutTimer error");
			throw e;
		}
		return timer;
	}

	/**
	 * Cancelling also ends the Timer's thread; a null timer, left by a failed timeOutTimer, is
	 * ignored.
	 */
	private void cancelTimer(Timer timer) {
		LogUtil.verbose("cancelTimer");
		if (timer != null)
			timer.cancel();
	}

}
