/*
 * Settings screen that reads and writes the ring and vibrate preferences, syncs a stealth flag
 * with the server, links to other screens and handles logout. When onCreate runs, the switches are
 * set from stored values before any listener is attached, so the initial state does not trigger
 * writes, sounds or requests. Tapping a row flips its switch, which fires that switch's listener,
 * so row taps and direct toggles share one code path. Logout clears stored credentials, the image
 * cache, the chat tables and several shared Contants flags, then disconnects the shared socket.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.database.ChatDao;
import com.telnorix.perdateenhance.util.BitmapCache;
import com.telnorix.perdateenhance.util.ChatService;
import com.telnorix.perdateenhance.util.CommonUtils;
import com.telnorix.perdateenhance.util.HttpUtil;
import com.telnorix.perdateenhance.widget.DialogWidgets;
import com.kyleduo.switchbutton.SwitchButton;
import com.umeng.analytics.MobclickAgent;

import de.tavendo.autobahn.WebSocketConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends BaseActivity{
	/**
	 * Clickable rows; each one either toggles its matching switch or opens another activity.
	 */
	private LinearLayout ringRow,vibrateRow,stealthRow,set3Row,aboutRow,alertPwdRow;	//音铃和震动
	private SwitchButton ringSwitch,vibrateSwitch,stealthSwitch;
	/**
	 * Captured from ChatService.client when the activity is constructed; confirmLogout disconnects
	 * this reference, not whatever the field holds at that later time.
	 */
	WebSocketConnection session = ChatService.client;
	/**
	 * Defaults to "main" but is replaced by the "activity" extra; getStringExtra returns null when
	 * that extra is absent.
	 */
	String fromActivity = "main";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(R.layout.activity_setting);
		// Every view is wired only when genderMaleValue is set; otherwise onStart sends the user
		// to the splash screen and finishes.
		if(Contants.genderMaleValue!=null){
			fromActivity = intent.getStringExtra("activity");
			ringSwitch = (SwitchButton) findViewById(R.id.cb_set1);
			vibrateSwitch = (SwitchButton) findViewById(R.id.cb_set2);
			stealthSwitch = (SwitchButton) findViewById(R.id.cb_setStealth);

			// Preferences are stored as the strings "true" or "false", and a missing key counts as
			// "true".
			ringSwitch.setChecked(Contants.readString("RING","true").equals("true"));
			vibrateSwitch.setChecked(Contants.readString("VIBRATE","true").equals("true"));
			// Stealth is shown as the inverse of isAutoPlay.
			stealthSwitch.setChecked(!Contants.isAutoPlay);
			
			((TextView)findViewById(R.id.tv_back_title)).setText(CommonUtils.getAppString(this, R.string.setting));
			findViewById(R.id.bt_back_mean).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			ringSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Turning ring on persists the choice and plays a short sample so the user
					// hears the effect.
					if(isChecked){
						Contants.writeString("RING","true");
						MediaPlayer mMediaPlayer = MediaPlayer.create(getApplicationContext(),
								R.raw.ran);
						// Plays at 30% volume, and the completion listener releases the player so
						// each toggle does not leak one.
						mMediaPlayer.setVolume(0.3f, 0.3f);
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						mMediaPlayer.start();
					}
					else{
						Contants.writeString("RING", "false");
					}
				}
			});
			
			vibrateSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						Contants.writeString("VIBRATE", "true");
						Vibrator vib=(Vibrator)(getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE));
						// A 500 ms vibration confirms the setting.
						vib.vibrate(500);
					}
					else{
						Contants.writeString("VIBRATE","false");
					}
				}
			});
			
			// Checked sends "2" and unchecked sends "1"; the local flag changes only after the
			// server answers.
			stealthSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						updateStealthStatus("2");
					}
					else{
						updateStealthStatus("1");
					}
				}
			});
			
			ringRow = (LinearLayout) findViewById(R.id.llset1);
			// Calling setChecked here runs ringSwitch's listener, so tapping the row also persists
			// the value and plays the sample.
			ringRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ringSwitch.isChecked()){
						ringSwitch.setChecked(false);
					}else{
						ringSwitch.setChecked(true);
					}
				}
			});
			vibrateRow = (LinearLayout) findViewById(R.id.llset2);
			vibrateRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(vibrateSwitch.isChecked()){
						vibrateSwitch.setChecked(false);
					}else{
						vibrateSwitch.setChecked(true);
					}
				}
			});
			stealthRow = (LinearLayout) findViewById(R.id.llsetStealth);
			stealthRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(stealthSwitch.isChecked()){
						stealthSwitch.setChecked(false);
					}else{
						stealthSwitch.setChecked(true);
					}
				}
			});
			set3Row = (LinearLayout) findViewById(R.id.llset3);
			set3Row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SetActivity.this, AccountActivity.class));
				}
			});
			aboutRow = (LinearLayout) findViewById(R.id.llset4);
			aboutRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent_about = new Intent(SetActivity.this, AboutActivity.class);
					startActivity(intent_about);
				}
			});
			alertPwdRow = (LinearLayout) findViewById(R.id.llset5);
			alertPwdRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent_alertpwd = new Intent(SetActivity.this, AlertPwdActivity.class);
					startActivity(intent_alertpwd);
				}
			});
			findViewById(R.id.llset6).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SetActivity.this, JyaqActivity.class));
				}
			});
			findViewById(R.id.llset7).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SetActivity.this, SytkActivity.class));
				}
			});
			findViewById(R.id.llset8).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SetActivity.this, YszcActivity.class));
				}
			});
			
			findViewById(R.id.btn_logout_account).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmLogout();
				}
			});
		}
		// Runs whether or not the gender check passed; the promoter button shows only when
		// currentPageIndex equals loadStateDone.
		if(Contants.currentPageIndex == Contants.loadStateDone){
			findViewById(R.id.btn_tgy_account).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_tgy_account).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SetActivity.this, PromoterActivity.class));
				}
			});
		}else{
			findViewById(R.id.btn_tgy_account).setVisibility(View.GONE);
		}
	}
	/**
	 * Posts device=1 and the value on a background thread so the UI thread never waits on the
	 * network. Only a reply with status 1 changes isAutoPlay. For example, enabling stealth sends
	 * val=2, and success sets isAutoPlay to false, which matches the switch's inverse mapping. Any
	 * other status or a JSON error leaves the flag unchanged, even though the switch has already
	 * moved.
	 */
	private void updateStealthStatus(final String status){
		final String url = Contants.actionUrl + "status?";
		final String params = "device=1&val=" + status;
		new Thread(){
			public void run() {
				String resultStr =  HttpUtil.post(url, params);
				try{
					JSONObject jsonObj = new JSONObject(resultStr);
					switch(jsonObj.getInt("status")){
					case 1:
						if(status == "1"){
							Contants.isAutoPlay = true;
						}else{
							Contants.isAutoPlay = false;
						}
						break;
					default:
						break;
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			};
		}.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including returns from child screens, so the screen is left as soon
		// as genderMaleValue is null.
		if(Contants.genderMaleValue == null){
			startActivity(new Intent(SetActivity.this,SplashActivity.class));	
			finish();
		}
	}
	
	/**
	 * Asks for confirmation first; cancel only dismisses, and nothing is cleared unless OK is
	 * pressed.
	 */
	public void confirmLogout(){
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(SetActivity.this);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.whetherexist);

		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Overwrites the stored credential keys with empty strings.
						Contants.writeString("password", "");
						Contants.writeString("oid", "");
						Contants.writeString("oid2", "");
						// Drops cached bitmaps so the next account does not see the previous
						// user's images.
						BitmapCache.getInstance().clear();
						// Resets shared loading and retry state to the values this logout path
						// expects.
						Contants.isRefreshing = true;
						Contants.isScrolling = true;
						Contants.isLoadingMore = true;
						Contants.retryCount = 0;
						// Closes the chat socket before the local chat data is wiped.
						session.disconnect();
						// Deletes the local message and user tables through a DAO bound to the
						// application context.
						ChatDao dao = new ChatDao(Contants.appContext);
						dao.clearMessages();
						dao.clearUsers();
						// Opens MainActivity without finishing this activity.
						Intent toMainActivityIntent = new Intent(SetActivity.this,MainActivity.class);
						startActivity(toMainActivityIntent);
					}
				});
		builder.create().show();
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Analytics resume and pause calls are paired with the lifecycle so each visit is timed.
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
