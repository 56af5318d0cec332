/*
 * Collects a nickname, a gender chosen with two radio buttons and a birth date picked in a
 * DatePickerFragment dialog. The values are stored in Contants.pendingPrefs under "alias",
 * "gender" and "birth", and the user moves on to RegistPhoneActivity with the "str" extra this
 * screen was started with. The date dialog reports back through onDateSet on this activity, which
 * fills both the text shown on screen and the stored birthday field. Gender starts as the male
 * value, so in practice only the name and the birthday can be missing when Next is pressed.
 */
package com.telnorix.perdateenhance.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.MiscUtils;
import com.telnorix.perdateenhance.widget.DatePickerFragment;
import com.umeng.analytics.MobclickAgent;

public class RegistSecondActivity extends BaseActivity  implements OnFocusChangeListener {

	public TextView birthdayText;
    public EditText usernameEdit;
	public Button nextButton;
	public RadioButton manRadio,womanRadio;
	/**
	 * nextTarget comes from the starting Intent. birthday stays null until a date is picked.
	 * gender holds Contants.genderMale or Contants.genderFemale converted to a string.
	 */
	public String nextTarget,birthday,gender;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		Intent intent = this.getIntent();
		nextTarget = intent.getStringExtra("str");
	}

	
	private void initViews() {
		setContentView(R.layout.activity_regist_second);
		
		initTitleBar();
		usernameEdit = (EditText) findViewById(R.id.et_regist_username);
		
		birthdayText=(TextView) findViewById(R.id.et_regist_brithday);
		birthdayText.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				FragmentManager manager = getSupportFragmentManager();
				String date = Contants.appContext.getResources().getString(R.string.registdate);
				DatePickerFragment dialog = DatePickerFragment.newInstance(date, 
						RegistSecondActivity.this);
				dialog.show(manager, "dialog");
			}
		});
		
		manRadio = (RadioButton) findViewById(R.id.rb_man);
		womanRadio = (RadioButton) findViewById(R.id.rb_woman);
		gender = "" + Contants.genderMale;
		
		manRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gender = "" + Contants.genderMale;
			}
		});
		
		womanRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gender = "" + Contants.genderFemale;
			}
		});
		
		
		usernameEdit.setOnFocusChangeListener(this);
		// Switches Next between clickable and the default look depending on whether the field
		// holds any text. nextButton is only assigned further down, which works because this
		// callback runs on later edits, after initViews has finished.
		usernameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (usernameEdit.getText().length() >= 1) {
					nextButton.setClickable(true);
					nextButton.setBackgroundResource(R.drawable.alter_button_selector);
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

		nextButton = (Button) findViewById(R.id.btnrigst_second_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
				String alias = usernameEdit.getText().toString().trim();

                if ("".equals(alias) || alias == null) {
					showToast(R.string.errorgistusername);
					return;
				}
				// Each value is written to pendingPrefs as soon as its own check passes. If a
				// later check fails, the earlier values are already stored.
				Contants.pendingPrefs.put("alias", alias);
				
				if (gender == null || gender.length() <= 0) {
					showToast(R.string.errorgistusergender);
					return;
				}
				Contants.pendingPrefs.put("gender", gender);
				
				if (birthday == null || birthday.length() <= 0) {
					showToast(R.string.errorgistuserbirth);
					return;
				}
				Contants.pendingPrefs.put("birth", birthday);
				
			
				// Moves on to RegistPhoneActivity, passing the "str" value this screen was started
				// with.
				navigateWithString(RegistSecondActivity.this, RegistPhoneActivity.class, nextTarget);
			}
			
		});

	}
	
	
	private void initTitleBar() {

		// 设置回退按钮
		findViewById(R.id.bt_back_regist).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 设置标题
		TextView title = (TextView) findViewById(R.id.iv_back_title);
		title.setText(getResources().getString(R.string.registwel));

	}

	
	/**
	 * DatePicker months count from 0, hence the +1. Picking 5 March 1990 (month index 2) shows
	 * "3-5-1990" and stores "1990-3-5", with no zero padding.
	 */
	@Override
	public void onDateSet(DatePicker view) {
		String birthdate =  view.getMonth()+1 +"-"+ view.getDayOfMonth() + "-" +view.getYear();
		birthdayText.setText(birthdate);
		birthday = view.getYear() + "-" + (view.getMonth()+1) + "-" +view.getDayOfMonth();
	}

	
	/**
	 * Only warns when the field loses focus: if the trimmed name fails MiscUtils.isWithinLength, a
	 * toast appears. Nothing blocks Next, whose handler only checks that the name is non-empty.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			switch (v.getId()) {
			case R.id.et_regist_username:{ //匹配用户名是否有效 
				if (!MiscUtils.isWithinLength(usernameEdit.getText().toString().trim())) {
					showToast(R.string.errorgistusername);  
				}
			}
				break;
			default:
				break;
			}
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
