/*
 * Represents one frame of a binary protocol: a length prefix of one to four bytes, then a flag
 * byte, a message-type byte and a serial-number byte, then the body. Builder appends the three
 * header bytes and the encoded fields into a buffer, and create() prepends a prefix counting
 * everything after it. The public constructor instead wraps bytes already received. Getters read
 * at fixed offsets past the prefix, and getCipherDataStart with getCipherData mark the body range
 * that callers encrypt or decrypt in place inside the array getAllData returns. BinMessageUtil
 * supplies the big-endian integer and prefix encoders.
 */
package com.sina.push.net.socket;

import com.sina.push.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class BinMessage {
    /**
     * The top two bits of the first prefix byte hold the prefix length in bytes minus one, and the
     * low six bits start the length value.
     */
    private final static char FLAG_MASK = 0xc0;
    private final static char LENGTH_MASK = 0xff;
    private int sizeLength = 1;
    private final int msgtypeLength = 1;
    private final int serialnoLength = 1;
    private final int flagLength = 1;
    /**
     * Count of bytes after the prefix and the three header bytes, always derived from the array
     * length rather than from a declared length.
     */
    private int bodyLength = 0;
    private int dataLength = 3;

    private byte[] totalData;

    /**
     * sizeLen must match the prefix already at the start of rawData. An array shorter than sizeLen
     * plus three makes bodyLength negative, and getBody then throws when allocating its array.
     */
    public BinMessage(byte[] rawData, int sizeLen, int dataLen) {
        this.totalData = rawData;
        this.sizeLength = sizeLen;
        this.dataLength = dataLen;
        this.bodyLength = totalData.length - sizeLen - flagLength - msgtypeLength - serialnoLength;
    }

    /**
     * Used by create(), where totalData already begins with a prefix of sizeLen bytes.
     */
    private BinMessage(int sizeLen, byte[] totalData) {
        this.sizeLength = sizeLen;
        this.dataLength = totalData.length - sizeLen;
        this.bodyLength = dataLength - flagLength - msgtypeLength - serialnoLength;
        this.totalData = totalData;
    }

    public static class Builder {

        private ByteArrayOutputStream buffer;// 拼装的字节缓存
        private int bufferSize;// 缓存中数据大小

        /**
         * The header bytes are written in the order flag, type, serial because the getters read
         * them at offsets 0, 1 and 2 after the prefix.
         */
        public Builder(byte flagArg, byte msgType, byte serialNo) {
            buffer = new ByteArrayOutputStream();
            bufferSize = 0;
            setFlag(flagArg);
            setMsgType(msgType);
            setSerialNo(serialNo);
        }

        private Builder setMsgType(byte type) {
            addByte(type);
            return this;
        }

        private Builder setSerialNo(byte serialNo) {
            addByte(serialNo);
            return this;
        }

        private Builder setFlag(byte flag) {
            addByte(flag);
            return this;
        }

        /**
         * Writes exactly len bytes, most significant first, with no length prefix, so the reader
         * must know the width.
         */
        public Builder addData(int data, int len) {
            byte[] byteArrays = BinMessageUtil.int2Byte(data, len);
            addByteArrays(byteArrays);
            return this;
        }

        public Builder addLongData(long data) {
            byte[] byteArrays = BinMessageUtil.long2Byte(data);
            addByteArrays(byteArrays);
            return this;
        }

        /**
         * Bytes come from the platform default charset. A null or empty string writes one zero
         * byte, which is also what getIntArray(0) yields, so a reader sees a zero-length field
         * either way.
         */
        public Builder addData(String str) {
            byte[] datas = null;
            if (null != str && 0 != str.length()) {
                datas = str.getBytes();
                int strLen = datas.length;
                byte[] byteArrays = BinMessageUtil.getIntArray(strLen);
                addByteArrays(byteArrays);
                addByteArrays(datas);
            } else {
                addByte((byte) 0);
            }
            return this;
        }

        /**
         * Unlike the String overload, null writes nothing at all, not even a prefix, while an
         * empty array writes a single zero prefix byte.
         */
        public Builder addData(byte[] datas) {
            if (null != datas) {
                int len = datas.length;
                byte[] byteArrays = BinMessageUtil.getIntArray(len);
                addByteArrays(byteArrays);
                addByteArrays(datas);
            }
            return this;
        }

        /**
         * The prefix counts the three header bytes plus all added fields. For example, the header
         * plus addData("ab") buffers 3 + 1 + 2 = 6 bytes, so the prefix is the single byte 0x06
         * and the frame is 7 bytes.
         */
        public BinMessage create() {
            byte[] tmp = buffer.toByteArray();
            int datalen = tmp.length;
            byte sizebt[] = BinMessageUtil.getIntArray(datalen);
            int sizeLen = sizebt.length;
            byte[] msgData = new byte[sizeLen + datalen];
            System.arraycopy(sizebt, 0, msgData, 0, sizeLen);
            System.arraycopy(tmp, 0, msgData, sizeLen, datalen);
            tmp = null;
            sizebt = null;
            try {
                buffer.close();
            } catch (IOException e) {
                LogUtil.error(e.getMessage());
            }
            return new BinMessage(sizeLen, msgData);
        }

        private void addByteArrays(byte[] data) {
            int len = data.length;
            try {
                buffer.write(data);
                bufferSize += len;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void addByte(byte byteData) {
            buffer.write(byteData);
            bufferSize += 1;
        }
    }

    public static class BinMessageUtil {
        /**
         * Picks the shortest width whose free bits hold datalen and sets the width marker in the
         * top two bits. For example, 63 stays one byte 0x3F, while 100 becomes 0x4064, sent as
         * 0x40 0x64.
         */
        public static byte[] getIntArray(int datalen) {
            int siz = 0;
            if (datalen > 0x3fffff) {
                datalen = datalen | 0xc0000000;
                siz = 4;
            } else if (datalen > 0x3fff) {
                datalen = datalen | 0x800000;
                siz = 3;
            } else if (datalen > 0x3f) {
                datalen = datalen | 0x4000;
                siz = 2;
            } else {
                siz = 1;
            }
            byte[] sizeArr = new byte[siz];
            int n = siz - 1;
            // Index n receives the least significant byte, so the result is big-endian.
            for (int i = n; i >= 0; i--) {
                sizeArr[i] = (byte) (datalen >> ((n - i) * 8) & 0xFF);
            }
            return sizeArr;
        }

        public static byte[] createStrData(String srcStr) {
            byte[] byteSrc = srcStr.getBytes();
            int intSrc = byteSrc.length;
            byte[] byteFlag = createFlag(intSrc);
            byte[] byteRet = concatByteArr(byteFlag, byteSrc);
            return byteRet;
        }

        /**
         * Strips leading zero bytes from the 4-byte form and ORs the count of remaining bytes into
         * the top bits of the first kept byte. For example, 300 is 00 00 01 2C; the first nonzero
         * byte is at index 2, so m is 1, giving 0x41 0x2C.
         */
        public static byte[] createFlag(int length) {
            byte[] bytes = int2Byte(length);
            // Length 0 keeps this single zero size byte.
            byte[] tmp = new byte[1];
            // m stays 0 until the first nonzero byte is found, then holds how many bytes follow
            // it.
            int m = 0;
            for (int i = 0; i < 4; i++) {
                if (m == 0 && (0 == (bytes[i] & LENGTH_MASK)) == false) {
                    m = 3 - i;
                    tmp = new byte[m + 1];
                    tmp[m + i - 3] = (byte) (bytes[i] | ((m << 6) & FLAG_MASK));
                } else if (m != 0) {
                    tmp[m + i - 3] = bytes[i];
                }
            }

            return tmp;
        }

        private static byte[] int2Byte(int res) {
            byte[] targets = new byte[4];
            for (int i = 0; i < 4; i++) {
                targets[i] = (byte) ((res >> (((3 - i) * 8)) & 0xFF));
            }
            return targets;
        }

        /**
         * Keeps the low-order bytes of num, most significant first; for example, int2Byte(0x1234,
         * 3) gives 00 12 34.
         */
        public static byte[] int2Byte(int num, int des) {
            byte[] targets = new byte[des];
            int n = des - 1;
            for (int i = n; i >= 0; i--) {
                targets[i] = (byte) ((num >> (((n - i) * 8)) & 0xFF));
            }
            return targets;
        }

        /**
         * The unsigned shift and the byte cast keep one byte per step, most significant first,
         * with no length prefix.
         */
        public static byte[] long2Byte(long num) {
            byte[] b = new byte[8];
            for (int i = 0; i < 8; i++) {
                b[i] = (byte) (num >>> (56 - (i * 8)));
            }
            return b;
        }

        /**
         * Returns null if a write throws.
         */
        public static byte[] concatByteArr(byte[]... args) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data = null;
            try {
                for (byte[] bs : args) {
                    baos.write(bs);
                }
                data = baos.toByteArray();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }
    }

    /**
     * 返回数据包的报文长度
     * 
     */
    public int getSize() {

        // Only the first byte is masked with 0x3f, to drop the width marker. For example, prefix
        // 0x40 0x64 decodes to 100, the count of header and body bytes after the prefix.
        int size = 0;
        for (int i = 0; i < sizeLength; i++) {
            if (i == 0) {
                size |= (totalData[i] & 0x3f) << 8 * (sizeLength - 1 - i);
            } else {
                size |= (totalData[i] & 0xff) << 8 * (sizeLength - 1 - i);
            }
        }

        return size;
    }

    /**
     * 返回数据包的消息类型
     * 
     */
    public int getMsgType() {
        // The byte is sign-extended, so type values of 0x80 and above come back negative; the
        // serial and flag getters behave the same.
        return totalData[sizeLength + flagLength];
    }

    /**
     * 返回数据包的流水号
     * 
     */
    public int getSerialNo() {
        return totalData[sizeLength + flagLength + msgtypeLength];
    }

    /**
     * 返回数据包的flag
     * 
     */
    public int getFlag() {
        return totalData[sizeLength];
    }

    /**
     * 返回长度字段所占的字节数
     * 
     */
    public int getSizeLength() {
        return sizeLength;
    }

    /**
     * 拟加密数据起始位置
     * 
     */
    public int getCipherDataStart() {
        // Only the body lies past this offset, so the prefix and header stay readable in encrypted
        // frames.
        return sizeLength + flagLength + msgtypeLength + serialnoLength;
    }

    public byte[] getBody() {
        // With either constructor this equals getCipherDataStart, since bodyLength is the array
        // length minus the prefix and header.
        int from = totalData.length - bodyLength;
        if (from < 4) {
            return null;
        }
        int len = bodyLength;
        byte[] buf = new byte[len];
        System.arraycopy(totalData, from, buf, 0, len);
        return buf;
    }

    /**
     * Same range as getBody, without its null check.
     */
    public byte[] getCipherData() {
        int len = bodyLength;
        int from = this.getCipherDataStart();
        byte[] buf = new byte[len];
        System.arraycopy(totalData, from, buf, 0, len);
        return buf;
    }

    /**
     * Returns the backing array itself, and SocketManager's encryption and decryption write into
     * it.
     */
    public byte[] getAllData() {
        return totalData;
    }
}
