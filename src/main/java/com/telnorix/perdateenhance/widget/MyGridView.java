/*
 * GridView that swaps its height spec for a very large AT_MOST limit, so it measures tall enough
 * for every row instead of scrolling within a bounded height.
 */
package com.telnorix.perdateenhance.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 禁止GridView滚动
 * 
 */
public class MyGridView extends GridView
{
	public MyGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyGridView(Context context)
	{
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Shifting right by 2 keeps the size within the bits a MeasureSpec allows, clear of the
		// two mode bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
