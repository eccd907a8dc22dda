/*
 * Carries upload bytes with their logid. As a Parcelable it can travel inside an Intent or Bundle,
 * and getBinMessage turns it into a socket message.
 */
package com.sina.push.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;

/**
 * 上传数据（wesync）：logid(str) data(bytes)
 */
public class UploadMessage implements Parcelable {

	public static final byte MSGTYPE = (byte) 0x11;

	private byte[] data;
	private String logid;

	public UploadMessage(byte[] data, String logid) {
		this.data = data;
		this.logid = logid;
	}

	public BinMessage getBinMessage() {
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serialno++);
		// On the wire logid comes before data. The parcel stores them in the opposite order.
		return builder.addData(logid).addData(data).create();
	}

	@Override
	public String toString() {
		return "UploadMessage [logid=" + logid + ", size=" + data.length + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel has to read in this same order: the byte array first, then the string.
		dest.writeByteArray(data);
		dest.writeString(logid);
	}

	public static final Parcelable.Creator<UploadMessage> CREATOR = new Parcelable.Creator<UploadMessage>() {

		@Override
		public UploadMessage createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the array is read before the string,
			// which matches writeToParcel.
			return new UploadMessage(source.createByteArray(), source.readString());
		}

		@Override
		public UploadMessage[] newArray(int size) {
			return new UploadMessage[size];
		}
	};
}
