/*
 * Downloads a file from a network URL on a background thread and reports progress in a single
 * status-bar notification. downAndNotify first builds the notification and starts a monitor
 * thread, then starts the download thread. The two threads share the percent field: the download
 * raises it from 0 toward 100, or sets it to -1 on failure. The monitor posts that value once a
 * second until it reaches 100 or -1. It then turns the notification into a tap-to-open entry for
 * the saved file, or into a failure entry. An .apk is also opened for installation as soon as its
 * download loop ends.
 */
package fwork.view;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.ui.act.more.MoreSettingActivity;

import fwork.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * 后台下载，通知栏显示进度
 */
@SuppressLint("HandlerLeak")
public class NotifyDownload {
	private static final String TAG = "LogU";
	private Context mContext;
	/**
	 * percent is the value the monitor thread polls, with -1 meaning failure; downsize is the
	 * running byte count it is computed from.
	 */
	private int percent, downsize;
	private NotificationManager mNotifyManager;
	private Notification.Builder mBuilder;
	/**
	 * Every notify call uses this id, so each update replaces the same notification instead of
	 * adding a new one.
	 */
	protected static final int ID = 0;

	private File tmpDownFile;
	private String fileExt, fileName;

	public NotifyDownload(Context cxt) {
		mContext = cxt;
	}

	public void downAndNotify(final String strPath) {
		percent = 0;
		// The manager and builder must exist before the download starts, since the monitor thread
		// started here reads them.
		initNotifyBar();// 通知信息栏的初始化

		new Thread() { // 下载
			public void run() {
				try {
					doDownloadTheFile(strPath);
				} catch (Exception e) {
					e.printStackTrace();
					// Setting -1 here is what ends the monitor loop and switches the notification
					// to its failure entry.
					percent = -1; // 下载失败
				}
			};
		}.start();
	}
	
	// 通知信息栏的初始化
	private void initNotifyBar() {
		mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(mContext);

		// 设置通知栏标题
		mBuilder.setAutoCancel(false).setOngoing(false).setContentTitle("文件下载").setContentText("0%").setSmallIcon(R.drawable.ic_launcher);

		// 监听下载
		new Thread(new Runnable() {
			public void run() {
				// Polls once a second rather than on every chunk, so a fast download posts few
				// notification updates.
				while (percent < 100 && percent != -1) {
					mBuilder.setProgress(100, percent, false);
					mBuilder.setContentText(percent + "%");
					mNotifyManager.notify(ID, mBuilder.build());

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.d(TAG, "sleep failure");
					}
				}
				boolean bCancel = false;
				
				String title;
				// 下载完成,进行安装
				Intent intent;
				// tmpDownFile is the file that getTmpFilePath set during the download; tapping the
				// entry views it with the type from getMIMEType.
				if (percent != -1) {
					intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					String type = getMIMEType(tmpDownFile);
					intent.setDataAndType(Uri.fromFile(tmpDownFile), type);
					title = "下载完成，点击安装";
				}// 下载失败
				else {
					// Only the failure entry is cleared when tapped; the success entry keeps the
					// auto-cancel off set at the start.
					bCancel = true;
					intent = new Intent(mContext, MoreSettingActivity.class);
					title = "下载失败，请稍后重试";
				}

				PendingIntent contentItent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				// A maximum of zero removes the progress bar from the final entry.
				mBuilder.setContentText(title).setProgress(0, 0, false).setContentIntent(contentItent).setAutoCancel(bCancel);
				mNotifyManager.notify(ID, mBuilder.build());
			}
		}).start();
	}

	/**
	 * 下载文件
	 * 
	 * @param strPath
	 * @throws Exception
	 */
	public void doDownloadTheFile(String strPath) throws Exception {
		if (URLUtil.isNetworkUrl(strPath)) {
			URL myURL = new URL(strPath);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			// getContentLength returns -1 when the length is unknown, and no percentage could be
			// computed then, so that case counts as a failure.
			int totalsize = conn.getContentLength();
			if (is == null || totalsize == -1) {
				percent = -1; 
			} else {
				// The connection's URL, not the string passed in, supplies the name, so the
				// extension comes from the address the connection ended on.
				URL url = conn.getURL();
				File myTempFile = getTmpFilePath("" + url);
				Log.i(TAG, "下载路径==>>>" + myTempFile);
				FileOutputStream fos = new FileOutputStream(myTempFile);
				byte buf[] = new byte[8192];

				while (true) {
					int numread = is.read(buf);
					downsize += numread;
					if (numread <= 0) {
						Log.i(TAG, "getDataSource() Download ok...");
						break;
					} else {
						fos.write(buf, 0, numread);
						// For example, 4096 bytes read of 16384 gives 0.25 times 100, so 25; the
						// cast truncates, and the value reaches 100 only when every byte is in.
						percent = (int) (((float) (downsize) / totalsize) * 100);// 下载百分比
					}
				}

				// For an .apk this starts the installer at once, separately from the later
				// notification tap.
				openFile(myTempFile);

				try {
					is.close();
					fos.close();
				} catch (Exception ex) {
					Log.e("LogU", "getDataSource() error: " + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * 获取下载文件的本地路径
	 * 
	 * @param strPath
	 * @return
	 */
	private File getTmpFilePath(String strPath) {
		// The extension is the text after the last dot, lower-cased, so a URL ending in /app.APK
		// gives apk, and the file becomes the package name plus _update.apk in the temp directory.
		fileExt = strPath.substring(strPath.lastIndexOf(".") + 1, strPath.length()).toLowerCase(Locale.CHINA);
		fileName = mContext.getPackageName() + "_update";
		String path = FileUtils.getTmpPath(mContext);
		tmpDownFile = new File(path, fileName + "." + fileExt);
		
		// Any earlier download with the same name is removed, so each update reuses one fixed
		// file.
		if(tmpDownFile.exists()){
			tmpDownFile.delete();
		}
		return tmpDownFile;
	}

	private void openFile(File f) {
		if (f.toString().endsWith("apk")) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			String type = getMIMEType(f);
			intent.setDataAndType(Uri.fromFile(f), type);
			mContext.startActivity(intent);
		}
	}

	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();

		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase(Locale.CHINA);

		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}

		// Every branch but apk yields only a top-level type, so the wildcard subtype is appended
		// here.
		if (!end.equals("apk")) {
			type += "/*";
		}
		return type;
	}

}
