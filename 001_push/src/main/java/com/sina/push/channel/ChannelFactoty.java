package com.sina.push.channel;

import android.content.Context;

public class ChannelFactoty {

	public static Channel create(Context context, int channelType) {
		switch (channelType) {
		case 0:
			return new MPSChannel(context);
		default:
			return null;
		}
	}

}
