/*
 * Registers a new account by phone number and password, taking one of two paths chosen by the
 * "str" intent extra. With "strict" it asks the server to send a verification code and then opens
 * RegistFinish with the country code and phone. With "easy" it fills Contants.pendingPrefs with
 * the phone, the country code and a fixed code, picks a channel, and posts the whole pending
 * registration to reg/finish. That post runs on a worker thread, and error statuses go back to the
 * main thread through messageHandler5. After success, onPostSuccess opens SplashActivity and
 * finishes the registration screens held in Contants.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.telnorix.perdateenhance.util.CommonUtils;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.MiscUtils;
import com.kochava.android.tracker.Feature;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号注册页面
 * ClassName: RegistPhoneActivity 
 */
public class RegistPhoneActivity extends BaseActivity {
	/**
	 * Tappable row that opens RegistPhoneChooseActivity to pick a country.
	 */
	private LinearLayout countryNumberLayout;
	// 国家号码
	private TextView countryNumberView;
	// 手机号码输入框
	private EditText phoneNumberInput;
	// 密码输入框
	private EditText passwordInput;
	// 下一步按钮
	private Button nextButton;

	/**
	 * Sent by both request paths and replaced by the chooser's "country_number" in
	 * onActivityResult.
	 */
	private String countryCode = "+86";
	/**
	 * Read from the "str" extra and compared with equals on each valid Next tap, so the extra must
	 * be present. Only "strict" and "easy" lead to a request.
	 */
	private String registType;
	/**
	 * Set only on the "easy" path and sent as the fid parameter of reg/finish.
	 */
	private String channel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_phone);
		// Stored statically so onPostSuccess can finish this screen along with the other
		// registration screens.
		Contants.phoneStepActivity = this;
		init();
	}

	private void init() {
		countryNumberLayout = (LinearLayout) findViewById(R.id.ll_country_number);
		countryNumberView = (TextView) findViewById(R.id.country_number);
		phoneNumberInput = (EditText) findViewById(R.id.ed_phone_number);
		// Enables and restyles Next while the phone field holds at least one character. Clearing
		// the field makes the button unclickable again. nextButton is assigned below, which works
		// because the callback fires only on later edits.
		phoneNumberInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (phoneNumberInput.getText().length() >= 1) {
					nextButton.setClickable(true);
					nextButton
							.setBackgroundResource(R.drawable.alter_button_selector);
				} else {
					nextButton.setClickable(false);
					nextButton
							.setBackgroundResource(R.drawable.regist_default_button);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		passwordInput = (EditText) findViewById(R.id.ed_password);
		nextButton = (Button) findViewById(R.id.btnrigst_next);
		Intent intent = this.getIntent();
		registType = intent.getStringExtra("str");

		countryNumberLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(RegistPhoneActivity.this,
						RegistPhoneChooseActivity.class);
				RegistPhoneActivity.this.startActivityForResult(intent, 1);
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
				String pwdInput = passwordInput.getText().toString().trim();
				String phoneNumber = phoneNumberInput.getText().toString()
						.trim();
				// The password is checked first and saved to pendingPrefs before the phone is
				// checked, so a valid password stays stored even when the phone is rejected.
				if (MiscUtils.isValidUsername(pwdInput)) {
					Contants.pendingPrefs.put("pwd", pwdInput);
					if (phoneNumber == null && "".equals(phoneNumber)) {
						showToast("输入正确的手机号！");
					} else {
						// The phone must be at least 6 characters after trimming and pass
						// CommonUtils.isDigits. For example, "13800" is rejected with a toast and
						// "138001" is accepted.
						if (phoneNumber.length() >= 6
								&& CommonUtils.isDigits(phoneNumber)) {
							if (registType.equals("strict")) {
								requestPhoneCode();
							} else if (registType.equals("easy")) {
								String phone = phoneNumberInput.getText()
										.toString().trim();
								Contants.pendingPrefs.put("phone", phone);
								Contants.pendingPrefs.put("countryCode",
										countryCode);
								// The easy path skips the code request and puts a fixed value
								// under "code", which submitRegistration sends as the code
								// parameter.
								Contants.pendingPrefs.put("code", "48625");
								// The attribution string is parsed as JSON only when it is not
								// empty and not "false". A parse error or a missing network_id
								// leaves channel unchanged.
								String kochavaStr = Feature.getAttributionData();
								if (!kochavaStr.equals("")
										&& kochavaStr != null
										&& !kochavaStr.equals("false")) {
									JSONObject obj;
									try {
										obj = new JSONObject(kochavaStr);
										String network = obj
												.getString("network_id");
										// Two known network_id values map to channel labels, and
										// any other id clears channel to "".
										if (network.equals("1422")) {
											channel = "cheetahmobile";
										} else if (network.equals("1206")) {
											channel = "twittermobile";
										} else {
											channel = "";
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// An empty or null channel falls back to Contants.searchKeyword.
								// For example, network_id "999" gives "", so searchKeyword is sent
								// as fid.
								if ("".equals(channel) || channel == null) {
									channel = Contants.searchKeyword;
								}
								submitRegistration();
							}
						} else {
							showToast("输入正确的手机号！");
						}
					}

				} else {
					showToast(R.string.errorgistuserpwd);// 密码格式错误！
				}
			}
		});
		setupBackButton();
	}

	/**
	 * 获取手机验证码
	 */
	public void requestPhoneCode() {
		// Posts device "1", countryCode and the trimmed phone to reg/code/phone while a progress
		// dialog shows. Each outcome below dismisses that dialog.
		String phone = phoneNumberInput.getText().toString().trim();
		RequestParams params = new RequestParams();
		params.put("device", "1");
		params.put("countryCode", countryCode);
		params.put("phone", phone);
		showProgress(R.string.regist);
		String url = Contants.baseUrl + "reg/code/phone";
		HttpClient m_HttpClient = new HttpClient();
		m_HttpClient.post(url, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					int result;

					result = response.getInt("status");
					// Status 1 moves on to RegistFinish, status 2 shows the phone error toast, and
					// any other status only closes the progress dialog.
					switch (result) {
					case 1:
						String phoneNumner = phoneNumberInput.getText()
								.toString().trim();

						// Only the country code and phone go in the intent. The password is
						// already in Contants.pendingPrefs.
						Intent intent = new Intent(RegistPhoneActivity.this,
								RegistFinish.class);
						intent.putExtra("countryCode", countryCode);
						intent.putExtra("phone", phoneNumner);
						startActivity(intent);
						dismissProgress();
						break;
					case 2:
						showToast(R.string.phone_error);
						dismissProgress();
						break;
					default:
						dismissProgress();
						break;

					}

				} catch (JSONException e) {
					e.printStackTrace();
					dismissProgress();
				}
			}

			// A transport failure closes the progress dialog and shows no message.
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);

				dismissProgress();
			}
		});

	}

	/**
	 * Builds a form body from Contants.pendingPrefs and posts it to reg/finish. It reads
	 * countryCode, phone, code, birth, gender, email, auth, pwd, alias and oid (or oid2), so
	 * earlier steps must have filled those keys.
	 */
	public void submitRegistration() {

		// An empty or missing installed version is replaced by "1.0" before it goes into the body.
		if (Contants.installedVersion == null
				|| "".equals(Contants.installedVersion)) {
			Contants.installedVersion = "1.0";
		}
		String url = Contants.baseUrl + "reg/finish?";
		showProgress(R.string.regist);
		String phone = "";
		String code = "";
		String encodedCode = "";
		String encodedBirth = "";
		String encodedGender = "";
		String encodedpwd = "";
		String auth = "";// 账户类型
		String encodedEmail = "";
		String encodedCountryCode = "";
		String encodedoid = "";
		String encodedphone = "";
		String encodedAlias = "";
		// Each value is URL-encoded as UTF-8 so that '&', '=' and spaces cannot split the body.
		// For example, "a b&c" becomes "a+b%26c". The alias goes through String.valueOf, so a
		// missing alias is sent as the text null.
		try {
			encodedCountryCode = URLEncoder.encode(
					Contants.pendingPrefs.get("countryCode"), "UTF-8");
			phone = Contants.pendingPrefs.get("phone");
			encodedphone = URLEncoder.encode(phone, "UTF-8");
			code = Contants.pendingPrefs.get("code");
			encodedCode = URLEncoder.encode(code, "UTF-8");
			encodedBirth = URLEncoder.encode(
					Contants.pendingPrefs.get("birth"), "UTF-8");
			encodedGender = URLEncoder.encode(
					Contants.pendingPrefs.get("gender"), "UTF-8");
			encodedEmail = URLEncoder.encode(
					Contants.pendingPrefs.get("email"), "UTF-8");
			auth = URLEncoder.encode(Contants.pendingPrefs.get("auth"),
					"UTF-8");
			encodedpwd = URLEncoder.encode(Contants.pendingPrefs.get("pwd"),
					"UTF-8");
			encodedAlias = URLEncoder.encode(
					String.valueOf(Contants.pendingPrefs.get("alias")), "UTF-8");
			// When auth is "wx", the value stored under oid2 is sent as oid. For any other auth,
			// oid itself is sent.
			if (auth.equals("wx")) {
				encodedoid = URLEncoder.encode(
						Contants.pendingPrefs.get("oid2"), "UTF-8");

				URLEncoder.encode(Contants.pendingPrefs.get("oid"), "UTF-8");
			} else {
				encodedoid = URLEncoder.encode(
						Contants.pendingPrefs.get("oid"), "UTF-8");
			}

		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		}

		// version, auth and fid are appended without further encoding, and a null channel is
		// appended as the text null.
		final String postData;
		if (auth.equals("wx")) {
			postData = "device="
					+ "1"
					+ "&version="
					+ Contants.installedVersion
					+ "&countryCode="
					+ encodedCountryCode
					+ "&phone="
					+ encodedphone
					+ "&code="
					+ encodedCode
					+ "&birth="
					+ encodedBirth
					+ "&gender="
					+ encodedGender
					+ "&email="
					+ encodedEmail
					+ "&alias="
					+ encodedAlias
					+ "&auth="
					+ auth
					+ "&pwd="
					+ encodedpwd
					+ "&oid="
					+ encodedoid + "&fid=" + channel;

		} else {
			postData = "device="
					+ "1"
					+ "&version="
					+ Contants.installedVersion
					+ "&countryCode="
					+ encodedCountryCode
					+ "&phone="
					+ encodedphone
					+ "&code="
					+ encodedCode
					+ "&birth="
					+ encodedBirth
					+ "&gender="
					+ encodedGender
					+ "&email="
					+ encodedEmail
					+ "&alias="
					+ encodedAlias
					+ "&auth="
					+ auth
					+ "&pwd="
					+ encodedpwd
					+ "&oid="
					+ encodedoid + "&fid=" + channel;
		}

		// The network call runs off the main thread. Any exception, such as a null or non-JSON
		// reply, posts status 500 to messageHandler5 so the error toast appears on the main
		// thread.
		new Thread() {
			@Override
			public void run() {
				String resultStr = HttpUtil.post(url, postData);
				JSONObject json;
				try {
					json = new JSONObject(resultStr);
					handleRegistResult(json);
				} catch (Exception e) {
					messageHandler5.sendEmptyMessage(500);
				}
			}
		}.start();
	}

	/**
	 * Runs on the worker thread. Statuses 2 to 8 and 500 are forwarded as messages whose what
	 * equals the status, so the toasts are shown by messageHandler5.
	 */
	private void handleRegistResult(JSONObject json) {
		int status = 0;
		try {
			status = json.getInt("status");

			String token = "";
			switch (status) {
			case 1:

				// On success the token and user fields are copied into static Contants fields. The
				// icon name passes through ImageUtil.getPagedFileName with 80 before it is stored.
				token = json.getString("token");
				Contants.savedUserId = token;
				JSONObject userObject = json.getJSONObject("user");
				Contants.savedNickname = userObject.getString("name");
				Contants.genderMaleValue = userObject.getString("id");
				String icon = userObject.getString("icon");
				icon = ImageUtil.getPagedFileName(icon, 80);
				Contants.ownAvatarUrl = icon;

				Contants.networkType = userObject.getInt("membership");
				if (userObject.has("simpleId")) {
					Contants.userSimpleId = userObject.getString("simpleId");
				}
				Contants.ownGender = userObject.getInt("gender");
				Contants.currentPageIndex = userObject.getInt("role");
				Contants.forceIconUpload = json.getInt("icon_force");
				Contants.scaleRatio = 0.0f;
				// Saves the user id, name, the pending email as the account, and the password for
				// later use.
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", Contants.genderMaleValue);
				map.put("userName", Contants.savedNickname);
				map.put("userAccount", Contants.pendingPrefs.get("email"));
				map.put("password", Contants.pendingPrefs.get("pwd"));
				Contants.writeStrings(map);
				// New accounts start with ring and vibrate on and stealth off.
				Contants.writeString("RING", "true");
				Contants.writeString("VIBRATE", "true");
				Contants.writeString("STEALTH", "false");

				Map<String, Object> registParams = new HashMap<String, Object>();
				registParams.put("userName", Contants.savedNickname);
				// Success is reported to the analytics libraries before the success message is
				// sent.
				AppsFlyerLib.trackEvent(this, "af_complete_registration",
						registParams);
				MobclickAgent.onEvent(RegistPhoneActivity.this, "regist_successful");

				AppEventsLogger logger = AppEventsLogger
						.newLogger(RegistPhoneActivity.this);
				logger.logEvent("FacebookRegist");

				Message msg = new Message();
				msg.what = 200;
				messageHandler.sendMessage(msg);
				dismissProgress();

				break;
			case 2:

				Message msg6 = new Message();
				msg6.what = 2;
				messageHandler5.sendMessage(msg6);
				break;
			case 3:

				Message msg7 = new Message();
				msg7.what = 3;
				messageHandler5.sendMessage(msg7);
				break;
			case 4:

				Message msg8 = new Message();
				msg8.what = 4;
				messageHandler5.sendMessage(msg8);
				break;
			case 5:

				Message msg9 = new Message();
				msg9.what = 5;
				messageHandler5.sendMessage(msg9);
				break;
			case 6:

				Message msg10 = new Message();
				msg10.what = 6;
				messageHandler5.sendMessage(msg10);
				break;
			case 7:

				Message msg11 = new Message();
				msg11.what = 7;
				messageHandler5.sendMessage(msg11);
				break;
			case 8:

				Message msg12 = new Message();
				msg12.what = 8;
				messageHandler5.sendMessage(msg12);
				break;
			case 500:

				Message msg13 = new Message();
				msg13.what = 500;
				messageHandler5.sendMessage(msg13);
				break;

			// An unlisted status, such as 0 or 9, only closes the progress dialog with no toast.
			default:
				dismissProgress();
				break;
			}
		} catch (JSONException e) {
			// A missing or mistyped field lands here. Under status 1, any Contants fields assigned
			// before the failing read stay assigned.
			e.printStackTrace();
			System.out.println("解析失败");
			dismissProgress();
		}

	}

	/**
	 * Completes the flow after registration. It logs a completion event tagged with userSimpleId,
	 * which is set only when the server returned simpleId. It then opens SplashActivity and
	 * finishes each registration screen still referenced from Contants.
	 */
	@Override
	public void onPostSuccess() {
		super.onPostSuccess();

		JSONObject tagValues = new JSONObject();
		try {
			tagValues.put("user_id", Contants.userSimpleId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Feature kt = new Feature(this,
				"YOUR_KOCHAVA_APP_ID");
		kt.event("Registration Complete", tagValues.toString());
		Feature.setErrorDebug(true);
		dismissProgress();
		RegistPhoneActivity.this.navigate(RegistPhoneActivity.this,
				SplashActivity.class);
		// Each reference is checked because it is set only when that screen was created.
		if (Contants.mainActivity != null) {
			Contants.mainActivity.finish();
		}
		if (Contants.loginActivity != null) {
			Contants.loginActivity.finish();
		}
		if (Contants.photoActivity != null) {
			Contants.photoActivity.finish();
		}
		if (Contants.phoneStepActivity != null) {
			Contants.phoneStepActivity.finish();
		}
		if (Contants.detailActivity != null) {
			Contants.detailActivity.finish();
		}
		// Finishes this instance directly, even if phoneStepActivity points to another one.
		RegistPhoneActivity.this.finish();
	}

	/**
	 * The back control runs onBackPressed, and the shared header title is set to the phone-entry
	 * text.
	 */
	private void setupBackButton() {
		findViewById(R.id.bt_back_regist).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		TextView titleTextView = (TextView) findViewById(R.id.iv_back_title);
		titleTextView.setText(getResources().getString(R.string.phone_write));
	}

	/**
	 * Created in a field initializer on the main thread, so its messages are handled on the main
	 * looper. Statuses 3 and 8 both show errorregist6.
	 */
	private Handler messageHandler5 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {

			case 2:
				showToast(R.string.errorregist55);
				dismissProgress();
				break;
			case 3:
				showToast(R.string.errorregist6);
				dismissProgress();
				break;
			case 4:
				showToast(R.string.errorregist7);
				dismissProgress();
				break;
			case 5:
				showToast(R.string.errorregist8);
				dismissProgress();
				break;
			case 6:
				showToast(R.string.errorregist9);
				dismissProgress();
				break;
			case 7:
				showToast(R.string.errorregist10);
				dismissProgress();
				break;
			case 8:
				showToast(R.string.errorregist6);
				dismissProgress();
				break;
			// The server-error text comes from the application context's resources.
			case 500:
				showToast(Contants.appContext.getResources().getString(
						R.string.errorloginserver));
				dismissProgress();
				break;
			default:
				dismissProgress();
				break;
			}
		}
	};

	/**
	 * Only request code 1 from the country chooser is handled, and results without an intent are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && !"".equals(data)) {
			switch (requestCode) {
			case 1:
				int i = data.getExtras().getInt("judgment");
				// A judgment of 1 shows the country text alone, and 2 adds the code in brackets.
				// For example, "Japan" with "+81" becomes "Japan(+81)". Any other judgment leaves
				// the label and countryCode unchanged.
				if (i == 1) {
					String countryNumber = data.getExtras().getString(
							"country_number");
					String result = data.getExtras().getString("country_text");
					countryNumberView.setText(result);
					countryCode = countryNumber;
				} else if (i == 2) {
					String countryNumber = data.getExtras().getString(
							"country_number");
					String result = data.getExtras().getString("country_text")
							+ "(" + countryNumber + ")";
					countryNumberView.setText(result);
					countryCode = countryNumber;
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Paired with onPause so the analytics session covers only the time this screen is visible.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
