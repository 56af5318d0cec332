/*
 * Shows the account screen with a row to change the password, an action to switch account and a
 * back button. Like the other screens, it checks Contants.genderMaleValue: null skips the view
 * setup in onCreate and makes onStart send the user to SplashActivity.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.umeng.analytics.MobclickAgent;

public class AccountActivity extends BaseActivity {
	/**
	 * Holds this activity so the anonymous listeners can pass it as the Intent context.
	 */
	public Activity activity =this;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		 if (Contants.genderMaleValue==null) {
             return;
         }
		initView();
	}
	
	private void initView() {
		
		((TextView) findViewById(R.id.tv_back_title)).setText("Account");
		
		findViewById(R.id.rl_alter_password).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(activity,AlertPwdActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.tv_alter_account).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty string rather than null clears the value without setting off the splash
				// redirect in onStart; the app then moves to WelActivity.
				Contants.genderMaleValue="";
				navigateWithNote(AccountActivity.this,WelActivity.class,0);
			}
		});
		
		findViewById(R.id.bt_back_mean).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (Contants.genderMaleValue==null) {
			Intent in = new Intent(this,SplashActivity.class);
			startActivity(in);
			finish();
		}
	}
	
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
