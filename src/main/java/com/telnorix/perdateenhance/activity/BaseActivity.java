/*
 * Base activity that turns status codes from worker threads into UI callbacks. Worker code posts a
 * Message to messageHandler, which runs on the main thread because it is created with the
 * activity, and each code calls one of the empty hook methods that subclasses override. Code 700
 * also raises sound, vibration and a notification for a new message, using shared fields in
 * Contants. The class also keeps one progress dialog per activity, offers static toast and log
 * helpers that need Contants.appContext, and starts other activities with an optional int or
 * string extra.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;
import com.telnorix.perdateenhance.util.AppUtils;
import com.telnorix.perdateenhance.util.MiscUtils;
import com.telnorix.perdateenhance.widget.DialogHelper;

public class BaseActivity extends FragmentActivity {
	// Dispatches status codes posted by worker threads to the hook methods below
	public Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Codes not listed are ignored. Some codes share a hook: 902 and 749 both call
			// onAuthSuccess, and 700 and 7444 both call onAuthFailure.
			switch (msg.what) {
			case 902:
				onAuthSuccess();
				break;
			case 700:
				onAuthFailure();
				// A new message from another user (own ones come back with the own id as topic,
				// translations leave no text in pendingUrl): ring, vibrate, notify in the background.
				if (Contants.pendingUrl != null && !Contants.genderMaleValue.equals(Contants.currentTopic)) {
					// The stored value defaults to "true", so an unset RING or VIBRATE setting
					// still rings or vibrates; any other stored string turns it off.
					if (Contants.readString("RING", "true").equals("true")) {
						MiscUtils.playSound();
					}
					if (Contants.readString("VIBRATE", "true").equals("true")) {
						MiscUtils.vibrate();
					}
					if (!AppUtils.isAppForeground(BaseActivity.this)) {
						AppUtils.showNotification(BaseActivity.this, BaseActivity.this, MainActivity.class, Contants.pendingUrl);
					}
					// Cleared after use so a later 700 without a new pendingUrl raises no second
					// alert.
					Contants.pendingUrl = null;
				}
				break;
			case 701:
				onSyncStarted();
				break;
			case 702:
				onSyncFinished();
				break;
			case 7444:
				onAuthFailure();
				break;
			case 747:
				onUploadFinished();
				break;
			case 748:
				onDownloadStarted();
				break;
			case 749:
				onAuthSuccess();
				break;
			case 404:
				BaseActivity.showToast(R.string.downloaderror);
				break;
			case 1000:
				// The sender must put a String in msg.obj, or the cast throws.
				BaseActivity.showToast((String) msg.obj);
				break;
			case 200:
				onPostSuccess();
				break;
			case 745:
				onRetry();
				break;
			}
		}

	};

	/**
	 * Hooks are empty here; a subclass overrides only those it needs. onUploadStarted,
	 * onDataLoaded, onDateSet and onResetAll are not reached from messageHandler and have to be
	 * called directly.
	 */
	public void onAuthSuccess() {
	}

	public void onAuthFailure() {
	}

	public void onSyncStarted() {
	}

	public void onSyncFinished() {
	}

	public void onUploadStarted() {
	}

	public void onUploadFinished() {
	}

	public void onDownloadStarted() {
	}

	public void onDataLoaded() {

	}

	public void onPostSuccess() {

	}

	public void onRetry() {

	}

	public void onDateSet(DatePicker view) {

	}

	public void onResetAll() {

	}

	/**
	 * Only one dialog is tracked: each showProgress dismisses the current one before replacing it,
	 * and dismissProgress keeps the reference.
	 */
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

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
	
	public static void showToast(String str) {
		// Toasts use Contants.appContext instead of an activity, so these static helpers work
		// without an instance but need that context set first.
		Toast toast = Toast.makeText(Contants.appContext, str,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showToast(String str, int duration) {
		Toast toast = Toast.makeText(Contants.appContext, str, duration);
		toast.show();
	}

	public static void showToast(int resId) {
		Toast toast = Toast.makeText(Contants.appContext, resId,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showToast(int resId, int duration) {
		Toast toast = Toast.makeText(Contants.appContext, resId, duration);
		toast.show();
	}

	public static void logInfo(String value) {
		Log.i("itper", value);
	}

	public static void logInfo(String type, String value) {
		Log.i(type, value);
	}

	public void navigate(Activity activity, Class<?> clazz) {
		// The activity argument is only the intent's context; the start itself goes through this
		// activity.
		Intent intent = new Intent(activity, clazz);
		startActivity(intent);
	}

	public void navigateWithNote(Activity activity, Class<?> clazz, int note) {
		Intent intent = new Intent(activity, clazz);
		// The target activity must read the int extra under the key note, and navigateWithString
		// uses the key str.
		intent.putExtra("note", note);
		startActivity(intent);
	}

	public void navigateWithString(Activity activity, Class<?> clazz,
			String paramsString) {
		Intent intent = new Intent(activity, clazz);
		intent.putExtra("str", paramsString);
		startActivity(intent);
	}
}
