// Stand-in for the Yixia camera SDK's com.yixia.camera.util.DeviceUtils, which no registry serves.
package com.yixia.camera.util;

import android.os.Build;

import java.util.Locale;

public class DeviceUtils {

	/** Whether the device is made by ZTE. */
	public static boolean isZte() {
		return Build.MANUFACTURER.toLowerCase(Locale.US).contains("zte");
	}
}
