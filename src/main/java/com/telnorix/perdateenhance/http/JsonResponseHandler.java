package com.telnorix.perdateenhance.http;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks of HttpClient.post, run on the main thread. Override the ones you need; each does
 * nothing by default.
 */
public class JsonResponseHandler {

	/** The reply parsed as a JSON object. */
	public void onSuccess(JSONObject response) {
	}

	/**
	 * A non-200 reply, an IO error or a reply that is not a JSON object. errorResponse is always
	 * null.
	 */
	public void onFailure(Throwable error, JSONObject errorResponse) {
	}

	/** Never called by HttpClient; kept for handlers that override it. */
	public void onFailure(Throwable error, JSONArray errorResponse) {
	}
}
