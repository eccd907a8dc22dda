/*
 * Maps a channel type to a new Channel: only the MPS code yields an MPSChannel and every other
 * type yields null, so callers must check.
 */
package com.sina.push.channel;

import android.content.Context;

import com.sina.push.datacenter.Configration;

public class ChannelFactoty {

	public static Channel create(Context context, int channelType) {
		switch (channelType) {
		case Configration.CHANNEL_CODE_MPS:
			return new MPSChannel(context);
		default:
			return null;
		}
	}

}
