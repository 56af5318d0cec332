package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Stand-in for the Umeng social SDK's UMAuthListener: the outcome of a sign-in (action 0) or a
 * profile request (action 2).
 */
public interface UMAuthListener {

	default void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
	}

	default void onError(SHARE_MEDIA platform, int action, Throwable t) {
	}

	default void onCancel(SHARE_MEDIA platform, int action) {
	}
}
