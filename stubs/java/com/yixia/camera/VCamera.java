// Stand-in for the Yixia camera SDK's com.yixia.camera.VCamera, which no registry serves.
// It keeps the video cache folder the app sets, for the recorder to read back.
package com.yixia.camera;

import android.content.Context;

import java.io.File;

public class VCamera {

	private static String sVideoCachePath;

	public static void setVideoCachePath(String path) {
		sVideoCachePath = path;
	}

	public static String getVideoCachePath() {
		return sVideoCachePath;
	}

	/** Makes sure the video cache folder exists. */
	public static void initialize(Context context) {
		new File(sVideoCachePath).mkdirs();
	}
}
