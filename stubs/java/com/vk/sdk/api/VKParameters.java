package com.vk.sdk.api;

import java.util.HashMap;

/**
 * Stand-in for the VK SDK's VKParameters: the parameters of a VK request.
 */
public class VKParameters extends HashMap<String, Object> {

	/** Builds the parameters from key, value, key, value ... */
	public static VKParameters from(Object... args) {
		VKParameters params = new VKParameters();
		for (int i = 0; i + 1 < args.length; i += 2) {
			params.put(String.valueOf(args[i]), args[i + 1]);
		}
		return params;
	}

	/** from */
	public static VKParameters a(Object... args) {
		return from(args);
	}
}
