/*
 * Carries the display part of a push: title arguments, content, icon, sound, vibrate flag, display
 * mode and button text. PushDataParser fills it, and Parcelable lets it travel inside intents such
 * as the one ShowDialogBroadcastReceiver reads.
 */
package com.sina.push.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * push消息的显示数据
 */
public class MPS implements Parcelable {

	private int type; // 0：内容在data中，其他：内容在desc中
	/**
	 * The image dialog title uses only the first entry; setTitleArgs replaces the list object.
	 */
	private ArrayList<String> titleArgs = new ArrayList<String>();
	/**
	 * Holds the content for type 0, the image address for the image dialog, and the URI opened by
	 * SchemeProcess.
	 */
	private String data;
	private String desc;
	private String icon;
	private String sound;
	/**
	 * Defaults to 0 when the JSON omits it.
	 */
	private int vibrate;
	private String display; // 见PacketProcessFactory.DISPLAY_*
	private String actButton; // null：查看/关闭两个按钮，空串：只有关闭按钮

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ArrayList<String> getTitleArgs() {
		return titleArgs;
	}

	public void setTitleArgs(ArrayList<String> titleArgs) {
		this.titleArgs = titleArgs;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public int getVibrate() {
		return vibrate;
	}

	public void setVibrate(int vibrate) {
		this.vibrate = vibrate;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getActButton() {
		return actButton;
	}

	public void setActButton(String actButton) {
		this.actButton = actButton;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		// This field order must match createFromParcel exactly; a field added to one and not the
		// other shifts every later value.
		dest.writeStringList(titleArgs);
		dest.writeString(data);
		dest.writeString(desc);
		dest.writeString(icon);
		dest.writeString(sound);
		dest.writeInt(vibrate);
		dest.writeString(display);
		// writeString preserves null, so an absent button survives the round trip as distinct from
		// an empty one.
		dest.writeString(actButton);
	}

	public static final Parcelable.Creator<MPS> CREATOR = new Parcelable.Creator<MPS>() {

		@Override
		public MPS createFromParcel(Parcel source) {
			MPS mps = new MPS();
			mps.setType(source.readInt());
			// Fills the default list created with the new instance.
			source.readStringList(mps.getTitleArgs());
			mps.setData(source.readString());
			mps.setDesc(source.readString());
			mps.setIcon(source.readString());
			mps.setSound(source.readString());
			mps.setVibrate(source.readInt());
			mps.setDisplay(source.readString());
			mps.setActButton(source.readString());
			return mps;
		}

		@Override
		public MPS[] newArray(int size) {
			return new MPS[size];
		}
	};
}
