/*
 * Custom view that paints a fixed background image and, when built with an empty bitmap list, a
 * default image over it. The list constructor records the bitmap count once, and onDraw picks what
 * to draw from that count. The attribute constructor only sets the paint's colour and text size
 * from styled attributes.
 */
package com.evretix.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evretix.shop.R;

import java.util.ArrayList;
import java.util.List;

public class HotGoodsView extends View {
	Paint mPaint = new Paint();
	/**
	 * Counted once in the constructor; later changes to the list are not seen by onDraw.
	 */
	int listcount;
	List<Bitmap> listbit = new ArrayList<Bitmap>();
	public HotGoodsView(Context context, List<Bitmap> listb) {
		super(context);
		this.listbit = listb;
		Log.d("xxxxx1", listbit.toString());
		this.listcount = listbit.size();
		Log.d("xxxxxa", listcount + "");
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setStyle(Paint.Style.FILL);

		// Decoded from resources on every draw.
		Bitmap hotback = BitmapFactory.decodeResource(getResources(),
				R.drawable.hotback);
		// Drawn 5 px left of the view's edge.
		canvas.drawBitmap(hotback, -5, 0, mPaint);

		// Only a count of 0 adds an image; 3 only logs, and any other count shows the background
		// alone.
		switch (listcount) {
		case 0:
			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.default_hot), 40, 35, mPaint);
			break;
		case 3:
			Log.d("xxxxx", listcount + "");
			Log.d("xxxxx2", listbit.toString());

			break;
		}
		mPaint.setColor(Color.BLUE);
	}

	/**
	 * listcount stays 0 here, so this view draws the default image.
	 */
	public HotGoodsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.MyView);

		// Attribute indexes 0 and 1 of MyView, with green and 36 as defaults.
		int textColor = array.getColor(0, Color.GREEN);
		float textSize = array.getDimension(1, 36);
		mPaint.setColor(textColor);
		mPaint.setTextSize(textSize);
		array.recycle();
	}
}
