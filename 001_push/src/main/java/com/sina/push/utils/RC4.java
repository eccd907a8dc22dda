/*
 * Implements the RC4 stream cipher with two separate keystreams, one for encryption and one for
 * decryption, both scheduled from the same key. Each call advances its own stream, so successive
 * calls continue one keystream and the other side must process the bytes in the same sequence.
 */
package com.sina.push.utils;

public class RC4 {

	private byte[] key;

	private TRc4key encryptRc4key;

	private TRc4key decryptRc4key;

	public RC4(byte[] key) {
		this.key = key;
		encryptRc4key = new TRc4key();
		decryptRc4key = new TRc4key();

		// Both states start identical, so a fresh instance decrypts what another fresh instance
		// with the same key encrypted.
		prepareKey(encryptRc4key);
		prepareKey(decryptRc4key);
	}

	@SuppressWarnings("static-access")
	private void prepareKey(TRc4key rc4Key) {
		int t, x;
		int index1 = 0;
		int index2 = 0;
		int keyLength = key.length;
		for (int i = 0; i < rc4Key.state.length; i++)
			rc4Key.state[i] = (byte) i;
		rc4Key.x = 0;
		rc4Key.y = 0;
		// Key bytes are reused cyclically; an empty key fails on the first read of key[0].
		for (int i = 0; i < 256; i++) {
			x = (0xff & key[index1]); // byte to int
			t = 0xff & rc4Key.state[i];
			index2 = (x + t + index2) % 256;
			SwapByte(rc4Key.state, i, index2);
			index1 = (index1 + 1) % keyLength;
		}
	}

	private void SwapByte(byte[] state, int from, int to) {
		byte tmp = state[from];
		state[from] = state[to];
		state[to] = tmp;
	}

	@SuppressWarnings("static-access")
	public void rc4Encrypt(byte[] inputData, byte[] outChar) {
		// outChar must hold at least inputData.length bytes; inputData itself is left unchanged.
		int inputLength = inputData.length;
		byte buf[] = new byte[inputLength];
		System.arraycopy(inputData, 0, buf, 0, inputLength);
		rc4(buf, inputLength, encryptRc4key); // XOR
		System.arraycopy(buf, 0, outChar, 0, inputLength);
	}

	@SuppressWarnings("static-access")
	public void rc4Decrypt(byte[] inputData, byte[] outChar) {
		int inputLength = inputData.length;
		byte buf[] = new byte[inputLength];
		System.arraycopy(inputData, 0, buf, 0, inputLength);
		rc4(buf, inputLength, decryptRc4key); // XOR
		System.arraycopy(buf, 0, outChar, 0, inputLength);
	}

	// Main Process
	private void rc4(byte[] inputChar, int inputLength, TRc4key rc4Key) {
		int XorIndex;
		byte tmp[] = new byte[256];
		int x = rc4Key.x;
		int y = rc4Key.y;
		System.arraycopy(rc4Key.state, 0, tmp, 0, 256);
		for (int i = 0; i < inputLength; i++) {
			x = (1 + x) % 256;
			y = ((0xff & tmp[x]) + y) % 256;
			SwapByte(tmp, x, y);
			XorIndex = ((0xff & tmp[x]) + (0xff & tmp[y])) % 256;
			inputChar[i] ^= tmp[XorIndex];
		}
		// Saving the permuted state and x, y lets the next call resume the keystream where this
		// one stopped.
		System.arraycopy(tmp, 0, rc4Key.state, 0, 256);
		rc4Key.x = x;
		rc4Key.y = y;
	}
}
