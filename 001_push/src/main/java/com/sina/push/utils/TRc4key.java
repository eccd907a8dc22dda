/*
 * Holds one RC4 permutation and its two indices between calls.
 */
package com.sina.push.utils;

public class TRc4key {
	byte state[];
	int x, y;

	public TRc4key() {
		state = new byte[256];
	}
}
