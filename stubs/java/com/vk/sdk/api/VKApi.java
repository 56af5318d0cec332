package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiUsers;

/**
 * Stand-in for the VK SDK's VKApi: the VK API method groups.
 */
public class VKApi {

	public static VKApiUsers users() {
		return new VKApiUsers();
	}

	/** users */
	public static VKApiUsers a() {
		return users();
	}
}
