/*
 * Final step of phone registration: it shows the number, checks the typed verification code,
 * submits all collected sign-up data and finishes the flow. A click on the finish button stores
 * the code in the shared Contants.registInfo map and picks a channel value. submitRegistration
 * then builds a form body from that map and posts it on a worker thread, and handleFinishResponse
 * reads the reply. On success, user fields go into Contants statics and preferences and 200 is
 * posted to messageHandler. Other outcomes go to messageHandler4, which re-enables the button and
 * hides the progress dialog.
 */
package com.telnorix.perdateenhance.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.http.HttpClient;
import com.telnorix.perdateenhance.http.JsonResponseHandler;
import com.telnorix.perdateenhance.http.RequestParams;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.util.ImageUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistFinish extends BaseActivity{
	private EditText codeInput;
	private Button finishButton,sendAgainButton;
	private TextView phoneText;
	/**
	 * A single timer instance; the resend button calls start() on it again, which restarts the
	 * full countdown.
	 */
	private SendAgainTimer countDownTimer;
	/**
	 * Recomputed on each finish click and sent as the fid parameter.
	 */
	private String channel;

	/**
	 * Created on the main thread, so the worker thread in submitRegistration uses it to touch
	 * views. Every case re-enables finishButton, because the click handler disables it before
	 * submitting. Cases 2–7 mirror server status values, 500 means a request or parse failure, and
	 * any other value (0) just clears the progress without a toast.
	 */
	private Handler messageHandler4 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {


			case 2:
				finishButton.setClickable(true);
				showToast(R.string.errorregist55);
				dismissProgress();
				break;

			case 3:
				finishButton.setClickable(true);
				showToast(R.string.errorregist6);
				dismissProgress();
				break;

			case 4:
				finishButton.setClickable(true);
				showToast(R.string.errorregist7);
				dismissProgress();
				break;

			case 5:
				finishButton.setClickable(true);
				showToast(R.string.errorregist8);
				dismissProgress();
				break;

			case 6:
				finishButton.setClickable(true);
				showToast(R.string.errorregist9);
				dismissProgress();
				break;

			case 7:
				finishButton.setClickable(true);
				showToast(R.string.errorregist10);
				dismissProgress();
				break;

			case 500:
				finishButton.setClickable(true);
				showToast(Contants.appContext.getResources().getString(R.string.errorloginserver));
				dismissProgress();
				break;

			default:
				finishButton.setClickable(true);
				dismissProgress();
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		final String phone = intent.getStringExtra("phone");
		final String countryCode = intent.getStringExtra("countryCode");
		
		setContentView(R.layout.activity_regest_finish);		
		phoneText = (TextView) findViewById(R.id.tv_show_phone_number);
		phoneText.setText(countryCode + "  " + phone);		
		codeInput = (EditText) findViewById(R.id.ed_verification_code);	
		// 60000 ms total with 1000 ms ticks keeps the resend button disabled for the first minute
		// after this screen opens.
		countDownTimer = new SendAgainTimer(60000, 1000);
		countDownTimer.start();	

		finishButton = (Button) findViewById(R.id.btnrigst_finish);	
		initBackAndTitle();
		finishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				// getText().toString() never yields null, so only the empty check matters; an
				// empty code shows a toast and nothing is sent.
				String v_code = codeInput.getText().toString().trim();		

				if (v_code != null && !"".equals(v_code)){
					// Blocks a second submission until messageHandler4 re-enables the button.
					finishButton.setClickable(false);
					showProgress(R.string.regist);

					// Stored beside the values earlier steps put in registInfo (birth, gender,
					// email, auth, pwd, oid), so submitRegistration reads every field from one
					// map.
					Contants.registInfo.put("phone", phone);
					Contants.registInfo.put("countryCode", countryCode);
					Contants.registInfo.put("code",v_code);
					  // 获取tracker 
					String tracker = com.kochava.android.tracker.Feature.getAttributionData();
							// 判断获取的tracker
					if (!tracker.equals("") && tracker!=null && !tracker.equals("false")) {
						try {
							JSONObject object = new JSONObject(tracker);
							String networkId = object.getString("network_id");
							if (networkId.equals("1422")) {
								channel = "cheetahmobile";
							}
							else if (networkId.equals("1206")) {
								channel = "twittermobile";
							}
							else {
								channel = "";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if ("".equals(channel) || channel == null) {
						channel = com.telnorix.perdateenhance.Contants.defaultChannel;//默认渠道号
					}
					submitRegistration();
				} else{
					showToast("请输入验证码");
				}
				
			}
		});

		sendAgainButton = (Button) findViewById(R.id.btnsend_again);	
		sendAgainButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restarting the timer greys out the resend button for another 60 seconds while
				// the new code is requested.
				countDownTimer.start();
				sendVerificationCode(phone,countryCode);
			}
		});
	}

	private void initBackAndTitle() {
		findViewById(R.id.bt_back_regist).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		((TextView) findViewById(R.id.iv_back_title)).setText(getResources()
				.getString(R.string.verify_write));
	}
	
	/**
	 * Logs a registration event carrying simpleId and opens SplashActivity. It then finishes each
	 * earlier registration step activity that is still held, and this one, so Back cannot return
	 * into the sign-up flow.
	 */
	@Override
	public void onPostSuccess() {
		super.onPostSuccess();
		JSONObject object = new JSONObject();
		try {
			object.put("user_id", Contants.simpleId);//注册用户的ID
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new com.kochava.android.tracker.Feature(this, "YOUR_KOCHAVA_APP_GUID").event("Registration Complete", object.toString());
		dismissProgress();

		navigate(this, SplashActivity.class);
		
		if (Contants.registStepOneActivity != null)
			Contants.registStepOneActivity.finish();
		
		if (Contants.registStepTwoActivity != null)
			Contants.registStepTwoActivity.finish();
		
		if (Contants.registStepThreeActivity != null)
			Contants.registStepThreeActivity.finish();
		
		if (Contants.registStepFourActivity != null)
			Contants.registStepFourActivity.finish();
		
		if (Contants.registStepFiveActivity != null)
			Contants.registStepFiveActivity.finish();
		
		this.finish();
	}
	public void submitRegistration() {

		// An empty or missing version is sent as "1.0".
		if(Contants.appVersion==null||"".equals(Contants.appVersion))
		{
			Contants.appVersion = "1.0";
		}
		
		String egeCodeURL = "";
		String egePhoneURL = "";
		String egeV_codeURL = "";
		String egeV_birthURL = "";
		String egeV_sexURL = "";
		String egeV_mailURL = "";
		String egeV_loginModelURL = "";
		String egeV_passwordURL = "";
		String egeV_idURL = "";
		// Alias is the only optional field and is encoded only when present; every other field
		// read below must already be a String in registInfo.
		String egeV_aliasURL = (String) Contants.registInfo.get("alias");
		

		final String finishUrl = Contants.serverUrl + "reg/finish?";
		final String finishPost;

		try {
			egeCodeURL = URLEncoder.encode((String) Contants.registInfo.get("countryCode"), "UTF-8");
			egePhoneURL = URLEncoder.encode((String) Contants.registInfo.get("phone"), "UTF-8");
			egeV_codeURL = URLEncoder.encode((String) Contants.registInfo.get("code"), "UTF-8");
			egeV_birthURL = URLEncoder.encode((String) Contants.registInfo.get("birth"), "UTF-8");
			egeV_sexURL = URLEncoder.encode((String) Contants.registInfo.get("gender"), "UTF-8");
			egeV_mailURL = URLEncoder.encode((String) Contants.registInfo.get("email"), "UTF-8");
			egeV_loginModelURL = URLEncoder.encode((String) Contants.registInfo.get("auth"), "UTF-8");
			egeV_passwordURL = URLEncoder.encode((String) Contants.registInfo.get("pwd"), "UTF-8");
			// With auth "wx", the oid parameter carries the oid2 value; otherwise it carries oid.
			if(egeV_loginModelURL.equals("wx")){
				egeV_idURL = URLEncoder.encode((String) Contants.registInfo.get("oid2"), "UTF-8");
				URLEncoder.encode((String) Contants.registInfo.get("oid"), "UTF-8");
			}else{
				egeV_idURL = URLEncoder.encode((String) Contants.registInfo.get("oid"), "UTF-8");
			}
			if (egeV_aliasURL != null) {
				egeV_aliasURL = URLEncoder.encode(egeV_aliasURL, "UTF-8");
			}

		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		
		if(Contants.deviceId==null||Contants.deviceId==""){
			Contants.deviceId="";
		}
		// Builds the form body from device=1, deviceId and version (not encoded) plus the encoded
		// fields, for example countryCode "+86" becomes "%2B86". fid is the channel chosen on
		// click.
		if(egeV_loginModelURL.equals("wx")){//微信注册时候的参数
			finishPost = "device=1&deviceId=" + com.telnorix.perdateenhance.Contants.deviceId+ "&version=" + com.telnorix.perdateenhance.Contants.appVersion + "&countryCode="
					+ egeCodeURL + "&phone=" + egePhoneURL
					+ "&code=" + egeV_codeURL + "&birth=" + egeV_birthURL
					+ "&gender=" + egeV_sexURL + "&email=" + egeV_mailURL + "&alias="
					+ egeV_aliasURL + "&auth=" + egeV_loginModelURL + "&pwd=" + egeV_passwordURL + "&oid="
					+ egeV_idURL + "&fid=" + channel;
		}else{
			finishPost = "device=1&deviceId=" + com.telnorix.perdateenhance.Contants.deviceId+ "&version=" + com.telnorix.perdateenhance.Contants.appVersion + "&countryCode="
					+ egeCodeURL + "&phone=" + egePhoneURL
					+ "&code=" + egeV_codeURL + "&birth=" + egeV_birthURL
					+ "&gender=" + egeV_sexURL + "&email=" + egeV_mailURL + "&alias="
					+ egeV_aliasURL + "&auth=" + egeV_loginModelURL + "&pwd=" + egeV_passwordURL + "&oid="
					+ egeV_idURL + "&fid=" + channel;
		}
	

		// The network call runs off the main thread. Any exception from the post or from JSON
		// parsing is reported as 500, and handleFinishResponse also runs on this thread.
		new Thread() {
			@Override
			public void run() {			
				String json = HttpUtil.post(finishUrl, finishPost);
				try {
					JSONObject object2 = new JSONObject(json);
					handleFinishResponse(object2);
				} catch (Exception e) {
					messageHandler4.sendEmptyMessage(500);
				}
			}
		}.start();

	}

	/**
	 * Dispatches on the server's status field. Status 1 copies token and user profile into
	 * Contants, persists account data and fires analytics events. Other known statuses are
	 * forwarded unchanged as message codes.
	 */
	private void handleFinishResponse(JSONObject jsonobject)
	{
		try {
			switch (jsonobject.getInt("status")) {

			case 1:
				Contants.token = jsonobject.getString("token");
				JSONObject cer = jsonobject.getJSONObject("user");					
				//用户个人信息
				Contants.userName = cer.getString("name");
				//用户id
				Contants.userId = cer.getString("id");
				//图像id
				Contants.userIcon = (cer.getString("icon"));
				Contants.userIcon = ImageUtil.getPagedFileName(Contants.userIcon, 80);			
				//用户等级
				Contants.membership = cer.getInt("membership");
				// simpleId is optional. When it is absent, the previous static value stays and is
				// what onPostSuccess later reports.
				if(cer.has("simpleId")){
					Contants.simpleId = cer.getString("simpleId");;
				}
				
				//用户性别
				Contants.gender = cer.getInt("gender");
				Contants.role = cer.getInt("role");

				Contants.iconForce = jsonobject.getInt("icon_force");
				Contants.balance=(float) 0;

				// Persists the user id, name, email as the account name and the password, then
				// writes default settings: ring and vibrate on, stealth off.
				Map<String, String> spset=new HashMap<String, String>();
				spset.put("userId",Contants.userId);
				spset.put("userName",Contants.userName);
				spset.put("userAccount", (String) Contants.registInfo.get("email"));
				spset.put("password",(String) Contants.registInfo.get("pwd"));
				Contants.writeStrings(spset);
				Contants.writeString("RING","true");
				Contants.writeString("VIBRATE","true");
				Contants.writeString("STEALTH","false");

				System.out.println("解析成功");
				
				//主要参数配置(An)
				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("userName", Contants.userName);
				AppsFlyerLib.trackEvent(this, "af_complete_registration", eventValue);
								
				//注册流量检测（UA）
				MobclickAgent.onEvent(this, "regist_successful");
				
				//(facebook)
				AppEventsLogger logger = AppEventsLogger.newLogger(this);
				logger.logEvent("FacebookRegist");
								
				// The success code goes to the inherited messageHandler rather than
				// messageHandler4, so this path does not re-enable finishButton.
				Message msg = new Message();
				msg.what = 200;
				messageHandler.sendMessage(msg);
				dismissProgress();
				break;

			case 2:
				Message msg2 = new Message();
				msg2.what = 2;
				messageHandler4.sendMessage(msg2);
				break;
			case 3:
				Message msg3 = new Message();
				msg3.what = 3;
				messageHandler4.sendMessage(msg3);
				break;
			case 4:
				Message msg4 = new Message();
				msg4.what = 4;
				messageHandler4.sendMessage(msg4);
				break;
			case 5:
				Message msg5 = new Message();
				msg5.what = 5;
				messageHandler4.sendMessage(msg5);
				break;
			case 6:
				Message msg6 = new Message();
				msg6.what = 6;
				messageHandler4.sendMessage(msg6);
				break;
			case 7:
				Message msg7 = new Message();
				msg7.what = 7;
				messageHandler4.sendMessage(msg7);
				break;
			case 500:
				Message msg9 = new Message();
				msg9.what = 500;
				messageHandler4.sendMessage(msg9);
				break;

			default:
				// An unrecognised status becomes 0, which only re-enables the button and clears
				// the progress dialog.
				messageHandler4.sendEmptyMessage(0);
				break;
			}

		} catch (JSONException e2) {
			e2.printStackTrace();
			System.out.println("解析失败");
			messageHandler4.sendEmptyMessage(0);
		}
	}

	
	/**
	 * Requests a new code by posting device, countryCode (taken from deviceCode) and phone to
	 * reg/code/phone through the asynchronous HttpClient. Status 2 shows a phone error. Every
	 * branch, including parse and request failure, dismisses the progress dialog.
	 */
	public void sendVerificationCode(String phone, String deviceCode) {
		RequestParams params = new RequestParams();
		params.put("device", "1");
		params.put("countryCode",deviceCode);
		params.put("phone", phone);
		showProgress(R.string.regist);
		String vcUrl = Contants.serverUrl + "reg/code/phone";
		HttpClient client = new HttpClient();
		client.post(vcUrl, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					switch (response.getInt("status")) {
					case 1:				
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

			@Override
			public void onFailure(Throwable e, JSONObject errorRespone) {
				super.onFailure(e, errorRespone);
				dismissProgress();
			}
		});
	}

	/**
	 * Drives the resend button: grey, disabled and counting down while running, then white,
	 * enabled and relabelled when finished.
	 */
	class SendAgainTimer extends CountDownTimer {
		public SendAgainTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sendAgainButton.setBackgroundResource(R.drawable.send_again_button_press_ship);
			sendAgainButton.setClickable(false);
			// Integer division truncates, so 45200 ms remaining shows "45s".
			sendAgainButton.setText("重新获取("+(millisUntilFinished / 1000) + "s)");
			sendAgainButton.setTextColor(Color.parseColor("#5b5b5b"));
		}

		@Override
		public void onFinish() {
			sendAgainButton.setText("重新获取验证码");
			sendAgainButton.setClickable(true);
			sendAgainButton.setTextColor(Color.parseColor("#ffffff"));
			sendAgainButton.setBackgroundResource(R.drawable.send_again_verify);
		}
	}


	//统计onResume
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below, so the analytics session covers only the time
		// this screen is visible.
		MobclickAgent.onResume(this);
	}

	//统计onPause
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops pending ticks from updating sendAgainButton after the activity is
		// destroyed.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}
}
