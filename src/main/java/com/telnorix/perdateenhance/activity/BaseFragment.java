/*
 * Fragment counterpart of BaseActivity's helpers: one tracked progress dialog plus static toast
 * and log methods. Dialogs are built on getActivity(), so showProgress must run while the fragment
 * is attached; toasts use Contants.appContext and work without it.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.widget.DialogHelper;

public class BaseFragment extends Fragment {
	/**
	 * Each showProgress dismisses the dialog held here before creating a new one, so a fragment
	 * shows at most one of its own; dismissProgress keeps the reference.
	 */
	private Dialog progressDialog;

	public void showProgress(String message) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = DialogHelper.createProgressDialog(getActivity(),
				message);
		progressDialog.show();
	}

	public void showProgress(int resId) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = DialogHelper.createProgressDialog(getActivity(), resId);
		progressDialog.show();
	}

	/**
	 * isCancelable only decides whether a tap outside the dialog closes it.
	 */
	public void showProgress(String message, boolean isCancelable) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = DialogHelper.createProgressDialog(getActivity(),
				message);
		progressDialog.setCanceledOnTouchOutside(isCancelable);
		progressDialog.show();
	}

	public void showProgress(int resId, boolean isCancelable) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = DialogHelper.createProgressDialog(getActivity(), resId);
		progressDialog.setCanceledOnTouchOutside(isCancelable);
		progressDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public static void showToast(String str) {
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

	/**
	 * The one-argument form logs under the tag itper, the same tag the activity helpers use.
	 */
	public static void logInfo(String value) {
		Log.i("itper", value);
	}

	public static void logInfo(String type, String value) {
		Log.i(type, value);
	}

}
