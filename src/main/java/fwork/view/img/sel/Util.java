/*
 * Helpers for the photo picker: the folder name of an image path, and a load listener that fades
 * images in on first display.
 */
package fwork.view.img.sel;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Util {

	/** 图片所在文件夹的名字，如 "/sdcard/DCIM/Camera/a.jpg" → "Camera" */
	public static String getDir(String path) {
		// The path needs a parent folder; a bare file name has none and fails here.
		return new File(path).getParentFile().getName();
	}

	/**
	 * 每张图第一次显示时淡入，之后直接显示
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Static and synchronized, so all listeners on all loader threads share one record; it is
		 * never cleared, so each URI fades once per process.
		 */
		private static final Set<String> shown = Collections.synchronizedSet(new HashSet<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// add is true only the first time a URI is seen; a failed load is skipped.
			if (loadedImage != null && shown.add(imageUri)) {
				FadeInBitmapDisplayer.animate(view, 500);
			}
		}
	}
}
