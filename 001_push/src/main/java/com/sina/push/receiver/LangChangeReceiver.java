/*
 * On configuration-change broadcasts, compares the device language with the stored one and saves
 * it when it differs, so later register requests send the current lang value.
 */
package com.sina.push.receiver;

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
		if ((intent.getAction() != null) && (action.equals(Intent.ACTION_CONFIGURATION_CHANGED))) {
			PreferenceUtil pref = PreferenceUtil.getInstance(context);
			String lang_old = pref.getLang();
			String lang = SinaPushUtil.getLangue(context);
			// A null language, or one equal to the stored value, leaves preferences untouched.
			if (lang != null && !lang.equals(lang_old)) {
				LogUtil.debug("LangChangeReceiver lang:" + lang);
				pref.setLang(lang);
			}
		}
	}
}
