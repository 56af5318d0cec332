package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent: accepts the calls and does nothing else.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void setScenarioType(Context context, EScenarioType type) {
	}

	public enum EScenarioType {
		E_UM_NORMAL
	}
}
