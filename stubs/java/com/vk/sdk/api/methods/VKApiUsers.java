package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

/**
 * Stand-in for the VK SDK's VKApiUsers: the users.* requests.
 */
public class VKApiUsers {

	/** users.get: the signed-in user's record. */
	public VKRequest get(VKParameters params) {
		return new VKRequest("users.get", params);
	}

	/** get */
	public VKRequest a(VKParameters params) {
		return get(params);
	}
}
