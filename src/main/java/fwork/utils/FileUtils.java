/*
 * Builds paths of the app's working folders and moves images between the media store and files.
 * Every folder helper passes a fixed sub-path to getMineFilePath, so all folders share one root;
 * getRealPath and saveImageToAlbum go through the content resolver.
 */
package fwork.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

/**
 * 应用的文件目录：优先外部存储的应用目录，没有时用内部files目录。返回的目录都以"/"结尾并已创建。
 */
public class FileUtils {

	/**
	 * 应用目录下的子目录
	 * 
	 * @param dirName
	 *            如"/locFiles/"
	 */
	public static String getMineFilePath(Context context, String dirName) {
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		// File places the child under root even with a leading slash, so "/tmp/img/" becomes
		// root/tmp/img; getAbsolutePath drops the trailing separator, which is why "/" is added
		// back.
		File dir = new File(root, dirName);
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/** 临时图片目录 */
	public static String getTmpImgPath(Context context) {
		return getMineFilePath(context, "/tmp/img/");
	}

	/** 临时语音目录 */
	public static String getTmpAmrPath(Context context) {
		return getMineFilePath(context, "/tmp/voice/");
	}

	/** 临时视频目录 */
	public static String getTmpVideoPath(Context context) {
		return getMineFilePath(context, "/tmp/video/");
	}

	/** 下载目录 */
	public static String getTmpPath(Context context) {
		return getMineFilePath(context, "/download/");
	}

	/** 聊天头像目录 */
	public static String getChatAvatar(Context context) {
		return getMineFilePath(context, "/avatar/");
	}

	/** 日志目录 */
	public static String getLogFilePath(Context context) {
		return getMineFilePath(context, "/log/");
	}

	/**
	 * 由图库返回的Uri得到文件路径
	 */
	public static String getRealPath(Context context, Uri uri) {
		// file: URIs already carry the path; other URIs are looked up by their DATA column, giving
		// null when there is no cursor or no row.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * 把图片复制到系统相册
	 */
	public static void saveImageToAlbum(Context context, String imgPath) {
		String uri = null;
		try {
			// insertImage returns null on failure and throws for a missing file; both end in the
			// failure toast.
			uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), imgPath,
					new File(imgPath).getName(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(context, uri != null ? "图片已保存到相册" : "图片保存失败", Toast.LENGTH_SHORT).show();
	}
}
