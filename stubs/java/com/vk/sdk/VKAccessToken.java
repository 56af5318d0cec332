package com.vk.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the VK SDK's VKAccessToken: the token of the signed-in user, holding the user record
 * that VK requests answer with.
 */
public class VKAccessToken {

	private static VKAccessToken current;

	/** The signed-in user's record: id, first_name, last_name, sex. */
	public final JSONObject user;

	VKAccessToken(JSONObject user) {
		this.user = user;
	}

	/** The token of the last sign-in, or null. */
	public static VKAccessToken currentToken() {
		return current;
	}

	static void setCurrent(VKAccessToken token) {
		current = token;
	}
}
