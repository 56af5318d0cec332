package com.kochava.android.tracker;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

/**
 * Stand-in for the Kochava tracker SDK's Feature class: accepts the calls and does nothing else.
 * There is never any attribution data.
 */
public class b_2 {

	public b_2(Context context, HashMap<String, Object> params) {
	}

	public b_2(Context context, String appGuid) {
	}

	/** event */
	public void b(String eventName, String eventData) {
	}

	/** setAttributionHandler */
	public static void a(Handler handler) {
	}

	/** getAttributionData: none, so "". */
	public static String a() {
		return "";
	}

	/** setErrorDebug */
	public static void b(boolean debug) {
	}
}
