/*
 * PhotoView under another name, with the two view constructors for code and layouts.
 */
package fwork.view;

import android.content.Context;
import android.util.AttributeSet;

import fwork.view.scalevpager.PhotoView;

/**
 * 可缩放的图片控件（即PhotoView）
 */
public class ZoomImageView extends PhotoView {

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
