/*
 * Reports usable external storage space in whole megabytes, rounded down by integer division.
 */
package fwork.utils;

import android.os.Environment;

/**
 * 存储卡信息
 */
public class SDCardInfo {

	/**
	 * 外部存储剩余空间(MB)
	 */
	public static long getSDFreeSize() {
		return Environment.getExternalStorageDirectory().getUsableSpace() / 1024 / 1024;
	}
}
