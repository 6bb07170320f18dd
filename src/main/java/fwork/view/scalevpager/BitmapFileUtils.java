/*
 * Writes a Bitmap to a file as JPEG at quality 90, creating or overwriting it. The stream is
 * closed even when compressing or flushing throws, and the IOException goes to the caller.
 */
package fwork.view.scalevpager;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片保存
 */
public class BitmapFileUtils {
	/** 以JPEG保存到文件 */
	public static void saveBitmap(File file, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} finally {
			out.close();
		}
	}
}
