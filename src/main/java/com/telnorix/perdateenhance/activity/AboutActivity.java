/*
 * Shows the app's about screen: the installed version, a label saying whether an update is
 * available, and rows for feedback, common problems and an update check. The update state comes
 * from the shared Contants.upgradeFlag. initView reads it to set the labels, and the button and
 * list-row clicks read it to open the update dialog or show a toast. When Contants.genderMaleValue
 * is null, onCreate stops after setting the layout, and onStart sends the user to SplashActivity
 * and finishes this screen.
 */
package com.telnorix.perdateenhance.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.DownloadHelper;
import com.telnorix.perdateenhance.widget.DialogWidgets;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于界面
 */
public class AboutActivity extends BaseActivity implements OnClickListener {
	private LinearLayout detectionUpdateLayout, feedbackLayout, commonProblemLayout;
	private TextView newestVersionView, newVersionView, versionView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_acitivty);
		 // Returning here leaves every listener unset; onStart, which runs next, does the redirect
		 // to the splash screen.
		 if (Contants.genderMaleValue==null) {
             return;
         }
		initView();
		findViewById(R.id.bt_back_mean).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.tv_www).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openWebsite();
			}
		});
	}
	
	/**
	 * Finds the views, fills the version text from Contants.installedVersion and makes this
	 * activity the click listener for the three rows handled in onClick.
	 */
	private void initView() {
		versionView=(TextView) findViewById(R.id.about_version);
		versionView.setText(Contants.installedVersion);
		((TextView) findViewById(R.id.tv_back_title)).setText(R.string.setus);
		feedbackLayout = (LinearLayout) findViewById(R.id.ll_feedback);
		commonProblemLayout = (LinearLayout) findViewById(R.id.ll_commonProblem);
		detectionUpdateLayout = (LinearLayout) findViewById(R.id.ll_detectionUpdate);
		feedbackLayout.setOnClickListener(this);
		commonProblemLayout.setOnClickListener(this);
		detectionUpdateLayout.setOnClickListener(this);
		
		newVersionView = (TextView) findViewById(R.id.tv_new_version);
		newestVersionView = (TextView) findViewById(R.id.tv_newest_version);
		// Only upgradeFlag 1 or 3 shows the new-version label. Any other value, including 0,
		// shows the up-to-date label. The button below and the list row in onClick use the same
		// test.
		if(Contants.upgradeFlag == 1 || Contants.upgradeFlag == 3){
			newVersionView.setVisibility(View.VISIBLE);
			newestVersionView.setVisibility(View.GONE);
		}
		else{
			newVersionView.setVisibility(View.GONE);
			newestVersionView.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.btn_testVersion).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Contants.upgradeFlag == 1 || Contants.upgradeFlag == 3){
					showUpdateDialog();
				}
				else{
					showToast(R.string.noversion);
				}
			}
		});
	}

	/**
	 * Hands the address to whatever app handles ACTION_VIEW for it, while the about screen stays
	 * on the back stack.
	 */
	private void openWebsite() {
		Uri uri = Uri.parse("http://www.website.example");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	/**
	 * Asks before downloading: cancel only closes the dialog, while OK closes it, starts the
	 * download through DownloadHelper with this activity and shows a toast that the download has
	 * begun.
	 */
	void showUpdateDialog() {
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.newversion);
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
						DownloadHelper.startDownload(AboutActivity.this);
						showToast(R.string.download);
					}
				});
		builder.create().show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs after onCreate on every start, so a missing value is caught both on first launch
		// and when the screen comes back from the background.
		if (Contants.genderMaleValue == null) {
			Intent in = new Intent(this, SplashActivity.class);
			startActivity(in);
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the page to the analytics agent; this call is paired with the one in onPause
		// below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// Only the three rows registered in initView reach this switch; any other id matches no
		// case and does nothing.
		switch (v.getId()) {
		case R.id.ll_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.ll_commonProblem:
			startActivity(new Intent(this, CommonProblemActivity.class));
			break;
		case R.id.ll_detectionUpdate:
			if(Contants.upgradeFlag == 1 || Contants.upgradeFlag == 3){
				showUpdateDialog();
			}
			else{
				showToast(R.string.noversion);
			}
			break;
		}
	}
}
