package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the VK SDK's VKRequest. There is no VK server: the request (users.get, the only
 * one made) answers, on the main thread, {"response":[record]} with the signed-in user's record.
 */
public class VKRequest {

	public boolean secure = true;
	public boolean useSystemLanguage = true;
	/** secure */
	public boolean f = true;
	/** useSystemLanguage */
	public boolean g = true;

	public VKRequest(String methodName, VKParameters params) {
	}

	/** A housekeeping call of the real request whose name was lost; it changes nothing here. */
	public void b() {
	}

	public void executeWithListener(final VKRequestListener listener) {
		final VKAccessToken token = VKAccessToken.currentToken();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(new VKResponse(new JSONObject(Collections.singletonMap(
						"response", new JSONArray().put(token.user)))));
			}
		});
	}

	/** executeWithListener */
	public void a(VKRequestListener listener) {
		executeWithListener(listener);
	}

	/**
	 * The outcome of a request. a(...) are the same callbacks under their obfuscated names: by
	 * default the named ones hand on to them.
	 */
	public abstract static class VKRequestListener {

		public void onComplete(VKResponse response) {
			a(response);
		}

		public void onError(VKError error) {
			a(error);
		}

		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
			a(request, attemptNumber, totalAttempts);
		}

		/** onComplete */
		public void a(VKResponse response) {
		}

		/** onError */
		public void a(VKError error) {
		}

		/** attemptFailed */
		public void a(VKRequest request, int attemptNumber, int totalAttempts) {
		}
	}
}
