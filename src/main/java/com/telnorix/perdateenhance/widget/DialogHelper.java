package com.telnorix.perdateenhance.widget;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Creates the "please wait" dialogs; the caller shows and dismisses them.
 */
public class DialogHelper {

    public static ProgressDialog createProgressDialog(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        return dialog;
    }

    public static ProgressDialog createProgressDialog(Activity activity, int resId) {
        return createProgressDialog(activity, activity.getString(resId));
    }
}
