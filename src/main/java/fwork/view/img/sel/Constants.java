/*
 * Static state shared by the photo picker adapters: one image loader and one set of display
 * options. RGB_565 takes 2 bytes per pixel, half of ARGB_8888, and EXACTLY decodes down to the
 * target view size.
 */
package fwork.view.img.sel;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 选图界面共用的图片加载器和显示参数
 */
public class Constants {
	public static ImageLoader imageLoader = ImageLoader.getInstance();

	/** 本地缩略图：内存缓存，按控件大小缩小解码 */
	public static DisplayImageOptions image_display_options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
}
