/*
 * Builds a bottom sheet from four label and listener slots. The builder stores each pair in a
 * fixed slot, and create() turns every slot that has a label into a full-width button, in slot
 * order, inside a vertical layout pinned to the window's bottom. Slots without a label are
 * skipped, so the cancel button can only come last.
 */
package com.telnorix.perdateenhance.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A dialog at the bottom of the screen showing a column of buttons, with the cancel button last.
 */
public class ActionSheetWidget extends Dialog {
    /**
     * Slot indexes into the builder's arrays. Their order is the order in which create() stacks
     * the buttons, so CANCEL, being highest, ends up at the bottom.
     */
    private static final int FIRST = 0;
    private static final int SECOND = 1;
    private static final int THIRD = 2;
    private static final int CANCEL = 3;

    public ActionSheetWidget(Context context) {
        super(context);
    }

    /**
     * Collects the button labels and listeners. A listener gets the sheet and the button index
     * (0 first, 1 second, 2 third, 3 cancel); it has to dismiss the sheet itself.
     */
    public static class ActionSheetBuilder {
        private final Context context;
        /**
         * One entry per slot, four in all. A null label means that slot gets no button.
         */
        private final CharSequence[] labels = new CharSequence[4];
        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[4];

        public ActionSheetBuilder(Context context) {
            this.context = context;
        }

        /**
         * Setting a slot twice keeps only the later pair, so setPositiveButton after
         * setFirstButton replaces the first button.
         */
        private ActionSheetBuilder setButton(int index, CharSequence label, DialogInterface.OnClickListener listener) {
            labels[index] = label;
            listeners[index] = listener;
            return this;
        }

        public ActionSheetBuilder setCancelButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(CANCEL, context.getText(textId), listener);
        }

        public ActionSheetBuilder setFirstButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(FIRST, context.getText(textId), listener);
        }

        public ActionSheetBuilder setSecondButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(SECOND, context.getText(textId), listener);
        }

        /**
         * Takes the label as ready text instead of a string resource.
         */
        public ActionSheetBuilder setSecondButton(String text, DialogInterface.OnClickListener listener) {
            return setButton(SECOND, text, listener);
        }

        public ActionSheetBuilder setThirdButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(THIRD, context.getText(textId), listener);
        }

        /** Two-button sheet: the negative button is the cancel button. */
        public ActionSheetBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setCancelButton(textId, listener);
        }

        /** Two-button sheet: the positive button is the first button. */
        public ActionSheetBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setFirstButton(textId, listener);
        }

        public ActionSheetWidget create() {
            final ActionSheetWidget sheet = new ActionSheetWidget(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // With only the first and cancel slots set, the sheet shows two buttons, first above
            // cancel, and their listeners still receive 0 and 3.
            for (int i = FIRST; i <= CANCEL; i++) {
                if (labels[i] == null) {
                    continue;
                }
                final int index = i;
                Button button = new Button(context);
                button.setText(labels[i]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // index is the slot, not the button's position in the layout, so skipped
                        // slots never shift the numbers a listener sees.
                        listeners[index].onClick(sheet, index);
                    }
                });
                layout.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // requestWindowFeature has to come before setContentView, or the dialog throws.
            sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
            sheet.setContentView(layout);
            Window window = sheet.getWindow();
            // Applied after the content is set: the sheet spans the screen width at the bottom,
            // and its height follows the buttons.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return sheet;
        }
    }
}
