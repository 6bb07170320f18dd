/*
 * Bitmap and stream helpers: crop a bitmap to a centred circle, and copy an input stream into a
 * file.
 */
package fwork.image.rad;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

	/**
	 * 取图片中间的正方形裁成圆形
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		// Shifts the shader so the centred square lands at the origin: a 400x300 bitmap gives size
		// 300 and an x shift of -50; corners outside the circle stay transparent in the ARGB_8888
		// output.
		m.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(m);
		paint.setShader(shader);
		new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return out;
	}

	/**
	 * 把输入流写入文件，成功返回true
	 */
	public static boolean readStream(String destPath, InputStream in) {
		// Only the output file is closed here; the caller still owns and closes in. Any open, read
		// or write error returns false.
		try (OutputStream out = new FileOutputStream(destPath)) {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
