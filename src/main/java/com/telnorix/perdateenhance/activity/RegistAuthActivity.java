/*
 * Runs registration for a user arriving from a third-party login. initData copies the account ids
 * and auth type from the launching intent into Contants.pendingPrefs and keeps the supplied
 * nickname and gender. The screen collects an email, which is checked when the field loses focus
 * and again on next, and a birthday chosen in a date picker. Next requires a valid email, a gender
 * and a birthday, stores them in pendingPrefs and asks reg/check/email through the callback-based
 * HttpClient; status 1 continues to RegistPhoneActivity with the returned style. Crop handling and
 * the finishing navigation match the plain registration screen.
 */
package com.telnorix.perdateenhance.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.MiscUtils;
import com.telnorix.perdateenhance.widget.DatePickerFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方帐号注册
 */
public class RegistAuthActivity extends BaseActivity implements
		View.OnFocusChangeListener {
	/**
	 * Fixed avatar path made of the image directory plus head.jpg; initData builds cropFile from
	 * it, and request code 2 crops that file.
	 */
	public String headPath = ImageUtil.getImageDir().concat("head.jpg");
	public Activity activity = this;
	public boolean isRegistering = false;
	/**
	 * When true, back re-inflates the screen through initLayout instead of leaving.
	 */
	public boolean inSecondStep = false;
	public EditText emailInput;
	File tempFile;
	File cropFile;
	public Bitmap avatarBitmap;
	public ImageView avatarView;
	public RadioButton maleButton, femaleButton;
	public Button nextButton;
	/**
	 * alias and gender come from the intent's username and sex extras, birthday from onDateSet,
	 * and authType and the ids from the auth and uid extras.
	 */
	public String alias, birthday, authType, wxUid, uid, gender;
	public TextView birthdayView;

	@Override
	protected void onCreate(Bundle s) {
		super.onCreate(s);
		// initData reads intent extras and inflates the layout, so it runs only when the app
		// context exists; otherwise onStart redirects to the splash screen.
		if (Contants.appContext != null)
			initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Contants.appContext == null) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}

	/**
	 * 读取第三方帐号信息并加载界面
	 */
	private void initData() {
		Contants.unreadChatCount = 0;
		Contants.loginActivity = this;

		cropFile = new File(headPath);
		// The auth extra must be present, since equals is called on it directly.
		authType = getIntent().getStringExtra("auth");
		// "wx" logins bring two ids: uid2 is stored as oid2 and uid as oid. Every other auth type
		// sends only uid, as oid.
		if (authType.equals("wx")) {
			uid = getIntent().getStringExtra("uid2");
			wxUid = getIntent().getStringExtra("uid");
			Contants.pendingPrefs.put("oid2", uid);
			Contants.pendingPrefs.put("oid", wxUid);
		} else {
			uid = getIntent().getStringExtra("uid");
			Contants.pendingPrefs.put("oid", uid);
		}
		Contants.pendingPrefs.put("auth", authType);
		alias = getIntent().getStringExtra("username");
		gender = getIntent().getStringExtra("sex");
		initLayout();
	}

	private void initLayout() {
		// Re-inflating replaces all views, so every listener below is attached again on each call,
		// including the return from the second step.
		setContentView(R.layout.activity_regist_auth);
		initHeader();
		emailInput = (EditText) findViewById(R.id.et_regist_email);
		birthdayView = (TextView) findViewById(R.id.et_regist_brithday);
		birthdayView.setOnClickListener(new View.OnClickListener(){
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Opens the date picker dialog titled with the registdate string and gives it this
				// activity.
				DatePickerFragment.newInstance(Contants.appContext.getResources().getString(R.string.registdate),RegistAuthActivity.this)
						.show(getSupportFragmentManager(), "dialog");
			}
		});
		// Only the email field uses this listener, so onFocusChange sees no other view id.
		emailInput.setOnFocusChangeListener(this);
		emailInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only enables the next button for a non-empty field; the email format, gender and
				// birthday are checked on click.
				if (emailInput.getText().length() >= 1) {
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
		TextView linkView = (TextView)findViewById(R.id.tv_link);
		String chinese = getResources().getString(R.string.registerzhengce);
		String link1 = getResources().getString(R.string.register_shiyong);
		String link2 = getResources().getString(R.string.register_yinsi);
		// indexOf finds the first match, so if a link phrase appears twice, only its first
		// occurrence is clickable.
		int index1 = chinese.indexOf(link1);
		int index2 = link1.length() + index1;
		int index3 = chinese.indexOf(link2);
		int index4 = link2.length() + index3;
		SpannableString spannableString = new SpannableString(chinese);
		spannableString.setSpan(new ClickableSpan() {
			
			@Override
			public void onClick(View arg0) {
				RegistAuthActivity.this.startActivity(new Intent(RegistAuthActivity.this,SytkActivity.class));
			}
		}, index1, index2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannableString.setSpan(new ClickableSpan() {
			
			@Override
			public void onClick(View arg0) {
				RegistAuthActivity.this.startActivity(new Intent(RegistAuthActivity.this,YszcActivity.class));
			}
		}, index3, index4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		linkView.setText(spannableString);
		
		// Without LinkMovementMethod the spans are drawn but taps never reach their onClick
		// handlers.
		linkView.setMovementMethod(LinkMovementMethod.getInstance());
		nextButton = (Button) findViewById(R.id.btnrigst_next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				String nickname = alias;
				String email = emailInput.getText().toString().trim();
				// The nickname is stored before validation, so it reaches pendingPrefs even when a
				// check below fails.
				Contants.pendingPrefs.put("alias", nickname);
				if (MiscUtils.isValidEmail(email)) {
					Contants.pendingPrefs.put("email", email);
					// Checks run in the order email, gender, birthday. Only the first failing
					// check shows a toast, and checkEmail runs only when all three pass.
					if (gender != null && gender.length() > 0) {
						Contants.pendingPrefs.put("gender", gender);
						if (birthday != null && birthday.length() > 0) {
							Contants.pendingPrefs.put("birth", birthday);
							checkEmail();
						}
						else
							BaseActivity.showToast(R.string.errorgistuserbirth);
					} else
						BaseActivity.showToast(R.string.errorgistusergender);
				} else
					BaseActivity.showToast(R.string.errorgistuseremail);
			}
		});
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Validates when the field loses focus, so the error can appear before next is pressed; a
		// valid field shows nothing.
		if (hasFocus == false) {
			switch (v.getId()) {
			case R.id.et_regist_email:
				String email = emailInput.getText().toString().trim();
				if (MiscUtils.isValidEmail(email) == false)
					showToast(R.string.errorgistuseremail);
				break;
			default:
				break;
			}
		}
	}

	private void initHeader() {
		View back = findViewById(R.id.bt_back_regist);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				RegistAuthActivity.this.onBackPressed();
			}
		});
		TextView titleView = (TextView) findViewById(R.id.iv_back_title);
		titleView.setText(getResources().getString(R.string.registwel));
	}

	@Override
	public void onDateSet(DatePicker view) {
		// getMonth is zero-based, so one is added. Picking 5 March 2000 shows "3-5-2000", while
		// birthday stores "2000-3-5", with no zero padding.
		String newDate = (view.getMonth() + 1) + "-" + view.getDayOfMonth()
				+ "-" + view.getYear();
		 birthdayView.setText(newDate);

		this.birthday = view.getYear() + "-" + (view.getMonth() + 1) + "-"
				+ view.getDayOfMonth();
	}

	
	/**
	 * 验证邮箱
	 */
	public void checkEmail() {
		String email = emailInput.getText().toString().trim();

		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("device", "1");

		showProgress(R.string.regist);

		String url = Contants.baseUrl + "reg/check/email";

		// The HttpClient callbacks deliver the result, so status 2 shows its toast directly
		// instead of going through messageHandler.
		new HttpClient().post(url, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject jo) {
				super.onSuccess(jo);
				try {
					switch (jo.getInt("status")) {
					case 1:
						RegistAuthActivity.this.dismissProgress();

						String style = jo.getString("style");
						// Moves on to RegistPhoneActivity with the server's style value.
						navigateWithString(activity,
								RegistPhoneActivity.class, style);
						break;
					case 2:
						BaseActivity.showToast(R.string.errorregist4);
						RegistAuthActivity.this.dismissProgress();
						break;
					default:
						RegistAuthActivity.this.dismissProgress();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					RegistAuthActivity.this.dismissProgress();
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				RegistAuthActivity.this.dismissProgress();
			}

		});
	}

	@Override
	public void onBackPressed() {
		if (inSecondStep) {
			inSecondStep = false;
			initLayout();
		} else
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 crops a returned content Uri, 2 crops the fixed cropFile, and 3 is the
		// result of cropImage, which always asks for code 3.
		switch (requestCode) {
		case 1:
			cropImage(data.getData());
			break;
		case 2:
			cropImage(Uri.fromFile(cropFile));
			break;
		case 3:
			if (data != null)
				handleCropResult(data);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 截取相冊圖片
	 * 
	 * @param sourceUri
	 *            原Uri
	 */
	public void cropImage(Uri sourceUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(sourceUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		// return-data asks the crop activity to put the 300x300 bitmap into the result extras
		// under "data", which handleCropResult reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * 数据加载完成后进入主界面
	 */
	@Override
	public void onDataLoaded() {
		super.onDataLoaded();
		dismissProgress();
		// Opens MainActivity with note 1, then closes this screen and any MainActivity instance
		// recorded in Contants.
		navigateWithNote(activity, MainActivity.class, 1);
		activity.finish();
		if (Contants.mainActivity != null) {
			Contants.mainActivity.finish();
		}
	}

	/**
	 * 处理裁剪结果，显示裁剪后的头像
	 */
	private void handleCropResult(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// A result without extras leaves the current avatar unchanged.
			Bitmap photo = extras.getParcelable("data");
			avatarBitmap = photo;
			avatarView.setImageBitmap(avatarBitmap);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with MobclickAgent.onPause below so the analytics library can time each visit to
		// this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
