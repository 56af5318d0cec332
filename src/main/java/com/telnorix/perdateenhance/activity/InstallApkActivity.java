/*
 * Asks the user whether to install an already downloaded update package and, if they accept, hands
 * the file to the system installer; either choice closes this screen. The dialog appears only when
 * Contants.savedUserId is set; otherwise onStart redirects to SplashActivity.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.widget.DialogWidgets;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 提示安装已下载的更新APK
 *
 */
public class InstallApkActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installapk);
		if (null != Contants.savedUserId) {
			showInstallDialog();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (null == Contants.savedUserId) {
			Intent intent = new Intent(this,SplashActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	void showInstallDialog() {
		DialogWidgets.AlertDialogBuilder builder = new DialogWidgets.AlertDialogBuilder(this);
		builder.setTitle(R.string.dialog_note);
		builder.setMessage(R.string.installNote);
		
		builder.setNegativeButton(R.string.installLater, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				// Choosing to install later just closes the screen; the downloaded file is left in
				// place.
				finish();
			}
		});
		
		
		builder.setPositiveButton(R.string.installNow, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss(); //安装并结束
				installApk();
			}
		});
		builder.create().show();
	}
	//安装APK
	private void installApk() {
		Log.i("itper","---------"+Contants.apkFileName);
		// The package is expected at the external storage root plus "/download/" plus
		// Contants.apkFileName; the name logged above helps trace a wrong path.
		File apkPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/" + Contants.apkFileName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkPath),"application/vnd.android.package-archive");
		// The installer is started from Contants.appContext rather than from an activity, and
		// starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Contants.appContext.startActivity(intent);
		finish();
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
