package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the jfeinstein10 SlidingMenu widget: holds the content and a menu (and a secondary
 * menu) beside it, and shows, hides and toggles them by visibility. No dragging, shadows or fades.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	private View content;
	private View menu;
	private View secondaryMenu;
	private int mode = LEFT;
	private int behindOffset;
	private OnOpenedListener openedListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Puts v in front, where the content goes; a view already placed in a layout stays there. */
	public void setContent(View v) {
		if (v.getParent() != null) {
			return;
		}
		if (content != null) {
			removeView(content);
		}
		content = v;
		addView(v, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Sets the menu: on the left, or on the right in RIGHT mode. Hidden until shown. */
	public void setMenu(View v) {
		if (menu != null) {
			removeView(menu);
		}
		menu = v;
		v.setVisibility(View.GONE);
		addView(v);
		place();
	}

	/** Sets the menu on the right in LEFT_RIGHT mode. Hidden until shown. */
	public void setSecondaryMenu(View v) {
		if (secondaryMenu != null) {
			removeView(secondaryMenu);
		}
		secondaryMenu = v;
		v.setVisibility(View.GONE);
		addView(v);
		place();
	}

	public void setMode(int mode) {
		this.mode = mode;
		place();
	}

	/** Width of the content strip left visible beside an open menu. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		place();
	}

	public void showMenu(boolean animate) {
		show(menu);
	}

	public void showSecondaryMenu(boolean animate) {
		show(secondaryMenu);
	}

	public void showContent(boolean animate) {
		boolean wasOpen = isMenuShowing();
		if (menu != null) {
			menu.setVisibility(View.GONE);
		}
		if (secondaryMenu != null) {
			secondaryMenu.setVisibility(View.GONE);
		}
		if (wasOpen && closedListener != null) {
			closedListener.onClosed();
		}
	}

	/** Closes an open menu, else opens the menu. */
	public void toggle() {
		if (isMenuShowing()) {
			showContent(true);
		} else {
			showMenu(true);
		}
	}

	/** Keeps touches on v from dragging the menu; there is no dragging here. */
	public void addIgnoredView(View v) {
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public void setShadowWidth(int width) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSecondaryShadowDrawable(int resId) {
	}

	public void setFadeEnabled(boolean enabled) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setBehindScrollScale(float scale) {
	}

	public void setTouchModeAbove(int mode) {
	}

	/** True while either menu is shown. */
	public boolean isMenuShowing() {
		return (menu != null && menu.getVisibility() == View.VISIBLE)
				|| (secondaryMenu != null && secondaryMenu.getVisibility() == View.VISIBLE);
	}

	private void show(View v) {
		if (v == null || v.getVisibility() == View.VISIBLE) {
			return;
		}
		if (menu != null) {
			menu.setVisibility(View.GONE);
		}
		if (secondaryMenu != null) {
			secondaryMenu.setVisibility(View.GONE);
		}
		v.setVisibility(View.VISIBLE);
		v.bringToFront();
		if (openedListener != null) {
			openedListener.onOpened();
		}
	}

	/** Lays the menus over their side of the content, leaving behindOffset of it in view. */
	private void place() {
		if (menu != null) {
			menu.setLayoutParams(side(mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
		}
		if (secondaryMenu != null) {
			secondaryMenu.setLayoutParams(side(Gravity.RIGHT));
		}
	}

	private LayoutParams side(int gravity) {
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, gravity);
		if (gravity == Gravity.LEFT) {
			params.rightMargin = behindOffset;
		} else {
			params.leftMargin = behindOffset;
		}
		return params;
	}

	/** Called when a menu has been opened. */
	public interface OnOpenedListener {
		void onOpened();
	}

	/** Called when the menus have been closed. */
	public interface OnClosedListener {
		void onClosed();
	}
}
