package com.umeng.socialize.utils;

import android.util.Log;

/**
 * Stand-in for the Umeng social SDK's log helper (obfuscated name): writes a debug log line.
 */
public class g {

	public static void c(String tag, String msg) {
		Log.d(tag, msg);
	}
}
