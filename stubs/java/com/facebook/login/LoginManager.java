package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.lang.reflect.Method;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's LoginManager. The Facebook sign-in screen is not there: a sign-in
 * comes back to the activity's onActivityResult as cancelled, unless a test has set an account
 * with signInForTest, which then signs in.
 */
public class LoginManager {

	/** The request code of Facebook sign-in results. */
	private static final int REQUEST_CODE = 0xface;

	private static LoginManager instance;
	private static JSONObject testAccount;

	public static LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	/**
	 * For tests only: from now on Facebook sign-ins succeed with this account (gender "male" or
	 * "female"). A null id signs out: sign-ins are cancelled again.
	 */
	public static void signInForTest(String id, String name, String gender) {
		if (id == null) {
			testAccount = null;
			return;
		}
		try {
			testAccount = new JSONObject().put("id", id).put("name", name).put("gender", gender);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Sign-in results reaching callbackManager go to callback. */
	public void registerCallback(CallbackManager callbackManager,
			final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			public boolean onActivityResult(int resultCode, Intent data) {
				if (resultCode != Activity.RESULT_OK) {
					callback.onCancel();
					return true;
				}
				try {
					JSONObject me = new JSONObject(data.getStringExtra("me"));
					callback.onSuccess(new LoginResult(new AccessToken(me)));
				} catch (JSONException e) {
					callback.onError(new FacebookException(e.getMessage()));
				}
				return true;
			}
		});
	}

	/** Opens the (absent) sign-in screen; its result reaches activity.onActivityResult. */
	public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
		final JSONObject account = testAccount;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Intent data = null;
				int resultCode = Activity.RESULT_CANCELED;
				if (account != null) {
					data = new Intent().putExtra("me", account.toString());
					resultCode = Activity.RESULT_OK;
				}
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
							int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(activity, REQUEST_CODE, resultCode, data);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}
