/*
 * Holds one action's function name and string arguments, and moves them through a Parcel in a
 * fixed order.
 */
package com.sina.push.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * push消息的动作：funName为动作类型，args为其参数<br>
 * 2：打开应用(包名, Activity)，3：应用市场(包名)，4：浏览器(url)，6：图片对话框并下载apk(apk地址, 文件名)
 */
public class ACTS implements Parcelable {

	private String funName;
	/**
	 * Never null; parsers add to it in place through getArgs.
	 */
	private ArrayList<String> args = new ArrayList<String>();

	public String getFunName() {
		return funName;
	}

	public void setFunName(String funName) {
		this.funName = funName;
	}

	public ArrayList<String> getArgs() {
		return args;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(funName);
		// The write order, name then args, must match the read order in createFromParcel.
		dest.writeStringList(args);
	}

	public static final Parcelable.Creator<ACTS> CREATOR = new Parcelable.Creator<ACTS>() {

		@Override
		public ACTS createFromParcel(Parcel source) {
			ACTS acts = new ACTS();
			acts.setFunName(source.readString());
			// Fills the list created with the new instance rather than replacing it.
			source.readStringList(acts.getArgs());
			return acts;
		}

		@Override
		public ACTS[] newArray(int size) {
			return new ACTS[size];
		}
	};
}
