/*
 * Screen helpers read from the context's display metrics: a stored screen width, dp to px
 * conversion and the status bar height.
 */
package fwork.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * 屏幕尺寸与单位换算
 */
public class DensityUtil {

	/** 屏幕宽(px)，由getDensity填充 */
	public static int sWidth;

	/**
	 * 读取屏幕宽度，应用启动时调用
	 */
	public static void getDensity(Context context) {
		sWidth = context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * dip 转 px
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest: 3 dp at density 1.5 is 4.5, giving 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 状态栏高度(px)，取不到时为0
	 */
	public static int getStatusBarHeight(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource is not found.
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
