/*
 * Runs the first step of plain email registration. It clears any third-party account keys in the
 * shared Contants.pendingPrefs map, then shows an email field whose text toggles the next button,
 * plus two clickable policy links. Tapping next validates the email, stores it in pendingPrefs and
 * posts it to reg/check/email on a background thread; status 1 moves on to RegistSecondActivity
 * with the returned style. register() posts the whole pendingPrefs map to open/register, and
 * handleRegisterResult saves the account on success. onActivityResult sends picked or captured
 * images through a square system crop into the avatar image.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.telnorix.perdateenhance.util.MiscUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户注册
 */
public class RegistActivity extends BaseActivity {
	public Bitmap avatarBitmap;
	public ImageView avatarView;
	public EditText emailInput;
	public Button nextButton;
	/**
	 * Fixed avatar path made of the image directory plus head.jpg; initData builds cropFile from
	 * it, and request code 2 crops that file.
	 */
	public String headPath = ImageUtil.getImageDir().concat("head.jpg");
	File tempFile;
	File cropFile;
	/**
	 * Kept so anonymous listeners and callbacks can pass this activity to the navigation helpers.
	 */
	public Activity activity = this;
	public boolean isRegistering = false;
	/**
	 * When true, back rebuilds the layout through initLayout instead of leaving the activity.
	 */
	public boolean inSecondStep = false;

	@Override
	protected void onCreate(Bundle s) {
		super.onCreate(s);
		// initData inflates the layout, so without an app context no views are set up here;
		// onStart then redirects to the splash screen.
		if (Contants.appContext != null)
			initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A null app context means shared app state is not loaded, so the user goes back through
		// SplashActivity and this screen closes.
		if (Contants.appContext == null) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}

	/**
	 * 初始化注册数据并加载界面
	 */
	private void initData() {
		Contants.unreadChatCount = 0;
		Contants.registActivity = this;

		cropFile = new File(headPath);
		// 普通注册，清空第三方帐号信息
		Contants.pendingPrefs.put("oid", "");
		Contants.pendingPrefs.put("auth", "");
		initLayout();
	}

	private void initLayout() {
		// Inflating again replaces every view, so each listener below is reattached on every call,
		// including when onBackPressed leaves the second step.
		setContentView(R.layout.activity_regist_next);

		initHeader();
		emailInput = (EditText) findViewById(R.id.et_regist_email);
		emailInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only enables the next button for a non-empty field; the email format is checked
				// on click. For example, deleting the last character makes the button unclickable
				// and restores the default background.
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
		// Span bounds are start-inclusive and end-exclusive: if the sentence is "Agree to Terms
		// and Privacy" and link1 is "Terms", index1 is 9 and index2 is 14, so only those five
		// characters react to taps.
		int index1 = chinese.indexOf(link1);
		int index2 = link1.length() + index1;
		int index3 = chinese.indexOf(link2);
		int index4 = link2.length() + index3;
		SpannableString spannableString = new SpannableString(chinese);
		spannableString.setSpan(new ClickableSpan() {
			
			@Override
			public void onClick(View arg0) {
				RegistActivity.this.startActivity(new Intent(RegistActivity.this,SytkActivity.class));
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				// Keeps the default link drawing and overrides only the text colour.
				super.updateDrawState(ds);
				ds.setColor(0xFF0A88D8);
			}
		}, index1, index2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannableString.setSpan(new ClickableSpan() {
			
			@Override
			public void onClick(View arg0) {
				RegistActivity.this.startActivity(new Intent(RegistActivity.this,YszcActivity.class));
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(0xFF0A88D8);
			}
		}, index3, index4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		linkView.setText(spannableString);
				// LinkMovementMethod routes taps on the text to the ClickableSpan onClick
				// handlers; without it the spans are drawn but do not respond.
				linkView.setMovementMethod(LinkMovementMethod.getInstance());
		nextButton = (Button) findViewById(R.id.btnrigst_next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				String email = emailInput.getText().toString().trim();
				// Invalid input shows the email error toast and leaves pendingPrefs untouched;
				// valid input is stored before the server check so later steps can read it.
				if (MiscUtils.isValidEmail(email)) {
					Contants.pendingPrefs.put("email", email);
					checkEmail();
				} else
					BaseActivity.showToast(R.string.errorgistuseremail);
			}
		});
	}

