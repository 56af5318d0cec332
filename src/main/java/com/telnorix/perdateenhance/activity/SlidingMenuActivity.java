/*
 * Base for screens built on the SlidingMenu library: onCreate puts menu_frame behind the content
 * and sizes the menu from the screen width. It extends SlidingFragmentActivity, not BaseActivity,
 * and carries its own copies of the progress dialog, toast and log helpers; here the toast methods
 * are instance methods, and showInfoToast posts to the UI thread.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.widget.DialogHelper;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingMenuActivity extends com.slidingmenu.lib.app.SlidingFragmentActivity {
	protected SlidingMenu slidingMenu;
	protected DisplayMetrics displayMetrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBehindContentView(R.layout.menu_frame);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Sizes scale with the screen: at 1080 px wide the shadow is 27 px and the behind offset
		// 216 px; integer division drops any remainder, e.g. 1010 / 40 = 25.
		int width = displayMetrics.widthPixels;
		slidingMenu = getSlidingMenu();
		slidingMenu.setMode(2);
		slidingMenu.setShadowWidth(width / 40);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setSecondaryShadowDrawable(R.drawable.right_shadow);
		slidingMenu.setBehindOffset(width / 5);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0.4f);
		slidingMenu.setBehindScrollScale(0f);
		slidingMenu.setTouchModeAbove(1);
	}

	/**
	 * Same single-dialog rule as BaseActivity: the old dialog is dismissed before a new one
	 * replaces it.
	 */
	private Dialog progressDialog;

	public void showProgress(String message) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = DialogHelper.createProgressDialog(this, message);
		progressDialog.show();
	}

	public void showProgress(int resId) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = DialogHelper.createProgressDialog(this, resId);
		progressDialog.show();
	}

	public void showProgress(String message, boolean isCancelable) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = DialogHelper.createProgressDialog(this, message);
		progressDialog.setCanceledOnTouchOutside(isCancelable);
		progressDialog.show();
	}

	public void showProgress(int resId, boolean isCancelable) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = DialogHelper.createProgressDialog(this, resId);
		progressDialog.setCanceledOnTouchOutside(isCancelable);
		progressDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * These use Contants.appContext, so that context must be set before any toast; unlike
	 * showInfoToast they do not switch threads.
	 */
	public void showToast(String str) {
		Toast toast = Toast.makeText(Contants.appContext, str,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showToast(int resId) {
		Toast toast = Toast.makeText(Contants.appContext, resId,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showToast(String str, int duration) {
		Toast toast = Toast.makeText(Contants.appContext, str, duration);
		toast.show();
	}

	// Toasts must be shown on the UI thread, so worker threads of the profile pages use this one
	protected void showInfoToast(final String info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SlidingMenuActivity.this, info, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void logInfo(String value) {
		Log.i("itper", value);
	}

	public static void logInfo(String type, String value) {
		Log.i(type, value);
	}
}
