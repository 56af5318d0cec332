package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VK SDK's VKSdk. The VK sign-in screen is not there: a sign-in comes back to the
 * activity's onActivityResult as cancelled, unless a test has set an account with signInForTest,
 * which then signs in.
 */
public class VKSdk {

	/** The request code of VK sign-in results. */
	private static final int REQUEST_CODE = 10485;

	private static JSONObject testUser;

	/**
	 * For tests only: from now on VK sign-ins succeed with this user (sex: 1 female, 2 male). A null
	 * id signs out: sign-ins are cancelled again.
	 */
	public static void signInForTest(String id, String firstName, String lastName, int sex) {
		VKAccessToken.setCurrent(null);
		if (id == null) {
			testUser = null;
			return;
		}
		try {
			testUser = new JSONObject().put("id", id).put("first_name", firstName)
					.put("last_name", lastName).put("sex", sex);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Opens the (absent) sign-in screen; its result reaches activity.onActivityResult. */
	public static void login(final Activity activity, String... scope) {
		final JSONObject user = testUser;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Intent data = null;
				int resultCode = Activity.RESULT_CANCELED;
				if (user != null) {
					data = new Intent().putExtra("user", user.toString());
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

	/** login */
	public static void a(Activity activity, String[] scope) {
		login(activity, scope);
	}

	/**
	 * Answers callback if this is a VK sign-in result: onResult with the new token, or onError
	 * when cancelled. Returns false for other results.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
			VKCallback<VKAccessToken> callback) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		if (resultCode != Activity.RESULT_OK) {
			callback.onError(new VKError(VKError.VK_CANCELED));
			return true;
		}
		try {
			VKAccessToken token = new VKAccessToken(new JSONObject(data.getStringExtra("user")));
			VKAccessToken.setCurrent(token);
			callback.onResult(token);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	/** onActivityResult */
	public static boolean a(int requestCode, int resultCode, Intent data,
			VKCallback<VKAccessToken> callback) {
		return onActivityResult(requestCode, resultCode, data, callback);
	}
}
