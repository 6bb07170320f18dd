/*
 * Loads chat avatars. setUserImage shows a cached avatar file if one exists. Otherwise it fetches
 * the user's vCard over the shared XMPP connection on a new thread, writes the avatar bytes to
 * that same cache path, and posts the display back through a Handler. getAvatarFile builds the
 * path for both the cache check and the write, so the two agree. isApplicationBroughtToBackground
 * separately checks whether another package's activity is on top.
 */
package com.lornedor.aibaby.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lornedor.aibaby.engine.XmppIMManager;

import fwork.image.rad.ImageUtil;
import fwork.utils.FileUtils;
import fwork.utils.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

public class ChatUtils {

	/**
	 * Reassigned on every setUserImage call. new Handler() binds to the calling thread's Looper,
	 * so setUserImage must run on a thread that has one, normally the UI thread.
	 */
	static Handler handler;

	public static void setUserImage(final Context context, final String user,
			final ImageView iv) {
		handler = new Handler();
		// getAvatarFile appends user and ".dat" to the folder path with no separator added. For
		// example, user "u1" gives the folder path followed by "u1.dat".
		final String file = getAvatarFile(context, user);
		File avatar = new File(file);
		if (avatar.exists()) {
			ViewUtils.setImageSmallFile(iv, file);
		} else {
			// load the avatar from the vCard in the background, then show it on the UI thread
			new Thread() {
				@Override
				public void run() {
					// The blocking network lookup stays off the calling thread. A null or empty
					// result, meaning no avatar or a failure, leaves the image view unchanged.
					final String userImage = getUserImage(context, user);
					if (!TextUtils.isEmpty(userImage)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								File avatar = new File(userImage);
								// The file is checked again because getUserImage can return a path
								// even if writing the stream did not produce a file.
								if (avatar.exists()) {
									ViewUtils.setImageSmallFile(iv, userImage);
								}
							}
						});
					}
				}
			}.start();
		}
	}

	/**
	 * Returns the cache path after writing the avatar bytes. It returns null when the vCard has no
	 * avatar or when loading throws. It blocks on the network, so it belongs off the UI thread.
	 */
	public static String getUserImage(Context context, String user) {
		
		String avatarFile = null;
		XMPPConnection connection = XmppIMManager.getInstance(context).getConnection();
		ByteArrayInputStream bais = null;
		try {
			VCard vcard = new VCard();
			// Registers the vCard IQ provider before load, so the server's reply can be parsed
			// into a VCard.
			ProviderManager.addIQProvider("vCard", "vcard-temp",	new VCardProvider());
			// The JID is user plus "@" plus the connection's service name, for example "u1@"
			// followed by that name. A null connection throws here and is caught below, giving
			// null.
			vcard.load(connection, user + "@" + connection.getServiceName());
			if (vcard == null || vcard.getAvatar() == null)
				return avatarFile;
			bais = new ByteArrayInputStream(vcard.getAvatar());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// bais is non-null only when load succeeded and an avatar exists. The file write happens
		// outside the try, so its failures are not caught here.
		if (bais != null) {
			avatarFile = getAvatarFile(context, user);
			ImageUtil.readStream(avatarFile, bais);
		}
		return avatarFile;
	}

	private static String getAvatarFile(Context context, String user) {
		String path = FileUtils.getChatAvatar(context);
		String avatar = path + user + ".dat";
		return avatar;
	}
	
	 /**
	  * Looks only at the most recent task, via getRunningTasks(1). It is true only when that
	  * task's top activity belongs to another package. An empty task list gives false.
	  */
	 public static boolean isApplicationBroughtToBackground(Context context) {  
	        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
	        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);  
	        if (!tasks.isEmpty()) {  
	            ComponentName topActivity = tasks.get(0).topActivity;  
	            if (!topActivity.getPackageName().equals(context.getPackageName())) {  
	                return true;  
	            }  
	        }  
	        return false;  
	    }  
	
}
