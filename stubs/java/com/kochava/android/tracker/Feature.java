package com.kochava.android.tracker;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

/**
 * Stand-in for the Kochava tracker SDK's Feature class: accepts the calls and does nothing else.
 * There is never any attribution data.
 */
public class Feature {

	public Feature(Context context, HashMap<String, Object> params) {
	}

	public Feature(Context context, String appGuid) {
	}

	public void event(String eventName, String eventData) {
	}

	public static void setAttributionHandler(Handler handler) {
	}

	/** None, so "". */
	public static String getAttributionData() {
		return "";
	}

	public static void setErrorDebug(boolean debug) {
	}
}
