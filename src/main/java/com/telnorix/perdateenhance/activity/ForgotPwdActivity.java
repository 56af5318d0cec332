/*
 * Asks for an email address and posts it with device=1 to the "forgot/mail" endpoint, showing a
 * progress indicator while the request runs. The JSON status from the response is copied into a
 * Message's what and handed to the handler. The handler shows a toast for statuses 1, 2 and 500
 * and ignores any other value.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.content.Context;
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
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

// 忘记密码的点击类
public class ForgotPwdActivity extends BaseActivity  {

	public Context context;
	public Activity activity = this;
	private EditText emailEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_pwd);

		this.context = this;

		((TextView) findViewById(R.id.tv_back_title)).setText(R.string.tvforgetPwd);

		emailEdit = (EditText) findViewById(R.id.et_forgotpwd_email);

		(findViewById(R.id.btn_forgotpwd_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is trimmed first, so an address made only of spaces counts as empty
				// and never reaches the network.
				String email = emailEdit.getText().toString().trim();
				if (TextUtils.isEmpty(email)) {
					Toast.makeText(ForgotPwdActivity.this, context.getResources().getString(R.string.forgotemail), Toast.LENGTH_SHORT).show();
				} else {
					sendResetMail(email);
				}
			}
		});

		(findViewById(R.id.bt_back_mean)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

	}

	void sendResetMail(String email) {
		showProgress(R.string.loading);
		RequestParams params = new RequestParams();
		params.put("device", "1");
		params.put("mail", email);
		String url = Contants.baseUrl + "forgot/mail";
		HttpClient client = new HttpClient();
		client.post(url, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// The server status becomes message.what directly, so the handler's case labels
				// must match the server's status codes. If the status cannot be parsed, progress
				// is dismissed with no toast.
				Message message = new Message();
				try {
					int status = response.getInt("status");
					message.what = status;
					dismissProgress();
					handler.sendMessage(message);
				} catch (JSONException e) {
					dismissProgress();
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Each case is a server status: 1 means the reset mail was sent, 2 and 500 are errors, and any
	 * other value shows nothing.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				showToast(R.string.forgotpwdsuccess);
				break;
			case 500:
				showToast(R.string.adderror500);
				break;

			case 2:
				showToast(R.string.error2);
				break;
			}
		};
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
