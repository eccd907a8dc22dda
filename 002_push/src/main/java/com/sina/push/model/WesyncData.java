/*
 * Parcelable wrapper around one raw packet, so the packet can be put in an Intent.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 服务器下发的wesync数据，随广播10005发给应用
 */
public class WesyncData implements Parcelable {

	private byte[] packet;

	public byte[] getPacket() {
		// Returns the stored array itself, not a copy.
		return packet;
	}

	public void setPacket(byte[] packet) {
		this.packet = packet;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel writes a null array as length -1, and createByteArray then returns null, so a
		// null packet round-trips as null.
		dest.writeByteArray(packet);
	}

	public static final Parcelable.Creator<WesyncData> CREATOR = new Parcelable.Creator<WesyncData>() {

		@Override
		public WesyncData createFromParcel(Parcel source) {
			WesyncData data = new WesyncData();
			data.setPacket(source.createByteArray());
			return data;
		}

		@Override
		public WesyncData[] newArray(int size) {
			return new WesyncData[size];
		}
	};
}
