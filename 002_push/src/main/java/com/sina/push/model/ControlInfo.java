/*
 * Parcelable pair of a control command's type and value, so the command can travel inside an
 * Intent.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 服务器控制指令（类型大于100），随广播10004发给应用
 */
public class ControlInfo implements Parcelable {

	private int type;
	private int value;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type is written before the value. createFromParcel reads them in that same order.
		dest.writeInt(type);
		dest.writeInt(value);
	}

	public static final Parcelable.Creator<ControlInfo> CREATOR = new Parcelable.Creator<ControlInfo>() {

		@Override
		public ControlInfo createFromParcel(Parcel source) {
			// The reads follow the write order. Both are ints, so a swap would silently exchange
			// type and value.
			ControlInfo info = new ControlInfo();
			info.setType(source.readInt());
			info.setValue(source.readInt());
			return info;
		}

		@Override
		public ControlInfo[] newArray(int size) {
			return new ControlInfo[size];
		}
	};
}
