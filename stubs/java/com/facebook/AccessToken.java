package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's AccessToken: the signed-in user's token, holding the profile
 * that a Graph "me" request answers with.
 */
public class AccessToken {

	final JSONObject me;

	public AccessToken(JSONObject me) {
		this.me = me;
	}
}
