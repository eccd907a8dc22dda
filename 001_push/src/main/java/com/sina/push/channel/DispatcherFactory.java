/*
 * Maps a channel type to its Dispatcher: 0 gives an MPSDispatcher and any other type gives null.
 */
package com.sina.push.channel;

import android.content.Context;

import com.sina.push.mps.MPSDispatcher;

public class DispatcherFactory {

	public static Dispatcher create(Context context, int channelType) {
		switch (channelType) {
		case 0:
			return new MPSDispatcher(context);
		default:
			return null;
		}
	}

}
