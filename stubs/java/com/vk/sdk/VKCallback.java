package com.vk.sdk;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK SDK's VKCallback. a(...) are the same callbacks under their obfuscated
 * names: by default onResult and onError hand on to them.
 */
public interface VKCallback<RESULT> {

	default void onResult(RESULT res) {
		a(res);
	}

	default void onError(VKError error) {
		a(error);
	}

	/** onResult */
	default void a(RESULT res) {
	}

	/** onError */
	default void a(VKError error) {
	}
}
