package com.evretix.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 商品图片: a plain ImageView used for goods pictures in lists and popups.
 */
public class HKImageView extends ImageView {

	public HKImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
