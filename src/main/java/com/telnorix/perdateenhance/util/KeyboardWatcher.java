/*
 * On every global layout of the activity's decor view, measures how much of its height lies
 * outside the visible window frame and passes that height to the listener, with a flag that is
 * true when 80% or less stays visible; it reports only when the height changes.
 */
package com.telnorix.perdateenhance.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardWatcher {
	public interface KeyboardListener {
		void onKeyboardChanged(int keyboadHeight, boolean in);
	}

    public static void observeKeyboard(Activity activity,
            final KeyboardListener listener) {
        final View decorView = activity.getWindow().getDecorView();
         decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastDecorHeight = -1;

            @Override
            public void onGlobalLayout() {
                // 获取View可见区域的bottom
                Rect rect = new Rect();
                 decorView.getWindowVisibleDisplayFrame(rect);
                int decorVisibleHeight = rect.bottom - rect.top;

                int decorHeight = decorView.getHeight();
                int keyboardHeight = decorHeight - decorVisibleHeight;

                if (lastDecorHeight != keyboardHeight) {
                    // Example: a 1920-high view with 1200 visible gives 0.625, so true; 1800
                    // visible gives about 0.94, so false.
                    boolean isShow = (double) decorVisibleHeight / decorHeight > 0.8 ? false
                            : true;
                    listener.onKeyboardChanged(
                            keyboardHeight, isShow);
                }

                lastDecorHeight = keyboardHeight;
            }
        });
    }
}
