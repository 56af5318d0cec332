package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's CallbackManager: routes the activity results of Facebook screens
 * to the callbacks registered for their request codes.
 */
public class CallbackManager {

	private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	/** Registers the handler for one request code (used by LoginManager). */
	public void registerCallback(int requestCode, Callback callback) {
		callbacks.put(requestCode, callback);
	}

	/** Hands a result on to the handler of its request code; false when there is none. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback callback = callbacks.get(requestCode);
		return callback != null && callback.onActivityResult(resultCode, data);
	}

	/** Handles the result of one request code. */
	public interface Callback {
		boolean onActivityResult(int resultCode, Intent data);
	}

	public static class Factory {

		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
