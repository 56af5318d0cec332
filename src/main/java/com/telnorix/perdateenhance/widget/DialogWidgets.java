package com.telnorix.perdateenhance.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog builders shared by the screens.
 */
public class DialogWidgets {

    /**
     * Builds a dialog with a title, a message and a negative and a positive button. A button click
     * calls its listener with BUTTON_NEGATIVE or BUTTON_POSITIVE and dismisses the dialog.
     */
    public static class AlertDialogBuilder {
        private final AlertDialog.Builder builder;
        private boolean canceledOnTouchOutside = true;

        public AlertDialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public AlertDialogBuilder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public AlertDialogBuilder setMessage(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public AlertDialogBuilder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public AlertDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
            canceledOnTouchOutside = cancel;
            return this;
        }

        public Dialog create() {
            AlertDialog dialog = builder.create();
            // Only "false" is applied: Dialog.setCanceledOnTouchOutside(true) would also make a
            // non-cancelable dialog cancelable.
            if (!canceledOnTouchOutside) {
                dialog.setCanceledOnTouchOutside(false);
            }
            return dialog;
        }
    }
}
