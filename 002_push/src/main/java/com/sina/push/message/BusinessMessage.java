/*
 * Wraps a raw byte payload so it can cross process boundaries as a Parcelable and be turned into a
 * socket BinMessage of the fixed type MSGTYPE. writeToParcel and CREATOR must stay in step: the
 * payload length is written as an int first, then the array itself.
 */
package com.sina.push.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.sina.push.net.socket.BinMessage;
import com.sina.push.net.socket.SocketManager;

import java.util.Arrays;

/**
 * 
 * @ClassName: BusinessMessage 
 * @Description:Business Message
 *
 */
public class BusinessMessage implements Parcelable {

	private static final byte MSGTYPE = (byte) 0x1f;
	private byte[] data;

	public BusinessMessage() {
		
	}
	public BusinessMessage(byte[] data) {
		this.data = data;
	}
	
	public BinMessage getBinMessage() {
		// Reads the shared SocketManager.flag and takes the current SocketManager.serialno before
		// incrementing it, so each call uses up one serial number. The byte cast keeps only the
		// low eight bits; for example, 257 becomes 1.
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag,
				MSGTYPE, (byte) SocketManager.serialno++);
		builder.addData(data);
		return builder.create();
	}
	/**
	 * 
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "BusinessMessage [data=" + Arrays.toString(data) + "]";
	}
	
	public static final Parcelable.Creator<BusinessMessage> CREATOR = new Creator<BusinessMessage>() {
		
		public BusinessMessage[] newArray(int size) {
			return new BusinessMessage[size];
		}
		
		public BusinessMessage createFromParcel(Parcel source) {
			BusinessMessage nMsg = new BusinessMessage();
			// Reads the explicit length first, mirroring writeToParcel, and sizes the buffer from
			// it so readByteArray fills an array of exactly the written size.
			int length = source.readInt();
			byte[] d = new byte[length];
			source.readByteArray(d);
			nMsg.setData(d);
			return nMsg;
		}
	};
	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(data.length);
		dest.writeByteArray(data);
	}
}
