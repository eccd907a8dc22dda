/*
 * Stores the device language in preferences when a configuration-change broadcast arrives, writing
 * it under the lang key only when the current value is non-null and differs from the stored one.
 */
package com.sina.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

public class LangChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (intent.getAction() != null
				&& action.equals(android.content.Intent.ACTION_CONFIGURATION_CHANGED)) {
			PreferenceUtil pref = PreferenceUtil.getInstance(context);
			String oldlang = pref.getLang();
			// 判断Locale是否有变更
			String lang = SinaPushUtil.getLangue(context);
			// A null language leaves the stored value alone, and an equal one skips the write.
			if (lang != null && !lang.equals(oldlang)) {
				LogUtil.debug("LangChangeReceiver lang:" + lang);
				pref.put("key.lang", lang);
			}
		}

	}

}
