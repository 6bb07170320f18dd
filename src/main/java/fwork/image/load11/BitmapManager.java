/*
 * Process-wide singleton that keeps decoded bitmaps in an LruCache keyed by file path and sized in
 * bytes.
 */
package fwork.image.load11;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * 已解码图片的内存缓存，以文件路径为键
 */
public class BitmapManager {

	private static BitmapManager instance;
	/**
	 * Limit and sizeOf both count bytes: a 256 MB heap limit gives a 32 MB cache, about eight
	 * 1000x1000 ARGB_8888 bitmaps of 4,000,000 bytes; least recently used entries go first.
	 */
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static synchronized BitmapManager getInstance() {
		if (instance == null) {
			instance = new BitmapManager();
		}
		return instance;
	}

	/**
	 * 按采样率解码文件并缓存
	 */
	public void putBitmap(String path, int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 2 halves each side. The key ignores it, so a later put for the same
		// path replaces the bitmap; a failed decode changes nothing.
		opts.inSampleSize = sampleSize;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		if (bmp != null) {
			cache.put(path, bmp);
		}
	}

	public Bitmap getBitmap(String path) {
		return cache.get(path);
	}
}
