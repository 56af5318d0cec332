package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk: accepts the calls and does nothing else.
 */
public class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}
}
