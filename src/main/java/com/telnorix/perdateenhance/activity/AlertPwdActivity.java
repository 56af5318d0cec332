/*
 * Lets the user set a new password, typed twice. When both trimmed fields are non-empty and equal,
 * submitPassword posts the encoded value on a background thread and turns the server status into a
 * message for resultHandler, which shows success or an error. On success the password is stored
 * with Contants.writeString, ChatService.client is disconnected, two Contants flags are set and
 * MainActivity is started. As with the layout setup, a null Contants.genderMaleValue sends the
 * user to SplashActivity instead.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.ChatService;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 修改密码
 */

public class AlertPwdActivity extends BaseActivity {
	public EditText newPasswordEdit;
	public EditText confirmPasswordEdit;
	public Activity activity = this;
	public SharedPreferences preferences;
	public String errorMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydialog);
		if (Contants.genderMaleValue != null) {
			errorMessage = getResources().getString(R.string.error_alter_pwd);
			String title = getResources().getString(R.string.alter_password);

			newPasswordEdit = (EditText) findViewById(R.id.et_alter_password_new);
			confirmPasswordEdit = (EditText) findViewById(R.id.et_alter_password_confirm);

			TextView titString = (TextView) findViewById(R.id.tv_back_title);
			titString.setText(title);

			findViewById(R.id.btn_alter_sure).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Both values are trimmed before checking, so "abc " matches "abc" and
							// input that is only whitespace counts as empty.
							String newPassword = newPasswordEdit.getText().toString().trim();
							String confirmPassword = confirmPasswordEdit.getText().toString().trim();

							if (TextUtils.isEmpty(newPassword)
									|| TextUtils.isEmpty(confirmPassword)) {
								Toast.makeText(activity,Contants.appContext.getResources().getString(R.string.alertpassword1),
										Toast.LENGTH_SHORT).show();
							} else if (!newPassword.equals(confirmPassword)) {
								Toast.makeText(activity,
										Contants.appContext.getResources().getString(R.string.alertpassword2), Toast.LENGTH_SHORT)
										.show();
							} else {
								submitPassword(newPassword);
							}
						}
					});
			findViewById(R.id.bt_back_mean).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Contants.genderMaleValue == null) {
			Intent intent = new Intent(AlertPwdActivity.this,
					SplashActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/*
	 * @param newPassword 新密码
	 */
	private void submitPassword(final String newPassword) {
		// resultHandler dismisses this progress dialog for every message it receives.
		showProgress(R.string.loading);
		new Thread() {
			String requestUrl = Contants.actionUrl + "update/pass?";
			String requestParams = "device=1&pwd=" + formValue(newPassword);

			@Override
			public void run() {
				// 请求的url+参数

				String requestResult = HttpUtil.post(requestUrl, requestParams);
				JSONObject json = null;
				try {
					json = new JSONObject(requestResult);
					int status = json.getInt("status");
					Message msg = new Message();
					// Status 1 becomes 200, statuses 2, 3 and 500 pass through unchanged, and
					// anything else becomes 3. The handler gives every code except 200 the same
					// error toast.
					switch (status) {
					case 1:
						// The new password is stored before the message is sent, so it is already
						// saved when the handler starts MainActivity.
						Contants.writeString("password", newPassword);
						msg.what = 200;
						resultHandler.sendMessage(msg);

						break;
					case 2:
						msg.what = status;
						resultHandler.sendMessage(msg);
						break;
					case 3:
						msg.what = status;
						resultHandler.sendMessage(msg);
						break;
					case 500:
						msg.what = status;
						resultHandler.sendMessage(msg);
						break;
					default:
						msg.what = 3;
						resultHandler.sendMessage(msg);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dismissProgress();
					Message msg = new Message();
					msg.what = 3;
					resultHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * UTF-8 is always supported, so the checked exception is only rethrown unchecked. A password
	 * containing "&" or "=" is escaped so it cannot split the form body.
	 */
	private static String formValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Initialised as a field on the main thread, so the toasts and activity start run on the UI
	 * thread even though messages come from the worker thread.
	 */
	public Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			dismissProgress();
			switch (msg.what) {
			case 200:

				Toast.makeText(activity, Contants.appContext.getResources().getString(R.string.alertpassword), Toast.LENGTH_SHORT)
						.show();

				// The chat client is disconnected and the two Contants flags are set before
				// MainActivity starts. This activity itself is not finished here.
				ChatService.client.disconnect();
				Contants.isLoadingMore = true;
				Contants.isScrolling = true;
				Intent intent2 = new Intent(AlertPwdActivity.this,
						MainActivity.class);
				AlertPwdActivity.this.startActivity(intent2);
				break;
			default:
				Toast.makeText(activity, Contants.appContext.getResources().getString(R.string.alertpassworderror), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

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