	private void initHeader() {
		View back = findViewById(R.id.bt_back_regist);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				RegistActivity.this.onBackPressed();
			}
		});
		TextView titleView = (TextView) findViewById(R.id.iv_back_title);
		titleView.setText(getResources().getString(R.string.registwel));
	}

	/**
	 * 验证邮箱
	 */
	public void checkEmail() {
		// Re-reads the field; the click handler has just stored the same trimmed value in
		// pendingPrefs.
		String email = emailInput.getText().toString().trim();

		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("device", "1");

		showProgress(R.string.regist);

		String url = Contants.baseUrl + "reg/check/email?";
		String param = "device=1&email=" + Uri.encode(email);

		// The blocking HttpUtil.post runs off the UI thread, and each outcome, including a JSON
		// parse failure, ends by dismissing the progress dialog shown above.
		Thread thread = new Thread() {
			public void run() {
				super.run();
				
				String json =HttpUtil.post(url, param);
				try {
					JSONObject jo = new JSONObject(json);
					switch (jo.getInt("status")) {
					case 1:
						RegistActivity.this.dismissProgress();

						String style = jo.getString("style");
						navigateWithString(activity, RegistSecondActivity.class,
								style);
						break;
					case 2:
						// The error text goes to messageHandler as a message with what 1000
						// instead of being shown directly from this worker thread.
						messageHandler.obtainMessage(1000, getString(R.string.errorregist4)).sendToTarget();
						RegistActivity.this.dismissProgress();
						break;
					default:
						RegistActivity.this.dismissProgress();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					RegistActivity.this.dismissProgress();
				}
			}
			
		};
		thread.start();
	}

	/**
	 * 申请注册
	 */
	public void register() {
		// The form body is the entire shared pendingPrefs map, so every value earlier steps put
		// there is sent.
		RequestParams params = new RequestParams(Contants.pendingPrefs);
		String email = emailInput.getText().toString().trim();

		String url = Contants.baseUrl + "open/register";

		showProgress(R.string.regist);

		HttpClient client = new HttpClient();
		client.post(url, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// The JSON status decides the outcome in handleRegisterResult; a transport failure
				// only closes the progress dialog.
				handleRegisterResult(response);
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				e.printStackTrace();
				RegistActivity.this.dismissProgress();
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
		// crop result itself, because cropImage always asks for code 3.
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
	 * 截取相册图片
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

	/**
	 * 处理注册请求结果
	 */
	private void handleRegisterResult(JSONObject jo) {
		try {
			// Status 1 saves the new account; 2 to 4 show a specific error toast; 5 stores only
			// name, id and icon and opens MainActivity; 500 and any other value just close the
			// progress dialog.
			switch (jo.getInt("status")) {
			case 1:
				Contants.savedNickname = jo.getString("name");
				Contants.genderMaleValue = jo.getString("id");
				Contants.ownAvatarUrl = jo.getString("icon");
				Contants.networkType = jo.getInt("membership");
				Contants.ownGender = jo.getInt("gender");
				Contants.forceIconUpload = jo.getInt("icon_tag");
				Contants.scaleRatio = 0;
				Map<String,String> keyValue = new HashMap<String,String>();
				keyValue.put("userId",Contants.genderMaleValue);
				keyValue.put("userName",Contants.savedNickname);
				// The password comes from pendingPrefs, not from the response, and is persisted
				// together with the returned id and name.
				keyValue.put("password",(String)Contants.pendingPrefs.get("password"));
				Contants.writeStrings(keyValue);
				// 设置默认属性值
				Contants.writeString("RING", "true");
				Contants.writeString("VIBRATE", "true");
				Contants.writeString("STEALTH", "false");

				Message msg = new Message();
				msg.what = 200;
				// Posted only after all account values above are stored, so messageHandler sees
				// the saved state when it handles what 200.
				messageHandler.sendMessage(msg);
				this.dismissProgress();

				break;
			case 2:
				BaseActivity.showToast(R.string.errorregist3);
				this.dismissProgress();
				break;
			case 3:
				BaseActivity.showToast(R.string.errorgistuserpwd);
				this.dismissProgress();
				break;
			case 4:
				BaseActivity.showToast(R.string.errorregist4);
				this.dismissProgress();
				break;
			case 5:
				Contants.savedNickname = jo.getString("name");
				Contants.genderMaleValue = jo.getString("id");
				Contants.ownAvatarUrl = jo.getString("icon");
				navigateWithNote(this, MainActivity.class, 1);
				this.dismissProgress();
				break;
			case 500:

				this.dismissProgress();
				break;
			default:
				this.dismissProgress();
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			this.dismissProgress();
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		// Pairs with MobclickAgent.onPause below so the analytics library can time each visit to
		// this screen.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
