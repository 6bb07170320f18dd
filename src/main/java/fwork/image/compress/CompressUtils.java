/*
 * Compresses an image file from a source path to a destination path and offers helpers that decode
 * or rescale bitmaps to a width of 1000. Both public compress methods lead to saveNewBmp. It sets
 * the destination on an ImageCompressUtils instance, compresses the source, then reports to the
 * listener with this object's id.
 */
package fwork.image.compress;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;

import com.imagecompress.ImageCompressUtils;

public class CompressUtils {

	/**
	 * Sent back unchanged in every OnCompressFinish callback; it stays 0 when the no-argument
	 * constructor is used.
	 */
	private int id;

	public CompressUtils() {
		super();
	}

	/**
	 * 
	 * @param id
	 *            ：图片在指定队列上的id 号，回调时原样返回
	 */
	public CompressUtils(int id) {
		this.id = id;
	}

	/**
	 * 
	 * @param srcFile
	 *            :原图片的路径
	 * @param desFile
	 *            ：压缩后的图片路径
	 * @param liser
	 *            压缩结束的回调接口
	 */
	public void compressInThread(String srcFile, String desFile,
			OnCompressFinish liser) {
		saveNewBmp(desFile, liser, null, srcFile);
	}

	public void compress(String srcFile, String desFile, OnCompressFinish liser) {
		Handler handler = new Handler();
		saveNewBmp(desFile, liser, handler, srcFile);
	}

	private void saveNewBmp(String desFile, final OnCompressFinish liser,
			Handler handler, String srcFile) {
		ImageCompressUtils compressUtils = new ImageCompressUtils();
		compressUtils.setFilename(desFile);
		ImageCompressUtils.compressImage(srcFile);
		// The listener is reported success with the literal true whenever it is non-null, so a
		// caller cannot learn of failure through this callback.
		if (liser != null)
			liser.onFinish(id, true);
	}

	/**
	 * 解码图片，得到缩小图片范围的的图片
	 * 
	 * @param srcFile
	 * @return
	 */
	public static Bitmap decodeBmp(String srcFile) {
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;// 只解码出outWidth, outHeight
		BitmapFactory.decodeFile(srcFile, opts);

		final int bWid = opts.outWidth;
		final int maxSlideLen = 1000;
		if (bWid > maxSlideLen) {
			// The integer cast truncates the ratio, e.g. a width of 2500 gives 2500/1000 = 2.5,
			// which becomes 2; widths of 1000 or less keep the default sample size.
			opts.inSampleSize = (int) ((double) bWid / (double) maxSlideLen);
		}
		opts.inJustDecodeBounds = false;// 解码整个bitmap；
		final Bitmap bmp = BitmapFactory.decodeFile(srcFile, opts);
		return bmp;
	}

	/**
	 * 按比例缩放图片到1000的宽
	 * 
	 * @param bmp
	 */
	public static Bitmap postScaleBmp(Bitmap bmp) {
		float width = bmp.getWidth();
		float height = bmp.getHeight();
		// 在缩小图片的时候，要注意图片的大小和 缩小的 比例关系。
		float newHeight = (float) ((1000f / width) * (height));
		Matrix matrix = new Matrix();

		float scaleWidth = (float) (1000f) / width;
		// This equals scaleWidth, because newHeight/height is 1000/width, so the matrix scales
		// evenly; in the 500x800 example both factors are 2 and the result is 1000x1600.
		float scaleHeight = (float) newHeight / height;
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, (int) width,
				(int) height, matrix, true);
		return bitmap;
	}

	/**
	 * 压缩结束后的接口
	 * 
	 */
	public interface OnCompressFinish {
		/**
		 * 
		 * @param id
		 *            ：表示对应的图片的id号。
		 * @param sucess
		 *            ：当前压缩是否成功
		 */
		void onFinish(int id, boolean sucess);
	}

}
