/*
 * Parcelable pair of an action name and its result code, so a channel result can travel inside an
 * Intent.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 通道操作结果（openChannel、SwitchUser），随广播10008发给应用
 */
public class ActionResult implements Parcelable {

	private String action;
	private int resultCode;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The action string is written before the code. createFromParcel reads them in that same
		// order.
		dest.writeString(action);
		dest.writeInt(resultCode);
	}

	public static final Parcelable.Creator<ActionResult> CREATOR = new Parcelable.Creator<ActionResult>() {

		@Override
		public ActionResult createFromParcel(Parcel source) {
			// The reads follow the write order. Swapping them would read the code's bytes as a
			// string.
			ActionResult result = new ActionResult();
			result.setAction(source.readString());
			result.setResultCode(source.readInt());
			return result;
		}

		@Override
		public ActionResult[] newArray(int size) {
			// Needed by Parcel to build typed arrays of this class.
			return new ActionResult[size];
		}
	};
}
