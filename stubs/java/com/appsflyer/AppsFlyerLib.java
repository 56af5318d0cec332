package com.appsflyer;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK (old static API): accepts the calls and does nothing else.
 */
public class AppsFlyerLib {

	/** setAppsFlyerKey */
	public static void e(String devKey) {
	}

	/** sendTracking */
	public static void a(Context context) {
	}

	/** registerConversionListener; the listener is never called. */
	public static void a(Context context, c_2 listener) {
	}

	/** trackEvent */
	public static void a(Context context, String eventName, Map<String, Object> eventValues) {
	}
}
