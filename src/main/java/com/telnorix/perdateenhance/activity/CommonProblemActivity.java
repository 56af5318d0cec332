package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.telnorix.perdateenhance.R;

/**
 * Common problems (FAQ) page, opened from AboutActivity. Title and text come from the layout.
 */
public class CommonProblemActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_problem);
		findViewById(R.id.bt_back_mean).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
