package fwork.image.load11;

import android.content.Context;

import fwork.utils.DataUtils;

import java.io.File;

/**
 * 网络图片在本地缓存中的文件名
 */
public class CacheName {

	/**
	 * The same url always gives the same 32-character md5 name under cache/images; the folder is
	 * created on each call if missing.
	 */
	public static String getCachePath(Context context, String url) {
		File dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
		return new File(dir, DataUtils.md5(url)).getAbsolutePath();
	}
}
