/*
 * Runs the app's first screen: a five-page swipeable welcome pager whose last page also holds the
 * account and social-login buttons. onCreate builds every page up front, wires the page indicator
 * and registers the button handlers. Each third-party login (QQ, WeChat, VK and a Facebook Graph
 * callback) collects an external id, nickname and gender, then calls authLogin or
 * authLoginWithTwoIds, which post them to the server's login/auth endpoint. On success the reply
 * fills global Contants state and routeToNextPage picks a deep-link target, an update dialog or
 * onDataLoaded. onDataLoaded opens MainActivity and connects ChatService. An unknown account is
 * sent on to RegistAuthActivity instead.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.telnorix.perdateenhance.model.Record;
import com.telnorix.perdateenhance.util.DownloadHelper;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.StorageUtil;
import com.telnorix.perdateenhance.util.ChatService;
import com.telnorix.perdateenhance.widget.DialogWidgets.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelActivity extends BaseActivity {
	/**
	 * Aliases for this instance, so anonymous listeners can pass the activity without writing
	 * WelActivity.this.
	 */
	public Activity activity = this;
	Context context = this;
	public int pageIndex = 0;

	// Launch screen pictures
	public int[] welcomeImages = {R.drawable.welcome1,
			R.drawable.welcome2, R.drawable.welcome3, R.drawable.welcome4,
			R.drawable.welcome5};

	/**
	 * Header image per page, indexed like welcomeImages. The fifth entry is never read, because
	 * the loop in onCreate hides the header image on the last page.
	 */
	public int[] welcomeTitleImages = { R.drawable.wel_p1,
			R.drawable.wel_p2, R.drawable.wel_p3, R.drawable.wel_p4, R.drawable.wel_p4};

	public LinearLayout indicatorLayout;
	public LinearLayout bottomLayout;

	public TextView titleLabel;

	public TextView title1;
	public View titleLine;
	public TextView title2;
	public ImageView titleImage;

	public List<TextView> titleViews = new ArrayList<TextView>();

	public List<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * One prebuilt RelativeLayout per pager position; the adapter adds and removes these same
	 * objects rather than creating views on demand.
	 */
	public List<RelativeLayout> pageLayouts = new ArrayList<RelativeLayout>();

	/**
	 * The five dots of the page indicator; exactly one shows the online drawable, the one matching
	 * the selected page.
	 */
	public ImageView presenceIcon1;
	public ImageView presenceIcon2;
	public ImageView presenceIcon3;
	public ImageView presenceIcon4;
	public ImageView presenceIcon5;

	public Button registButton;
	public Button loginButton;

	View welTextView;

	/**
	 * A single params instance shared by every page's background ImageView: it fills the parent
	 * and is centered by the rule added in onCreate.
	 */
	RelativeLayout.LayoutParams fullLayoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	/**
	 * Sticker groups parsed from a successful login reply; onDataLoaded passes them to
	 * StorageUtil.syncFolders.
	 */
	private List<Record> stickers;

	/**
	 * Runs on the main thread, so callers can post a toast with sendEmptyMessage(0). Any other
	 * message code is ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					showToast(R.string.download);
					break;
				default:
					break;
			}
		}
	};
	/**
	 * openId, nickname, gender and unionId are filled across two nested callbacks of one login
	 * flow and read in the second. They are not cleared between attempts, so a key missing from a
	 * reply keeps the value from an earlier attempt.
	 */
	private UMShareAPI shareApi;
	private String openId;
	private String nickname;
	private String gender;
	private String unionId;
	private CallbackManager callbackManager;
	private View loginView;
	/**
	 * Permission scopes handed to the VK call made by the VK button.
	 */
	private static final String[] vkScopes = new String[]{ "friends", "wall", "photos", "nohttps"};

	/**
	 * Builds all five pages and the indicator, registers the login handlers and initializes the
	 * Facebook SDK; nothing is loaded from the network until a login button is used.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wel);
		// onPostSuccess later finishes whatever activity this static field holds, so setting it
		// here ties this screen to that call.
		Contants.mainActivity = this;
		try {
			// The installed version name becomes the "version" request parameter; if the lookup
			// fails it stays as it was and authLogin falls back to "1.0".
			Contants.lastChatModeValue = Contants.appContext.getPackageManager().getPackageInfo("com.telnorix.perdateenhance", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		stickers = new ArrayList<Record>();
		String titleText1 = this.getResources().getString(R.string.wel_title1);
		String titleText2 = this.getResources().getString(R.string.wel_title2);
		String titleText3 = this.getResources().getString(R.string.wel_title3);
		String titleText4 = this.getResources().getString(R.string.wel_title4);
		String title11 = this.getResources().getString(R.string.wel_title11);
		String title22 = this.getResources().getString(R.string.wel_title22);
		String title33 = this.getResources().getString(R.string.wel_title33);
		String title44 = this.getResources().getString(R.string.wel_title44);

		// Five entries to match the five images; the empty strings leave the last page (the login
		// page) without title text.
		String[] titles = { titleText1, titleText2, titleText3, titleText4, "" };
		String[] titles1 = { title11, title22, title33, title44, "" };
		WindowManager wm = activity.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// The rule is added to the shared params object, so it applies to every page's image.
		fullLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		indicatorLayout = (LinearLayout) findViewById(R.id.llIM);
		ViewPager viewPager = (ViewPager) findViewById(R.id.vp_image);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated once and attached only to the last page, so the login and register buttons
		// appear only there.
		loginView = mInflater.inflate(R.layout.llallbutton, null);
		loginButton = (Button) loginView.findViewById(R.id.btn_login1);
		registButton = (Button) loginView.findViewById(R.id.btn_regist1);

		// Each page stacks a background image, a title block and, on the last page, the login view
		// inside one RelativeLayout.
		for (int i = 0; i < welcomeImages.length; ++i) {
			ImageView imageView = new ImageView(activity);
			imageView.setBackgroundResource(welcomeImages[i]);
			imageView.setLayoutParams(fullLayoutParams);

			imageViews.add(imageView);

			RelativeLayout linearLayout = new RelativeLayout(activity);

			linearLayout.addView(imageView);

			LayoutInflater mLayoutInflater1 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// A fresh title view is inflated for each page; after the loop, title1, title2,
			// titleImage and titleLine refer to the last page's views.
			welTextView = mLayoutInflater1.inflate(R.layout.weltextview, null);
			title1 = (TextView) welTextView.findViewById(R.id.wel_title1);
			title1.setShadowLayer(0.3f, 1, 1, 0xFF888888);
			titleImage = (ImageView) welTextView.findViewById(R.id.wel_titleImage);
			titleLine =  welTextView.findViewById(R.id.wel_titleLine);
			title2 = (TextView) welTextView.findViewById(R.id.wel_title2);
			title2.setShadowLayer(0.3f, 1, 1, 0xFF888888);
			title1.setText(titles[i]);
			// titles.length - 1 is 4, so pages 0 to 3 get their header image and page 4 hides both
			// the image and the divider line.
			if(i!=titles.length-1)
				titleImage.setBackgroundResource(welcomeTitleImages[i]);
			else{
				titleImage.setVisibility(View.INVISIBLE);
				titleLine.setVisibility(View.INVISIBLE);
			}
			title2.setText(titles1[i]);
			// Long subtitles are shrunk: a 31-character subtitle gets size 16, a 30-character one
			// keeps the layout's size.
			if(title2.getText().length()>30)
			title2.setTextSize(16);

			linearLayout.addView(welTextView);

			// the last page also carries the login buttons
			if(i==titles.length-1)
			linearLayout.addView(loginView);

			pageLayouts.add(linearLayout);
		}

		// getCount comes from welcomeImages.length (5), which must match the size of pageLayouts,
		// or get(position) would go out of range.
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View v, Object o) {
				// instantiateItem returns the page view itself as the key object, so identity
				// comparison is enough.
				return v == o;
			}

			@Override
			public int getCount() {
				return welcomeImages.length;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
									Object object) {
				// Only detaches the cached layout; it stays in pageLayouts and is re-added when
				// the pager comes back to this position.
				container.removeView(pageLayouts.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same layout object is added and returned as the key that isViewFromObject
				// later compares against.
				container.addView(pageLayouts.get(position));
				return pageLayouts.get(position);
			}

		});

		viewPager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {// 页面变化时相应的响应函数

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				// Marks only the dot for the selected index as online. Indexes 0 to 3 keep the
				// indicator row visible; index 4, the login page, hides it entirely, and swiping
				// back shows it again.
				switch (index) {
					case 0:
					indicatorLayout.setVisibility(View.VISIBLE);
					presenceIcon1.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_online));
					presenceIcon2.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon3.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon4.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon5.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					break;
				case 1:
					indicatorLayout.setVisibility(View.VISIBLE);

					presenceIcon1.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon2.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_online));
					presenceIcon3.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon4.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon5.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					break;
				case 2:
					indicatorLayout.setVisibility(View.VISIBLE);

					presenceIcon1.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon2.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon3.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_online));
					presenceIcon4.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon5.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					break;
				case 3:
					indicatorLayout.setVisibility(View.VISIBLE);

					presenceIcon1.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon2.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon3.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon4.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_online));
					presenceIcon5.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					break;
				case 4:
					presenceIcon1.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon2.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon3.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon4.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_invisible));
					presenceIcon5.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.presence_online));
					indicatorLayout.setVisibility(View.GONE);
					break;
				}
			}
		});

		// Looked up after the listener is registered; the listener only reads these fields inside
		// onPageSelected. The initial drawables highlight page 0.
		presenceIcon1 = (ImageView) findViewById(R.id.iv_001);
		presenceIcon2 = (ImageView) findViewById(R.id.iv_002);
		presenceIcon3 = (ImageView) findViewById(R.id.iv_003);
		presenceIcon4 = (ImageView) findViewById(R.id.iv_004);
		presenceIcon5 = (ImageView) findViewById(R.id.iv_005);
		presenceIcon1.setImageDrawable(getResources().getDrawable(R.drawable.presence_online));
		presenceIcon2.setImageDrawable(getResources().getDrawable(R.drawable.presence_invisible));
		presenceIcon3.setImageDrawable(getResources().getDrawable(R.drawable.presence_invisible));
		presenceIcon4.setImageDrawable(getResources().getDrawable(R.drawable.presence_invisible));
		presenceIcon5.setImageDrawable(getResources().getDrawable(R.drawable.presence_invisible));

		// Both buttons open their screen through navigateWithNote with a 0 argument; this activity
		// stays open.
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateWithNote(activity, LoginActivity.class, 0);
			}
		});
		registButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateWithNote(activity, RegistActivity.class, 0);
			}
		});
		// shareApi drives the QQ and WeChat flows and must also receive onActivityResult below to
		// deliver their callbacks.
		shareApi = UMShareAPI.get(this);

		// The SDK is initialized before the CallbackManager is created; onActivityResult forwards
		// results to callbackManager so this callback can fire.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						handleLoginResult(loginResult);
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
						Toast.makeText(WelActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
					}

					private void handleLoginResult(LoginResult loginResult) {
						com.umeng.socialize.utils.g.c("Success", "Login");
						// After login, a Graph "me" request fetches the profile asynchronously;
						// the login itself is only sent to the server once that request completes.
						GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object, GraphResponse response) {
								try {
									String uid = object.getString("id");
									String username = object.getString("name");
									String sex = "";

									// "male" maps to Contants.genderMale and any other value to
									// Contants.genderFemale. If id, name or gender is missing,
									// getString throws, the exception is printed and authLogin is
									// not called.
									if (object.getString("gender").equals("male"))
										sex = "" + Contants.genderMale;
									else
										sex = "" + Contants.genderFemale;
									authLogin(uid, "fb", username, sex);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						// Limits the Graph response to the three fields read in onCompleted.
						Bundle parameters = new Bundle();
						parameters.putString("fields", "id,name,gender");
						request.setParameters(parameters);
						request.executeAsync();
					}
				});

		// The QQ and WeChat rows are hidden when the Contants flags say the app is absent; their
		// click handlers are still attached.
		if (!Contants.hasQqApp)
			loginView.findViewById(R.id.ll_Login_QQ1).setVisibility(View.GONE);

		loginView.findViewById(R.id.btnLogin_QQ1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWithQq(SHARE_MEDIA.QQ);
			}
		});

		if (!Contants.hasWeChatApp)
			loginView.findViewById(R.id.ll_Login_WeChat1).setVisibility(View.GONE);

		loginView.findViewById(R.id.btnLogin_WeChat1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWithWeChat(SHARE_MEDIA.WEIXIN);
			}
		});
		// The VK result comes back through onActivityResult, where the profile is loaded and
		// authLogin is called.
		loginView.findViewById(R.id.btnLogin_VK1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VKSdk.a(activity, vkScopes);
			}
		});
		loginView.findViewById(R.id.btnLogin_Facebook1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWithFacebook(SHARE_MEDIA.FACEBOOK);
			}
		});
	}

	/**
	 * Two-step flow: authorization first yields the openid, then a platform-info request yields
	 * nickname and gender. The server login runs only when both succeed; errors and cancels at
	 * either step end the flow silently.
	 */
	private void loginWithQq(SHARE_MEDIA qq) {
		shareApi.doOauthVerify(this, qq, new UMAuthListener() {
			@Override
			public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
				// Scans every key; only "openid" is kept, so a reply without it leaves openId at
				// its previous value.
				for (String key : data.keySet()) {
					String val = data.get(key);
					if (key.equals("openid"))
						openId = val;
				}
				// Issued only from the first callback, so the openId field is already set when the
				// nested callback reads it.
				shareApi.getPlatformInfo(WelActivity.this, platform, new UMAuthListener() {
					@Override
					public void onError(SHARE_MEDIA platform, int action, Throwable t) {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
						for (String key : data.keySet()) {
							String val = data.get(key);
							if (key.equals("screen_name"))
								nickname = val;
							if (key.equals("gender")) {
								// The gender value is compared with a fixed literal; a match maps
								// to genderMale and any other value, including an absent key, to
								// genderFemale.
								if (val.equals("男"))
									gender = "" + Contants.genderMale;
								else
									gender = "" + Contants.genderFemale;
							}
						}

						// Logs in with auth type "qq" and the openid as the external id.
						authLogin(openId, "qq", nickname, gender);
					}

					@Override
					public void onCancel(SHARE_MEDIA platform, int action) {
					}
				});
			}

			@Override
			public void onCancel(SHARE_MEDIA platform, int action) {
			}
		});
	}

	/**
	 * Same two-step flow as the QQ login, but the profile reply supplies unionid, openid, nickname
	 * and a numeric sex, and the login sends two ids.
	 */
	private void loginWithWeChat(SHARE_MEDIA wechat) {
		shareApi.doOauthVerify(this, wechat, new UMAuthListener() {
			@Override
			public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
				for (String key : data.keySet()) {
					String val = data.get(key);
					if (key.equals("openid"))
						openId = val;
				}
				shareApi.getPlatformInfo(WelActivity.this, platform, new UMAuthListener() {
					@Override
					public void onError(SHARE_MEDIA platform, int action, Throwable t) {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
						// Here openid may be overwritten by the profile reply's value; sex "1"
						// maps to genderMale and any other value to genderFemale, e.g. "2" or "0"
						// become female.
						for (String key : data.keySet()) {
							String val = data.get(key);
							if (key.equals("unionid"))
								unionId = val;
							if (key.equals("openid"))
								openId = val;
							if (key.equals("nickname"))
								nickname = val;
							if (key.equals("sex")) {
								if (val.equals("1"))
									gender = "" + Contants.genderMale;
								else
									gender = "" + Contants.genderFemale;
							}
						}

						// The unionid goes in as the primary oid and the openid as oid2, with auth
						// type "wx".
						authLoginWithTwoIds(unionId, openId, "wx", nickname, gender);
					}

					@Override
					public void onCancel(SHARE_MEDIA platform, int action) {
					}
				});
			}

			@Override
			public void onCancel(SHARE_MEDIA platform, int action) {
			}
		});
	}

	private void loginWithFacebook(SHARE_MEDIA facebook) {
		shareApi.doOauthVerify(this, facebook, new UMAuthListener() {
			@Override
			public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
				shareApi.getPlatformInfo(WelActivity.this, platform, new UMAuthListener() {
					@Override
					public void onError(SHARE_MEDIA platform, int action, Throwable t) {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
					}

					@Override
					public void onCancel(SHARE_MEDIA platform, int action) {
					}
				});
			}

			@Override
			public void onCancel(SHARE_MEDIA platform, int action) {
			}
		});
	}

	/**
	 * Posts an external-account login and acts on the reply's status: 1 signs in, 2 starts
	 * registration, anything else shows the number. The progress dialog opened here is closed on
	 * failure, status 2, other statuses and parse errors; for status 1 it stays open until
	 * onPostSuccess.
	 */
	public void authLogin(String uid, String auth, String username, String sex) {
		// An empty or missing version name is replaced globally, so later requests also send
		// "1.0".
		if (Contants.lastChatModeValue == null || "".equals(Contants.lastChatModeValue)) {
			Contants.lastChatModeValue = "1.0";
		}
		if (Contants.deviceImei == null || Contants.deviceImei == "") {
			Contants.deviceImei = "";
		}
		// "device" is always "1"; oid is the id from the external provider and auth names the
		// provider ("fb", "qq", "vk").
		RequestParams params = new RequestParams();
		params.put("version", Contants.lastChatModeValue);
		params.put("device", "1");
		params.put("oid", uid);
		params.put("deviceId", Contants.deviceImei);
		params.put("auth", auth);
		showProgress(R.string.regist);
		String path = Contants.baseUrl + "login/auth";
		HttpClient client = new HttpClient();
		client.post(path, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					Message msg = new Message();
					int status = response.getInt("status");

					// A missing "status" throws before the switch and falls to the catch, which
					// only dismisses the progress dialog.
					switch (status) {
						case 1:
							// Required keys are read with getString and getInt, which throw when a
							// key is absent, so a partial reply can update some Contants fields
							// and then stop in the catch without routing on.
							Contants.serverVersion = response.getString("version");
							Contants.appUpdateUrl = response.getString("url");

							Contants.savedUserId = response.getString("token");
							Contants.upgradeFlag = response.getInt("upgrade");
							Contants.forceIconUpload = response.getInt("icon_force");
							// The user's id is stored in Contants.genderMaleValue; it is also
							// persisted as "userId" below.
							JSONObject user = response.getJSONObject("user");
							Contants.genderMaleValue = user.getString("id");
							Contants.pageSize = user.getInt("amount");
							// The avatar name from the reply is passed through
							// ImageUtil.getPagedFileName with 80 before storing.
							Contants.ownAvatarUrl = ImageUtil.getPagedFileName(user.getString("icon"), 80);
							Contants.savedNickname = user.getString("name");
							Contants.ownGender = user.getInt("gender");
							Contants.networkType = user.getInt("membership");
							if (user.has("country"))
								Contants.userCountry = user.getString("country");
							if (user.has("city"))
								Contants.userCity = user.getString("city");

							// Four server addresses for later chat, upload, sticker and feedback
							// traffic come from this nested object.
							JSONObject server = response.getJSONObject("server");

							Contants.chatServerUrl = server.getString("server_chat");
							Contants.uploadServerUrl = server.getString("server_upload");
							Contants.stickerServerUrl = server.getString("server_sticker");
							Contants.feedbackServerUrl = server.getString("server_feedback");
							JSONObject price = response.getJSONObject("price");
							// Each price string is parsed by BigDecimal and then narrowed to
							// float, e.g. "4.99" becomes 4.99f.
							Contants.touchStartX = new BigDecimal(price.getString("price_google")).floatValue();
							Contants.touchStartY = new BigDecimal(price.getString("price_human")).floatValue();
							Contants.touchScale = new BigDecimal(price.getString("price_spot")).floatValue();

							// A reply without "role" defaults currentPageIndex to 1.
							if (user.has("role")) {
								Contants.currentPageIndex = user.getInt("role");
							} else {
								Contants.currentPageIndex = 1;
							}

							// Each sticker entry becomes a Record with name as description and
							// capacity as score. Entries are appended both here and to
							// Contants.faceGroups, which is not cleared first, so repeated logins
							// add more entries.
							JSONArray record = response.getJSONArray("sticker");
							if (record != null) {
								for (int i = 0; i < record.length(); i++) {
									Record init = new Record();
									JSONObject j = record.getJSONObject(i);
									init.setDescription(j.getString("name"));
									init.setScore(j.getInt("capacity"));
									stickers.add(init);
									Contants.faceGroups.add(init);
								}
							}

							// Read after the sticker loop, so a malformed sticker entry prevents
							// this and everything after it.
							Contants.scaleRatio = new BigDecimal(user.getString("gold")).floatValue();
							// Persists the user id, provider and external id through
							// Contants.writeStrings before moving on.
							Map<String, String> str = new HashMap<String, String>();
							str.put("userId", Contants.genderMaleValue);
							str.put("auth", auth);
							str.put("oid", uid);
							Contants.writeStrings(str);
							// Moves on only after all state above is set; routeToNextPage may show
							// an update dialog before onDataLoaded runs.
							routeToNextPage();
							break;
						case 2:
							// no account for this login yet: continue with registration
							Intent intent = new Intent(WelActivity.this, RegistAuthActivity.class);
							intent.putExtra("uid", uid);
							intent.putExtra("auth", auth);
							intent.putExtra("username", username);
							intent.putExtra("sex", sex);
							startActivity(intent);
							dismissProgress();
							break;
						// Any status other than 1 or 2 is shown raw, e.g. a status of 5 shows a
						// toast reading "5".
						default:
							dismissProgress();
							String statusText = "" + status;
							Toast.makeText(WelActivity.this, statusText, Toast.LENGTH_LONG).show();
							break;
					}


				} catch (JSONException e) {
					e.printStackTrace();
					dismissProgress();
				}
			}

			// Network or server failure: after the base handling, only the progress dialog is
			// closed and the user stays on this screen.
			@Override
			public void onFailure(Throwable throwable, JSONObject errorResponse) {
				super.onFailure(throwable, errorResponse);
				dismissProgress();
			}
		});
	}

	/**
	 * Same request and reply handling as authLogin, but with a second id: it is sent as oid2,
	 * persisted as "oid2" and passed to RegistAuthActivity as "uid2". Used by the WeChat flow.
	 */
	public void authLoginWithTwoIds(String uid, String uid2, String auth, String username, String sex) {
		if (Contants.lastChatModeValue == null || "".equals(Contants.lastChatModeValue)) {
			Contants.lastChatModeValue = "1.0";
		}
		if (Contants.deviceImei == null || Contants.deviceImei == "") {
			Contants.deviceImei = "";
		}
		RequestParams params = new RequestParams();
		params.put("version", Contants.lastChatModeValue);
		params.put("device", "1");
		params.put("oid", uid);
		// oid carries the first id (the unionid for WeChat) and oid2 the second.
		params.put("oid2", uid2);

		params.put("deviceId", Contants.deviceImei);
		params.put("auth", auth);
		showProgress(R.string.regist);
		String path = Contants.baseUrl + "login/auth";
		HttpClient client = new HttpClient();
		client.post(path, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					Message msg = new Message();
					int status = response.getInt("status");

					switch (status) {
						case 1:
							Contants.serverVersion = response.getString("version");
							Contants.appUpdateUrl = response.getString("url");

							Contants.savedUserId = response.getString("token");
							Contants.upgradeFlag = response.getInt("upgrade");
							Contants.forceIconUpload = response.getInt("icon_force");
							JSONObject user = response.getJSONObject("user");
							Contants.genderMaleValue = user.getString("id");
							Contants.pageSize = user.getInt("amount");
							Contants.ownAvatarUrl = ImageUtil.getPagedFileName(user.getString("icon"), 80);
							Contants.savedNickname = user.getString("name");
							Contants.ownGender = user.getInt("gender");
							Contants.networkType = user.getInt("membership");
							if (user.has("country"))
								Contants.userCountry = user.getString("country");
							if (user.has("city"))
								Contants.userCity = user.getString("city");

							JSONObject server = response.getJSONObject("server");

							Contants.chatServerUrl = server.getString("server_chat");
							Contants.uploadServerUrl = server.getString("server_upload");
							Contants.stickerServerUrl = server.getString("server_sticker");
							Contants.feedbackServerUrl = server.getString("server_feedback");
							JSONObject price = response.getJSONObject("price");
							Contants.touchStartX = new BigDecimal(price.getString("price_google")).floatValue();
							Contants.touchStartY = new BigDecimal(price.getString("price_human")).floatValue();
							Contants.touchScale = new BigDecimal(price.getString("price_spot")).floatValue();

							if (user.has("role")) {
								Contants.currentPageIndex = user.getInt("role");
							} else {
								Contants.currentPageIndex = 1;
							}

							JSONArray record = response.getJSONArray("sticker");
							if (record != null) {
								for (int i = 0; i < record.length(); i++) {
									Record init = new Record();
									JSONObject j = record.getJSONObject(i);
									init.setDescription(j.getString("name"));
									init.setScore(j.getInt("capacity"));
									stickers.add(init);
									Contants.faceGroups.add(init);
								}
							}

							Contants.scaleRatio = new BigDecimal(user.getString("gold")).floatValue();
							Map<String, String> str = new HashMap<String, String>();
							str.put("userId", Contants.genderMaleValue);
							str.put("auth", auth);
							str.put("oid2", uid2);
							str.put("oid", uid);
							Contants.writeStrings(str);
							routeToNextPage();
							break;
						case 2:
							// no account for this login yet: continue with registration
							Intent intent = new Intent(WelActivity.this, RegistAuthActivity.class);
							intent.putExtra("uid", uid);
							intent.putExtra("uid2", uid2);
							intent.putExtra("auth", auth);
							intent.putExtra("username", username);
							intent.putExtra("sex", sex);
							startActivity(intent);
							dismissProgress();
							break;
						default:
							dismissProgress();
							String statusText = "" + status;
							Toast.makeText(WelActivity.this, statusText, Toast.LENGTH_LONG).show();
							break;
					}


				} catch (JSONException e) {
					e.printStackTrace();
					dismissProgress();
				}
			}

			@Override
			public void onFailure(Throwable throwable, JSONObject errorResponse) {
				super.onFailure(throwable, errorResponse);
				dismissProgress();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	void showPage(final int i) {

	}

	/**
	 * Decides where a successful login leads. When the activity was launched with a VIEW intent,
	 * the "tag" query parameter chooses the target: "2" opens SelfPageActivity, "0" or "1" opens
	 * TypeActivity, and both finish this screen. Any other tag, and a normal launch, go through
	 * the upgrade check.
	 */
	public void routeToNextPage() {
		String action = getIntent().getAction();
		if ("android.intent.action.VIEW".equals(action)) {
			Intent intent = getIntent();
			intent.getScheme();
			Uri uri = intent.getData();
			// getQueryParameter returns null when the tag is absent, and null matches none of the
			// comparisons below, so that case takes the update-check branch.
			String tag = uri.getQueryParameter("tag");
			if ("2".equals(tag)) {//跳转到个人详情页
				Intent intentShowDetail = new Intent(WelActivity.this, SelfPageActivity.class);
				startActivity(intentShowDetail);
				finish();
			} else if ("0".equals(tag) || "1".equals(tag)) {
				Intent intentToChartAndPersonInfo = new Intent(WelActivity.this, TypeActivity.class);
				// The tag text is passed on as an int, so "1" arrives as the TYPE extra 1.
				intentToChartAndPersonInfo.putExtra("TYPE", Integer.parseInt(tag));
				startActivity(intentToChartAndPersonInfo);
				finish();
			} else {//After authentication is successful, go to the homepage interface.
				// upgradeFlag was set from the login reply; values other than 1 and 3 continue
				// straight to onDataLoaded.
				if (Contants.upgradeFlag == 1) {//optional update
					showUpdateDialog();
				} else if (Contants.upgradeFlag == 3) {//mandatory update
					showForceUpdateDialog();
				} else
					onDataLoaded();

			}
		} else {//After authentication is successful, go to the homepage interface.
			if (Contants.upgradeFlag == 1) {//optional update
				showUpdateDialog();
			} else if (Contants.upgradeFlag == 3) {//mandatory update
				showForceUpdateDialog();
			} else
				onDataLoaded();

		}
	}

	/**
	 * Optional update: either button still ends in onDataLoaded, so declining never blocks the
	 * user.
	 */
	void showUpdateDialog() {
		final AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.updateversion);
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onDataLoaded();
					}
				});
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					// Starts the download, continues into the app, then posts message 0 so the
					// handler shows the download toast.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DownloadHelper.startDownload(WelActivity.this);
						onDataLoaded();
						handler.sendEmptyMessage(0);
					}
				});
		builder.create().show();
	}

	/**
	 * Mandatory update: cancel finishes this activity, and OK starts the download without calling
	 * onDataLoaded, so the app cannot be entered from here.
	 */
	void showForceUpdateDialog() {
		final AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.mustupdateversion);
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DownloadHelper.startDownload(WelActivity.this);
						handler.sendEmptyMessage(0);
					}
				});
		builder.create().show();
	}

	/**
	 * Last step of a successful login: trims stored chat messages, closes the progress dialog
	 * opened in authLogin, opens MainActivity and finishes this screen.
	 */
	@Override
	public void onPostSuccess() {
		new ChatDao(Contants.appContext).trimMessages();
		dismissProgress();
		navigateWithNote(activity, MainActivity.class, 0);
		activity.finish();
		// This field was set to this activity in onCreate; whichever activity it holds at this
		// point is finished as well.
		if (Contants.mainActivity != null)
			Contants.mainActivity.finish();
	}

	/**
	 * Order matters: sticker folders are synced and the screen is replaced via onPostSuccess
	 * before the chat connection is opened with the inherited messageHandler.
	 */
	@Override
	public void onDataLoaded() {
		super.onDataLoaded();
		// stickers is created in onCreate, so the null branch only runs if this is called before
		// onCreate.
		if (stickers != null)
			StorageUtil.syncFolders(this, stickers);
		else
			StorageUtil.syncFolders(this, null);
		onPostSuccess();
		//Connection to the server

		ChatService.connect(messageHandler);

	}

	/**
	 * This callback and the ones below each send one broadcast with a fixed action string, so any
	 * receiver registered for that action can react; this one also prints a console line first.
	 */
	@Override
	public void onAuthFailure() {
		System.out.println("开始发送广播");
		Intent intent = new Intent();
		intent.setAction("action.change.List");
		sendBroadcast(intent);
	}

	@Override
	public void onSyncStarted() {
		Intent intent = new Intent();
		intent.setAction("action.change.TitleProgressBar");
		sendBroadcast(intent);
	}

	@Override
	public void onAuthSuccess() {
		Intent intent = new Intent();
		intent.setAction("action.change.msgNum");
		sendBroadcast(intent);
	}

	@Override
	public void onUploadFinished() {
		Intent intent = new Intent();
		intent.setAction("action.change.userTransPage");
		sendBroadcast(intent);
	}

	@Override
	public void onDownloadStarted() {
		Intent intent = new Intent();
		intent.setAction("action.change.userMessage");
		sendBroadcast(intent);
	}

	@Override
	public void onSyncFinished() {
		Intent intent = new Intent();
		intent.setAction("action.change.onLine");
		sendBroadcast(intent);
	}

	@Override
	public void onRetry() {
		Intent intent = new Intent();
		intent.setAction("action.send.hisdorymsg");
		sendBroadcast(intent);
	}

	/**
	 * Forwards every result to the share API, to the Facebook CallbackManager (whose exceptions
	 * are only printed) and to the VK SDK call below.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		shareApi.onActivityResult(requestCode, resultCode, data);

		try {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The VK callback's success method loads the profile and logs in; when the call returns
		// false, the base onActivityResult runs a second time.
		if (!VKSdk.a(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
			@Override
			public void a(VKAccessToken res) {

				// load the signed-in user's VK profile
				VKRequest request = VKApi.a().a(VKParameters.a("fields", "id,first_name,sex"));
				request.f = false;
				request.g = false;
				request.b();

				request.a(new VKRequest.VKRequestListener() {

					@Override
					public void a(VKResponse response) {
						try {
							// Each value is read from the first object of the "response" array; a
							// missing key throws and the catch prints it, so no login is sent.
							String lastName = response.b.getJSONArray("response").getJSONObject(0).getString("last_name");
							String firstName = response.b.getJSONArray("response").getJSONObject(0).getString("first_name");
							String uId = response.b.getJSONArray("response").getJSONObject(0).getString("id");
							String sex = response.b.getJSONArray("response").getJSONObject(0).getString("sex");
							sex = sex.equals("2") ? "" + Contants.genderMale : "" + Contants.genderFemale; // VK: 2 male
							// Both parts are trimmed and joined without a separator: last " Ivanov
							// " and first "Ivan" give "IvanovIvan".
							String nickName = lastName.trim() + firstName.trim();

							authLogin(uId, "vk", nickName, sex);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void a(VKError error) {
					}

					@Override
					public void a(VKRequest request, int totalBytes, int bytesLoaded) {

					}
				});
			}

			@Override
			public void a(VKError error) {
			}

		})) {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Forwards resume and pause to MobclickAgent, keeping the analytics session in step with this
	 * screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);//友盟统计
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);//友盟统计
	}
}
