/*
 * Lists every row at full height so the list can sit inside a scrolling parent without scrolling
 * on its own.
 */
package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ScrollMyListView extends ListView {

	public ScrollMyListView(Context context) {
		super(context);
	}

	public ScrollMyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollMyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 以AT_MOST模式和极大的高度测量，使ListView在
		// LayoutParams.WRAP_CONTENT的模式下展开全部内容。
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
