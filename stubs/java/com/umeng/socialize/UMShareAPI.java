package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Umeng social SDK's UMShareAPI. The QQ and WeChat apps are not there: their
 * sign-ins are cancelled unless a test has set an account with signInForTest. Facebook sign-in is
 * handed on to LoginManager and answered from its result. Callbacks come on the main thread.
 */
public class UMShareAPI {

	private static final int ACTION_AUTHORIZE = 0;
	private static final int ACTION_GET_PROFILE = 2;
	/** The request code of Facebook sign-in results. */
	private static final int FACEBOOK_REQUEST_CODE = 0xface;

	private static UMShareAPI instance;
	private static final Map<SHARE_MEDIA, Map<String, String>> testProfiles =
			new EnumMap<SHARE_MEDIA, Map<String, String>>(SHARE_MEDIA.class);
	/** Profiles of the platforms signed in to. */
	private static final Map<SHARE_MEDIA, Map<String, String>> profiles =
			new EnumMap<SHARE_MEDIA, Map<String, String>>(SHARE_MEDIA.class);
	private UMAuthListener facebookListener;

	public static UMShareAPI get(Context context) {
		if (instance == null) {
			instance = new UMShareAPI();
		}
		return instance;
	}

	/**
	 * For tests only: from now on QQ and WeChat sign-ins succeed with this account. A null id signs
	 * out: sign-ins are cancelled again.
	 */
	public static void signInForTest(String id, String name, boolean male) {
		testProfiles.clear();
		profiles.clear();
		if (id == null) {
			return;
		}
		Map<String, String> qq = new HashMap<String, String>();
		qq.put("openid", id);
		qq.put("screen_name", name);
		qq.put("gender", male ? "男" : "女");
		testProfiles.put(SHARE_MEDIA.QQ, qq);
		Map<String, String> weixin = new HashMap<String, String>();
		weixin.put("openid", id);
		weixin.put("unionid", id);
		weixin.put("nickname", name);
		weixin.put("sex", male ? "1" : "2");
		testProfiles.put(SHARE_MEDIA.WEIXIN, weixin);
	}

	/** Signs in: onComplete with the openid (uid for Facebook), or onCancel. */
	public void doOauthVerify(Activity activity, final SHARE_MEDIA platform,
			final UMAuthListener listener) {
		if (platform == SHARE_MEDIA.FACEBOOK) {
			facebookListener = listener;
			LoginManager.getInstance().logInWithReadPermissions(activity,
					Collections.singletonList("public_profile"));
			return;
		}
		final Map<String, String> profile = testProfiles.get(platform);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (profile == null) {
					listener.onCancel(platform, ACTION_AUTHORIZE);
					return;
				}
				profiles.put(platform, profile);
				listener.onComplete(platform, ACTION_AUTHORIZE,
						Collections.singletonMap("openid", profile.get("openid")));
			}
		});
	}

	/** Answers the signed-in platform's profile with onComplete, or onCancel when not signed in. */
	public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform,
			final UMAuthListener listener) {
		final Map<String, String> profile = profiles.get(platform);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (profile == null) {
					listener.onCancel(platform, ACTION_GET_PROFILE);
				} else {
					listener.onComplete(platform, ACTION_GET_PROFILE, new HashMap<String, String>(profile));
				}
			}
		});
	}

	/** Answers a pending Facebook sign-in from the Facebook sign-in result. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != FACEBOOK_REQUEST_CODE || facebookListener == null) {
			return;
		}
		UMAuthListener listener = facebookListener;
		facebookListener = null;
		if (resultCode != Activity.RESULT_OK) {
			listener.onCancel(SHARE_MEDIA.FACEBOOK, ACTION_AUTHORIZE);
			return;
		}
		try {
			JSONObject me = new JSONObject(data.getStringExtra("me"));
			Map<String, String> profile = new HashMap<String, String>();
			profile.put("uid", me.getString("id"));
			profile.put("name", me.getString("name"));
			profile.put("gender", me.getString("gender"));
			profiles.put(SHARE_MEDIA.FACEBOOK, profile);
			listener.onComplete(SHARE_MEDIA.FACEBOOK, ACTION_AUTHORIZE,
					Collections.singletonMap("uid", profile.get("uid")));
		} catch (JSONException e) {
			listener.onError(SHARE_MEDIA.FACEBOOK, ACTION_AUTHORIZE, e);
		}
	}
}
