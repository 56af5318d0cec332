package com.umeng.a;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent under its obfuscated name: accepts the
 * calls and does nothing else.
 */
public class c_2 {

	/** onPause */
	public static void a(Context context) {
	}

	/** onResume */
	public static void b(Context context) {
	}

	/** onEvent */
	public static void c(Context context, String eventId) {
	}

	/** setScenarioType */
	public static void a(Context context, a_2 type) {
	}

	/** EScenarioType */
	public enum a_2 {
		E_UM_NORMAL
	}
}
