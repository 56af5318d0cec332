/*
 * Shows a DatePickerDialog titled from its arguments and opened on today's date. When the user
 * confirms, it hands the picker to a BaseActivity's onDateSet.
 */
package com.telnorix.perdateenhance.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.telnorix.perdateenhance.activity.BaseActivity;

import java.util.Calendar;

/**
 * Date picker dialog with a title. The chosen date is handed to the activity's onDateSet.
 */
public class DatePickerFragment extends DialogFragment {
    private BaseActivity activity;

    public static DatePickerFragment newInstance(String title, BaseActivity activity) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        // Held in a plain field rather than the arguments, so it is lost when the system recreates
        // the fragment.
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After such a re-creation, the hosting activity is used, and it must then be a
        // BaseActivity or the cast fails.
        if (activity == null) {
            activity = (BaseActivity) getActivity();
        }
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only the picker view is passed on, so the receiver gets the date only through
                // that view.
                activity.onDateSet(view);
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(getArguments().getString("title"));
        return dialog;
    }
}
