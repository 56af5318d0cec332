package com.vk.sdk.api;

import org.json.JSONObject;

/**
 * Stand-in for the VK SDK's VKResponse: the reply of a VK request; b is json under its obfuscated
 * name.
 */
public class VKResponse {

	public final JSONObject json;
	public final JSONObject b;

	VKResponse(JSONObject json) {
		this.json = json;
		this.b = json;
	}
}
