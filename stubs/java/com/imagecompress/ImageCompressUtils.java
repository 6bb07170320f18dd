// Stand-in for the com.imagecompress image compression library (not served by any registry): a small
// working replacement. It decodes an image no wider than 1000 px (CompressUtils' decode and scale
// steps), turns it by the given angle and writes it as JPEG to the file set with setFilename.
package com.imagecompress;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import fwork.image.compress.CompressUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageCompressUtils {

	/** JPEG quality of the written file */
	private static final int QUALITY = 80;

	/** Where the next compressImage writes (shared, as the callers set it on one object and call the static method). */
	private static String sFilename;

	public void setFilename(String destPath) {
		sFilename = destPath;
	}

	public static void compressImage(String srcPath) {
		compressImage(srcPath, 0);
	}

	/**
	 * @param rotation clockwise degrees
	 */
	public static void compressImage(String srcPath, int rotation) {
		Bitmap bmp = CompressUtils.decodeBmp(srcPath);
		if (bmp.getWidth() > 1000) {
			bmp = CompressUtils.postScaleBmp(bmp);
		}
		if (rotation % 360 != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		try (OutputStream out = new FileOutputStream(sFilename)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
