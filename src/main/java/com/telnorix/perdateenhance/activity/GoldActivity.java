/*
 * Shows the currently chosen gold type from R.array.gold, lets the user change it through
 * TypeActivity, and opens GiftActivity from the gold button. Views are wired only when
 * Contants.savedUserId is set; otherwise onStart sends the user to SplashActivity and closes this
 * screen.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.umeng.analytics.MobclickAgent;

public class GoldActivity extends Activity {

	private RelativeLayout selectTypeLayout;
	private Button goldButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gold);
		
		if (null != Contants.savedUserId) {
			TextView type = (TextView) findViewById(R.id.tv_gold_type);
			type.setText(getGoldTypeName(2));

			selectTypeLayout = (RelativeLayout) findViewById(R.id.rl_select_gold_type);
			selectTypeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					openTypeSelector();
				}
			});

			goldButton = (Button) findViewById(R.id.btn_gold);
			goldButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GoldActivity.this,GiftActivity.class);
					startActivity(intent);
				}
			});
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// onCreate skipped all view setup in this case, so the screen is closed and replaced by
		// SplashActivity.
		if (null == Contants.savedUserId) {
			Intent intent = new Intent(this,SplashActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Indexes R.array.gold directly, so a type outside the array's bounds throws
	 * ArrayIndexOutOfBoundsException; index 2 is the default throughout this class.
	 */
	private String getGoldTypeName(int type){
		return getResources().getStringArray(R.array.gold)[type];
	}
	
	protected void openTypeSelector() {
		Intent intent = new Intent(this,TypeActivity.class);
		intent.putExtra("TYPE", 1);
		// Uses request code 0; onActivityResult checks neither the request code nor the result
		// code.
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null intent, for example when TypeActivity closes without setting a result, resets the
		// label to index 2, as does a result that lacks "CHECK".
		if (null!=data) {
			int check = data.getIntExtra("CHECK", 2);
			TextView type = (TextView) findViewById(R.id.tv_gold_type);
			type.setText(getGoldTypeName(check));
		}else {
			TextView type = (TextView) findViewById(R.id.tv_gold_type);
			type.setText(getGoldTypeName(2));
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
