/*
 * Carries one push message (source JSON, message id, app id, action list, an MPS object and a
 * Bundle of string extras) across process boundaries as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel mirror each other, so a field added to one must be added to the other
 * at the same position.
 */
package com.sina.push.response;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 处理push数据
 */
public class PushDataPacket implements Parcelable {
	public static final String KEY_HANDLE_BY_APP = "handle_by_app";
	private String srcJson;

	private String msgID; // 消息ID
	private int mAppID; // 应用ID

	private ArrayList<ACTS> mACTS = new ArrayList<ACTS>(); // 动作对象
	private MPS mMPS; // Mps Data Object

	private Bundle mExtra = new Bundle(); // 扩展字段对象

	public boolean isHandleByApp() {
		String value = mExtra.getString(KEY_HANDLE_BY_APP);
		// A missing key or any value other than exactly "1" gives false.
		if (value != null && value.equals("1")) {
			return true;
		}
		return false;
	}

	public String getMsgID() {
		return msgID;
	}

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public int getAppID() {
		return mAppID;
	}

	public void setAppID(int appID) {
		mAppID = appID;
	}

	public MPS getMPS() {
		return mMPS;
	}

	public void setMPS(Parcelable mPS) {
		// Takes a Parcelable so the result of readParcelable can be passed straight in; a non-null
		// value that is not an MPS throws ClassCastException.
		mMPS = (MPS) mPS;
	}

	public ArrayList<ACTS> getACTS() {
		return mACTS;
	}

	public void addActs(ACTS acts) {
		mACTS.add(acts);
	}

	public void setACTS(ArrayList<ACTS> mACTS) {
		this.mACTS = mACTS;
	}

	public Bundle getExtra() {
		return mExtra;
	}

	public void putExtra(String valueName, String value) {
		mExtra.putString(valueName, value);
	}

	public void setExtra(Bundle extra) {
		// Merges into the existing Bundle instead of replacing it, so earlier putExtra entries
		// survive unless the same key overwrites them.
		mExtra.putAll(extra);
	}

	public String getSrcJson() {
		return srcJson;
	}

	public void setSrcJson(String srcJson) {
		this.srcJson = srcJson;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(srcJson);
		dest.writeString(msgID);
		dest.writeInt(mAppID);
		// The order of these writes is the parcel layout; createFromParcel reads the same six
		// values in the same order.
		dest.writeTypedList(mACTS);
		dest.writeParcelable(mMPS, 0);
		dest.writeBundle(mExtra);
	}

	public static final Parcelable.Creator<PushDataPacket> CREATOR = new Parcelable.Creator<PushDataPacket>() {

		@Override
		public PushDataPacket createFromParcel(Parcel source) {

			PushDataPacket packet = new PushDataPacket();

			packet.setSrcJson(source.readString());
			packet.setMsgID(source.readString());
			packet.setAppID(source.readInt());

			// Fills the list the new packet already owns instead of creating one.
			source.readTypedList(packet.getACTS(), ACTS.CREATOR);

			packet.setMPS(source.readParcelable(MPS.class.getClassLoader()));
			packet.setExtra(source.readBundle());
			return packet;
		}

		@Override
		public PushDataPacket[] newArray(int size) {
			return new PushDataPacket[size];
		}

	};
}
