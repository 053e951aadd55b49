/*
 * Overlay view that covers the screen with a translucent grey fill. The paint is set up once in
 * the constructor, and onDraw fills a rectangle sized to the width and height returned by
 * MyWindowsManage.
 */
package com.evretix.View;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 遮罩层
 * 
 */
public class MaskFilterView extends View {

	private int left;
	private int right;
	private int top;
	private int bottom;

	private Context mContext;
	private Paint mPaint;
	private static final int RECT_SIZE = 800;

	public MaskFilterView(Context context) {
		this(context, null);
	}

	public MaskFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initPaint();
		initRes(context);
	}

	private void initPaint() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		// ARGB colour with alpha 0xAA of 0xFF, so the content below stays partly visible.
		mPaint.setColor(0xAAAAAAAA);
		// SOLID blur with radius 1 keeps the shape filled and adds a 1 px soft edge.
		mPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.SOLID));
	}

	private void initRes(Context ctx) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With the default SRC_OVER mode a transparent fill leaves the canvas as it was.
		canvas.drawColor(Color.TRANSPARENT);

		canvas.drawRect(0, 0, MyWindowsManage.getWidth(mContext),
				MyWindowsManage.getHeight(mContext), mPaint);
		// Painting the same translucent rectangle twice makes the overlay darker than one pass.
		canvas.drawRect(0, 0, MyWindowsManage.getWidth(mContext),
				MyWindowsManage.getHeight(mContext), mPaint);
	}

}
