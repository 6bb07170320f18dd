/*
 * Reports whether the active network is connected, optionally telling the user with a short toast
 * when it is not.
 */
package fwork.net008;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * 网络状态
 */
public class NetUtils {

	/**
	 * 是否有可用网络
	 * 
	 * @param showPrompt
	 *            无网络时是否提示
	 */
	public static boolean checkNetwork(Context context, boolean showPrompt) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, counted as offline; with showPrompt the caller must be on
		// a thread that can show a Toast.
		boolean ok = info != null && info.isConnected();
		if (!ok && showPrompt) {
			Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
		return ok;
	}
}
