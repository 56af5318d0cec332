package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

/**
 * Promoter page, opened from SetActivity for the privileged role. Shows the user's own short id
 * (Contants.userSimpleId holds the login reply's simpleId) to hand out to invited users.
 */
public class PromoterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promoter);
		((TextView) findViewById(R.id.promoter_text)).setText(
				getString(R.string.promoter_context, Contants.userSimpleId));
		findViewById(R.id.bt_back_mean).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
