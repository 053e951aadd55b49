/*
 * A row that slides left by its holder's width to reveal the delete holder inflated beside the
 * content. Touches enter onInterceptTouchEvent, which takes the gesture once startDragIfSideways
 * sees a sideways move; onTouchEvent then follows the finger and, on up or cancel, settles open or
 * closed and reports the status to OnSlideListener.
 */
package com.evretix.View;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.evretix.shop.R;

/**
 * 侧滑删除行: a list row holding its content and, off to the right, the delete holder
 * (R.id.holder). Dragging the row left reveals the holder; letting go past half its width leaves
 * it open, otherwise the row springs back.
 */
public class SlideView extends LinearLayout {
	/** Status values passed to OnSlideListener. */
	private static final int SLIDE_STATUS_OFF = 0;
	private static final int SLIDE_STATUS_START_SCROLL = 1;
	private static final int SLIDE_STATUS_ON = 2;

	private final LinearLayout mViewContent;
	private final View mHolder;
	private final int mTouchSlop;
	private OnSlideListener mOnSlideListener;
	private int mLastX;
	private int mLastY;
	private boolean mDragging;

	public interface OnSlideListener {
		void onSlide(View view, int status);
	}

	public SlideView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		// The inflated layout must provide view_content as a LinearLayout and holder; the finds
		// below cast and keep them.
		View.inflate(context, R.layout.privatelisting_delete_merge, this);
		mViewContent = (LinearLayout) findViewById(R.id.view_content);
		mHolder = findViewById(R.id.holder);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setContentView(View view) {
		mViewContent.addView(view);
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		mOnSlideListener = onSlideListener;
	}

	/** Closes the row. */
	public void shrink() {
		// Only scrolls when the row is open, so closing a closed row does nothing.
		if (getScrollX() != 0) {
			scrollTo(0, 0);
		}
	}

	/** Takes over a sideways drag that starts on a clickable child. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastX = (int) ev.getX();
			mLastY = (int) ev.getY();
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging) {
			startDragIfSideways(ev);
		}
		// Returning true steals the rest of the gesture from the children and sends it to
		// onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = x;
			mLastY = (int) ev.getY();
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && !startDragIfSideways(ev)) {
				return true;
			}
			// mLastX - x is positive when the finger moves left; the offset stays within 0 and the
			// holder width.
			scrollTo(Math.max(0, Math.min(mHolder.getWidth(), getScrollX() + mLastX - x)), 0);
			mLastX = x;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				// With a 200 px holder, letting go at 120 opens the row and at 90 closes it.
				boolean open = getScrollX() > mHolder.getWidth() / 2;
				scrollTo(open ? mHolder.getWidth() : 0, 0);
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, open ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean startDragIfSideways(MotionEvent ev) {
		int dx = Math.abs((int) ev.getX() - mLastX);
		int dy = Math.abs((int) ev.getY() - mLastY);
		// A move must pass the touch slop and be more sideways than vertical to start a drag.
		if (dx > mTouchSlop && dx > dy) {
			mDragging = true;
			// Resetting the start point here stops the row from jumping by the slop distance.
			mLastX = (int) ev.getX();
			// Keeps the parent list from taking the gesture as a vertical scroll.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (mOnSlideListener != null) {
				mOnSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
			}
		}
		return mDragging;
	}
}
