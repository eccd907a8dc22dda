/*
 * Bundles a channel code, a command code, single and multiple string parameters, a Parcelable
 * extra and raw bytes, filled either by setters or from an Intent's KEY_COMMAND_* extras; toString
 * renders it for logs.
 */
package com.sina.push.model;

import android.content.Intent;
import android.os.Parcelable;

import com.sina.push.utils.SinaPushUtil;

/**
 * 内部动作命令简单封装类
 */
public class Command {

	/**
	 * The KEY_* constants are the Intent extra names the Intent constructor reads, so a sender
	 * must put its values under these same keys.
	 */
	public static final String KEY_COMMAND = "key.command";
	public static final String KEY_COMMAND_PARAM = "key.command.param";
	public static final String KEY_COMMAND_PARAMS = "key.command.params";
	public static final String KEY_COMMAND_CHANNEL = "key.command.channel";
	public static final String KEY_COMMAND_EXTRA = "key.command.extra";
	public static final String KEY_COMMAND_BYTEARRAY = "key.command.byteArray";

	private int channelCode = 0;
	private int cmdCode = 0;
	private String param = null;
	private String[] params = null;
	private Parcelable extra = null;
	private byte[] data = null;

	public Command() {
	}

	/**
	 * A null intent leaves every field at its default: codes 0 and references null; absent int
	 * extras also fall back to 0, which MPSChannel accepts as its channel.
	 */
	public Command(Intent intent) {
		if (intent != null) {
			channelCode = intent.getIntExtra(Command.KEY_COMMAND_CHANNEL, 0);
			cmdCode = intent.getIntExtra(Command.KEY_COMMAND, 0);
			param = intent.getStringExtra(Command.KEY_COMMAND_PARAM);
			params = intent.getStringArrayExtra(Command.KEY_COMMAND_PARAMS);
			extra = intent.getParcelableExtra(Command.KEY_COMMAND_EXTRA);
			data = intent.getByteArrayExtra(Command.KEY_COMMAND_BYTEARRAY);
		}
	}

	public int getChannelCode() {
		return channelCode;
	}

	public void setChannelCode(int channelCode) {
		this.channelCode = channelCode;
	}

	public int getCmdCode() {
		return cmdCode;
	}

	public void setCmdCode(int cmdCode) {
		this.cmdCode = cmdCode;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	/**
	 * data has no setter and is only filled from an Intent's byte-array extra.
	 */
	public byte[] getData() {
		return data;
	}

	public Parcelable getExtra() {
		return extra;
	}

	public void setExtra(Parcelable extra) {
		this.extra = extra;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer("Command: [");
		result.append("channelCode=");
		result.append(channelCode);
		result.append(", ");
		result.append("cmdCode=");
		result.append(cmdCode);
		result.append(", ");
		result.append("params=");
		// Only params is printed, not param or data; extra is appended only when non-null.
		result.append(SinaPushUtil.getFormatStrings(params));
		if (extra != null) {
			result.append(", ");
			result.append("extra=").append(extra.toString());
		}
		result.append("]");
		return result.toString();
	}
}
