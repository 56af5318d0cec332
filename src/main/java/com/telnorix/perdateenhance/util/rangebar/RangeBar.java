package com.telnorix.perdateenhance.util.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar with evenly spaced ticks and two thumbs, for picking a range of tick indexes.
 * Dragging a thumb snaps it to the nearest tick; the thumbs may meet but not cross. It starts with
 * the left thumb on the first tick and the right thumb on the last.
 */
public class RangeBar extends View {

	/**
	 * Called on every change of either index while a thumb is dragged.
	 */
	public interface OnRangeBarChangeListener {
		void a(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
	}

	/**
	 * 39 ticks: the age search's indexes 0 to 38 (ages 18 to 55, then 55+).
	 */
	private int tickCount = 39;
	private int leftIndex = 0;
	private int rightIndex = tickCount - 1;
	/** 0 when no thumb is held, 1 for the left thumb, 2 for the right one. */
	private int pressedThumb = 0;
	private float thumbRadius;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeBarChangeListener listener;

	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbRadius = 12 * getResources().getDisplayMetrics().density;
	}

	public int getLeftIndex() {
		return leftIndex;
	}

	public int getRightIndex() {
		return rightIndex;
	}

	public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
		this.listener = listener;
	}

	private float barLeft() {
		return getPaddingLeft() + thumbRadius;
	}

	private float tickWidth() {
		return (getWidth() - getPaddingRight() - thumbRadius - barLeft()) / (tickCount - 1);
	}

	private float tickX(int index) {
		return barLeft() + index * tickWidth();
	}

	/** The tick nearest to x, kept inside the bar. */
	private int nearestIndex(float x) {
		int index = Math.round((x - barLeft()) / tickWidth());
		return Math.max(0, Math.min(tickCount - 1, index));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		float density = getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(2 * density);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(tickX(0), y, tickX(tickCount - 1), y, paint);
		paint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
		paint.setStrokeWidth(4 * density);
		canvas.drawLine(tickX(leftIndex), y, tickX(rightIndex), y, paint);
		canvas.drawCircle(tickX(leftIndex), y, thumbRadius, paint);
		canvas.drawCircle(tickX(rightIndex), y, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The thumb nearer to the touch is taken; on a tie (thumbs together) the side of the
			// touch decides, so both can still be moved apart.
			float toLeft = Math.abs(x - tickX(leftIndex));
			float toRight = Math.abs(x - tickX(rightIndex));
			if (toLeft < toRight || (toLeft == toRight && x < tickX(leftIndex))) {
				pressedThumb = 1;
			} else {
				pressedThumb = 2;
			}
			getParent().requestDisallowInterceptTouchEvent(true);
			moveThumb(x);
			return true;
		case MotionEvent.ACTION_MOVE:
			moveThumb(x);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressedThumb = 0;
			getParent().requestDisallowInterceptTouchEvent(false);
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Moves the held thumb to the tick nearest x and reports a change of index. */
	private void moveThumb(float x) {
		int index = nearestIndex(x);
		int oldLeft = leftIndex;
		int oldRight = rightIndex;
		if (pressedThumb == 1) {
			leftIndex = Math.min(index, rightIndex);
		} else if (pressedThumb == 2) {
			rightIndex = Math.max(index, leftIndex);
		}
		if (leftIndex != oldLeft || rightIndex != oldRight) {
			invalidate();
			if (listener != null) {
				listener.a(this, leftIndex, rightIndex);
			}
		}
	}
}
