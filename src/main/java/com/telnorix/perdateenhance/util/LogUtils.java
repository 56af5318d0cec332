/*
 * Forwards debug messages to Android's Log.d under the caller's tag.
 */
package com.telnorix.perdateenhance.util;

import android.util.Log;

/**
 * Logging helpers.
 */
public class LogUtils {

	public static class Logger {

		public static void d(String tag, String msg) {
			Log.d(tag, msg);
		}
	}
}
