package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.c.c_2;

import java.util.Map;

/**
 * Stand-in for the Umeng social SDK's UMAuthListener: the outcome of a sign-in (action 0) or a
 * profile request (action 2). The c_2 callbacks are the same ones with the platform under its
 * obfuscated type: by default the SHARE_MEDIA ones hand on to them.
 */
public interface UMAuthListener {

	default void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
		onComplete(c_2.valueOf(platform.name()), action, data);
	}

	default void onError(SHARE_MEDIA platform, int action, Throwable t) {
		onError(c_2.valueOf(platform.name()), action, t);
	}

	default void onCancel(SHARE_MEDIA platform, int action) {
		onCancel(c_2.valueOf(platform.name()), action);
	}

	default void onComplete(c_2 platform, int action, Map<String, String> data) {
	}

	default void onError(c_2 platform, int action, Throwable t) {
	}

	default void onCancel(c_2 platform, int action) {
	}
}
