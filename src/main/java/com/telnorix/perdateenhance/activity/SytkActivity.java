package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.telnorix.perdateenhance.R;

/**
 * Terms of use page, opened from registration and settings. Title and text come from the layout.
 */
public class SytkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sytk);
		findViewById(R.id.bt_back_mean).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
