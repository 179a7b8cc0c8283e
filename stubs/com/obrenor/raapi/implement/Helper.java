// Stands in for the CA SDK's Helper (its jar can't be had): the app name the licence is bound to
// and the SM4 key ClientForAndroid.getSM4Key hands out.
package com.obrenor.raapi.implement;

import android.content.Context;

import java.security.SecureRandom;

public class Helper {

	public static String getAppName(Context context) {
		return context.getPackageName();
	}

	public static byte[] getsm4key() {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return key;
	}
}
