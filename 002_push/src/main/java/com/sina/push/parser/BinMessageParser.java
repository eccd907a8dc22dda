/*
 * Turns a BinMessage into a typed Packet: msgType picks the packet class, and a BodyReader walks
 * the body once from the start, each read advancing its cursor. Java evaluates constructor
 * arguments left to right, so the read calls in each case follow the wire order of the fields. A
 * short body or an unknown type becomes a PushParseException.
 */
package com.sina.push.parser;

import com.sina.push.exception.PushParseException;
import com.sina.push.net.socket.BinMessage;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.WesyncMsgPacket;

/**
 * 服务器数据包解析：按消息类型读取消息体，字段格式与BinMessage.Builder写入的一致
 */
public class BinMessageParser {

	public static Packet parse(BinMessage msg) throws PushParseException {
		BodyReader body = new BodyReader(msg.getBody());
		Packet packet;
		// Each MSGTYPE is a case label here, so the constants must all differ or this will not
		// compile.
		switch (msg.getMsgType()) {
		case AuthPacket.MSGTYPE:
			packet = new AuthPacket(body.readInt(1), body.readString(), body.readString(), body.readInt(4));
			break;
		case LoginPacket.MSGTYPE:
			packet = new LoginPacket(body.readInt(1));
			break;
		case HeartBeatPacket.MSGTYPE:
			packet = new HeartBeatPacket(body.readInt(4));
			break;
		case PushMsgPacket.MSGTYPE:
			packet = new PushMsgPacket(body.readString(), body.readInt(1), body.readString());
			break;
		case DisconnectPacket.MSGTYPE:
			packet = new DisconnectPacket(body.readInt(1), body.readInt(4), body.readInt(4));
			break;
		case ClickMsgPacket.MSGTYPE:
			packet = new ClickMsgPacket(body.readString(), body.readInt(1));
			break;
		case ActionPacket.MSGTYPE:
			packet = new ActionPacket(body.readInt(4), body.readInt(4));
			break;
		case WesyncMsgPacket.MSGTYPE:
			packet = new WesyncMsgPacket(body.readString(), body.readBytes());
			break;
		default:
			throw new PushParseException("unknown message type: " + msg.getMsgType());
		}
		// The packet keeps the size reported by the message.
		packet.setSize(msg.getSize());
		return packet;
	}

	private static class BodyReader {
		private final byte[] data;
		/**
		 * Cursor into data; every read checks bounds before moving it.
		 */
		private int pos = 0;

		BodyReader(byte[] data) {
			// A null body reads as empty, so any read throws PushParseException rather than
			// NullPointerException.
			this.data = data == null ? new byte[0] : data;
		}

		private void require(int len) throws PushParseException {
			// Rejects negative lengths and any read that would run past the end of the body.
			if (len < 0 || pos + len > data.length) {
				throw new PushParseException("message body too short: need " + len + " at " + pos + " of "
						+ data.length);
			}
		}

		/**
		 * 大端序定长整数，4字节时为有符号int
		 */
		int readInt(int len) throws PushParseException {
			require(len);
			int value = 0;
			for (int i = 0; i < len; i++) {
				// Big-endian: bytes 0x01 0x02 give 258. With four bytes the first byte reaches the
				// sign bit, so 0xFF 0xFF 0xFF 0xFF gives -1.
				value = (value << 8) | (data[pos++] & 0xff);
			}
			return value;
		}

		/**
		 * 变长长度前缀：首字节高2位+1为前缀字节数，其余位为长度
		 */
		byte[] readBytes() throws PushParseException {
			require(1);
			// The top two bits select a prefix length of 1 to 4 bytes.
			int sizeLength = ((data[pos] & 0xc0) >> 6) + 1;
			// Checks the whole prefix, first byte included, before consuming any of it.
			require(sizeLength);
			// The low six bits are the high part of the length: 0x05 means 5, while 0x41 0x00
			// means a 2-byte prefix and length 256.
			int len = data[pos++] & 0x3f;
			for (int i = 1; i < sizeLength; i++) {
				len = (len << 8) | (data[pos++] & 0xff);
			}
			require(len);
			byte[] bytes = new byte[len];
			System.arraycopy(data, pos, bytes, 0, len);
			pos += len;
			return bytes;
		}

		String readString() throws PushParseException {
			// Decodes with the platform default charset.
			return new String(readBytes());
		}
	}
}
