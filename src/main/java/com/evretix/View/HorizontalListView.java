/*
 * Lays out one child per adapter item in a single row, all created at once in setAdapter, and
 * scrolls that row sideways. onMeasure sums the child widths, onLayout places them left to right
 * and sets mMaxScroll, and every drag is clamped to 0..mMaxScroll. dispatchTouchEvent feeds each
 * event to the GestureDetector; once a drag counts as sideways, mScrolling lets
 * onInterceptTouchEvent take the rest of the gesture from the children. A tap is mapped through
 * the scroll offset to the child under it.
 */
package com.evretix.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表: shows every item of its adapter side by side, scrolls sideways by dragging, and
 * reports a tap on an item to the OnItemClickListener with its position and id.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Farthest scrollX allowed, set in onLayout: 900 px of children in a 600 px wide view gives
	 * 300.
	 */
	private int mMaxScroll;
	/**
	 * Cleared on each down, set when a drag turns sideways; it stays set until the next down.
	 */
	private boolean mScrolling;
	private final GestureDetector mGesture;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScrolling = false;
				// Returning true on down is needed for the detector to report later scrolls and
				// taps.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// A mostly vertical drag is left to the parent list.
				if (!mScrolling && Math.abs(dx) < Math.abs(dy)) {
					return false;
				}
				mScrolling = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// dx is positive when the finger moves left. With scrollX 250, dx 80 and max 300,
				// the sum 330 is clamped to 300.
				scrollTo(Math.max(0, Math.min(mMaxScroll, getScrollX() + (int) dx)), 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adds the scroll offset to reach content coordinates: a tap at 100 with scrollX
				// 250 lands at 350, inside a child spanning 300 to 450.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						// Child index equals adapter position because setAdapter adds children in
						// item order.
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		scrollTo(0, 0);
		// Every old child is dropped and each item gets a fresh view with no convertView, so each
		// call costs one view per item.
		removeAllViewsInLayout();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			addViewInLayout(child, -1, child.getLayoutParams(), true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Nothing selects an item. */
	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int total = 0;
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			int childWidth;
			if (lp.width == LayoutParams.MATCH_PARENT) {
				childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
			} else if (lp.width == LayoutParams.WRAP_CONTENT) {
				// WRAP_CONTENT children are measured unbounded, so a wide child keeps its full
				// width and the extra becomes scroll range.
				childWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else {
				childWidth = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
			}
			child.measure(childWidth, getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
			total += child.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// resolveSize caps the row to what the parent allows; the rest of the total is reached by
		// scrolling.
		setMeasuredDimension(resolveSize(total + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		mMaxScroll = Math.max(0, left + getPaddingRight() - (r - l));
		// If the content shrank, the current offset is pulled back to the new limit.
		if (getScrollX() > mMaxScroll) {
			scrollTo(mMaxScroll, 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event first, even those a child consumes, so a drag that starts
		// on a child is still tracked.
		boolean handled = mGesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}

	/** Once a sideways drag starts, the children get no more of the touch. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mScrolling;
	}
}
