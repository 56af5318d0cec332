package com.appsflyer;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK (old static API): accepts the calls and does nothing else.
 */
public class AppsFlyerLib {

	public static void setAppsFlyerKey(String devKey) {
	}

	public static void sendTracking(Context context) {
	}

	/** The listener is never called. */
	public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
	}

	public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
	}
}
