/*
 * Provides the cryptography for the connection handshake. It builds an RSA public key from raw
 * modulus and exponent bytes and encrypts a payload with RSA-OAEP through the provider named BC.
 * It also keeps one shared RC4 object created by generateRC4Key, which rc4Encrypt and rc4Decrypt
 * then use, so generateRC4Key must run first. Failures are printed and return null.
 */
package com.sina.push.net.socket;

import com.sina.push.utils.RC4;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;

import javax.crypto.Cipher;

public class CipherHelper {
    /**
     * Static, so every connection shares it, and each generateRC4Key call replaces it.
     */
    private static RC4 mRC4;

    public static PublicKey generateRsaPublicKey(byte[] n, byte[] e) {
        PublicKey pKey = null;

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");

            int mLength = n.length;
            // The leading zero byte keeps BigInteger from reading a modulus whose first byte has
            // its high bit set as negative.
            byte[] tmp = new byte[mLength + 1];
            tmp[0] = (byte) 0;
            System.arraycopy(n, 0, tmp, 1, mLength);

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(new BigInteger(tmp),
                    new BigInteger(e));
            pKey = keyFactory.generatePublic(rsaPublicKeySpec);
        } catch (NoSuchAlgorithmException err) {
            err.printStackTrace();
        } catch (InvalidKeySpecException err) {
            err.printStackTrace();
        } catch (NoSuchProviderException e1) {
            e1.printStackTrace();
        }
        return pKey;
    }

    public static byte[] rsaEncrypt(byte[] raw, PublicKey key) {
        byte[] result = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPADDING", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            result = cipher.doFinal(raw);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return result;
    }

    public static byte[] generateRC4Key() {
        Random ran = new SecureRandom();
        int keylength = 8;
        // Eight bytes, each drawn from SecureRandom in the range 0 to 255.
        byte[] rawKey = new byte[keylength];
        for (int i = 0; i < keylength; i++)
            rawKey[i] = (byte) ran.nextInt(256);
        mRC4 = new RC4(rawKey);
        return rawKey;
    }

    /**
     * The output has the input's length, and the cipher state comes from the object set by the
     * last generateRC4Key.
     */
    public static byte[] rc4Encrypt(byte[] data, byte rc4Key[]) {
    	byte[] outChar = new byte[data.length];
        mRC4.rc4Encrypt(data, outChar);
        return outChar;
    }
    
    public static byte[] rc4Decrypt(byte[] data, byte rc4Key[]) {
    	byte[] outChar = new byte[data.length];
        mRC4.rc4Decrypt(data, outChar);
        return outChar;
    }
}
