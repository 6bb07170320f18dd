/*
 * Loads an image for a View from a URL, using a local cache file so a URL is only downloaded once.
 * run does the blocking work: it resolves the cache path, downloads into a ".tmp" file and renames
 * it into place, then posts OK, FAIL or EXSIT to an AsyncHandler. The handler is created in the
 * constructor and runs handleMessage on that thread's Looper. There the bitmap is read through
 * BitmapManager and shown as the view's image or background. It is shown only if the view's tag
 * still matches taskId, so a view reused for another task is not overwritten by a stale result.
 */
package fwork.image.load11;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lornedor.aibaby.MyApplication;

import fwork.Prefer;
import fwork.view.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 异步图片加载类
 */
@SuppressLint("HandlerLeak")
public class AsyncImageTask implements Runnable {
	private final String TAG = "AsyncImageTask";

	// 下载结果
	public static final int OK = 1; // 下载成功
	/**
	 * These codes travel as Message.what; FAIL goes to doFail, while OK and EXSIT both go to
	 * doSuccess, and only OK plays the animation.
	 */
	public static final int FAIL = 2; // 下载失败
	public static final int EXSIT = 3; // 文件已存在
	private String taskId; // 任务的标识id
	private int failImage = -1; // 加载失败的图片资源id
	private int defaultImage = -1; // 默认图片资源
	private int sampleSize = 1; // 压缩尺寸
	private boolean forBackground = false; // 是否为背景图片
	/**
	 * Checked only once, after the download finishes; a cancelled task sends no message, so the
	 * view and listener are left untouched.
	 */
	private boolean canceled = false; // 是否取消加载。
	private View imageView; // 需要填充图片的控件，ImageView为背景的填充是background
	private AsyncHandler handler = null; // 处理image加载结果的handler
	private String destUrl; // 需要加载的图片URL
	private OnLoadFinishListener liser; // 加载结束的回调监听器
	private Animation animation = null; // 图片加载成功之后显示的动画
	/**
	 * When true, a successful load sets an ImageView's scale type to FIT_XY before the bitmap is
	 * applied.
	 */
	private boolean forHome=false;

	/**
	 * 动态获取映射图片 监听器
	 * 
	 */
	public interface OnLoadFinishListener {
		/**
		 * 图片加载结束的事件
		 * 
		 * @param imageView
		 *            ：加载完毕后需要显示的对应的imageview控件。
		 * @param bmp
		 *            ：在线加载的图片
		 * @param filePath
		 *            ：加载的图片在本地对应的路径，供上层使用
		 */
		public void onLoadFinish(View imageView, Bitmap bmp, String filePath);
	}

	/**
	 * 异步图片加载
	 * 
	 * @param taskId
	 *            加载任务标识
	 * @param imageView
	 *            填充图片的控件，可以ImageView和View(填充背景的控件)
	 * @param url
	 *            图片地址
	 */
	public AsyncImageTask(String taskId, View imageView, String url) {
		this.taskId = taskId;
		if (this.taskId == null || this.taskId.trim().length() == 0) {
			// imageView must be non-null when taskId is blank, since its context is needed to
			// derive the cache path used as the id.
			Context con = imageView.getContext();
			// 如果没有自定义的id号，默认使用该图片在缓存中的名称作为默认的任务标识。
			this.taskId = CacheName.getCachePath(con, url);
		}
		if (imageView != null) {
			this.imageView = imageView;
			// The tag marks which task last claimed this view; doSuccess compares it with taskId
			// to drop results for views that have since been rebound.
			this.imageView.setTag(this.taskId);
		}
		this.destUrl = url;
		// A Handler built with no arguments binds to the current thread's Looper, so the task must
		// be constructed on a thread that has one, normally the UI thread, for the view updates in
		// handleMessage.
		handler = new AsyncHandler();
	}

	/**
	 * 异步图片 加载
	 * 
	 * @param move
	 *            需要加载图片的 控件
	 * @param url
	 *            需要加载的url
	 */
	public AsyncImageTask(View move, String url) {
		this(null, move, url);
	}

	/**
	 * 异步图片加载
	 * 
	 * @param move
	 *            加载图片的控件
	 * @param url
	 *            图片的地址
	 * @param listener
	 *            加载完毕时的回调接口
	 */
	public AsyncImageTask(View move, String url, OnLoadFinishListener listener) {
		this(move, url, listener, 1);

	}

	/**
	 * 异步图片加载
	 * 
	 * @param move
	 *            加载图片的控件
	 * @param url
	 *            图片的地址
	 * @param listener
	 *            加载完毕时的回调接口
	 * @param sampleSize
	 *            对图片进行缩放的比例系数,内存优化设置
	 */
	public AsyncImageTask(View move, String url, OnLoadFinishListener listener,
			int sampleSize) {
		// Passing a null id makes the cache path of the URL the task id.
		this(null, move, url);
		this.liser = listener;
		this.sampleSize = sampleSize;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	public boolean isForHome() {
		return forHome;
	}

	public void setForHome(boolean forHome) {
		this.forHome = forHome;
	}


	public int getDefaultImage() {
		return defaultImage;
	}

	/**
	 * 设置默认图片
	 * 
	 * @param defaultImage
	 *            默认图片的资源id
	 */
	public void setDefaultImage(int defaultImage) {
		this.defaultImage = defaultImage;
	}

	public int getFailImage() {
		return failImage;
	}

	/**
	 * 设置图片加载失败时显示的图片
	 * 
	 * @param failImage
	 *            加载失败的图片资源id
	 */
	public void setFailImage(int failImage) {
		this.failImage = failImage;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(int sampleSize) {
		// Zero or negative values are ignored and the previous sample size is kept.
		if (sampleSize > 0)
			this.sampleSize = sampleSize;
	}

	public boolean isForBackground() {
		return forBackground;
	}

	public void setForBackground(boolean forBackground) {
		this.forBackground = forBackground;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public View getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		// Unlike the constructor, this does not tag the view, so doSuccess compares taskId with
		// whatever tag the view already carries.
		this.imageView = imageView;
	}

	public String getDestUrl() {
		return destUrl;
	}

	public void setDestUrl(String destUrl) {
		this.destUrl = destUrl;
	}

	public AsyncHandler getHandler() {
		return handler;
	}

	public void setHandler(AsyncHandler handler) {
		this.handler = handler;
	}

	public Animation getAnimation() {
		return animation;
	}

	/**
	 * 设置图片加载成功之后显示的动画效果
	 * 
	 * @param animation
	 *            动画播放effect
	 */
	public void setAnimation(Animation animation) {
		this.animation = animation;
	}

	@Override
	public void run() {
		// 获取图片在本地缓存中存在的路径
		String destPath = CacheName
				.getCachePath(imageView.getContext(), destUrl);
		File dest = new File(destPath);
		Message msg = new Message();// 获取消息实体
		// Only the final cache file counts as cached; downloading into a ".tmp" sibling and
		// renaming afterwards means a partial download never sits at destPath and is never taken
		// for a cached image.
		if (!dest.exists()) {
			boolean res = download(destUrl, destPath + ".tmp");
			if (res) {
				File tmp = new File(destPath + ".tmp");
				tmp.renameTo(dest);
				msg.what = AsyncImageTask.OK;
				msg.obj = destPath;// 图片路径
			} else {
				msg.what = AsyncImageTask.FAIL;
				// Removes any partly written temp file so the next attempt starts clean.
				deleteTemp(destPath + ".tmp"); // 删除缓存文件
			}
		} else { // 图片文件已经存在
			msg.what = AsyncImageTask.EXSIT;
			msg.obj = destPath;// 图片路径
		}
		if (!canceled) {
			// 未取消则发送加载结果
			handler.sendMessage(msg);
		} else {
			deleteTemp(destPath + ".tmp"); // 删除缓存文件
		}
	}

	private void deleteTemp(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	// 耗时操作，可以在异步调用
	private boolean download(String imageUrl, String destPath) {
		// 删除此前的残留文件
		deleteTemp(destPath);
		// Stays false unless the server answers HTTP 200 and the whole body is copied to the file.
		boolean isOk = false;
		URL url = null; // 请求的url
		HttpURLConnection conn = null; // 连接
		OutputStream out = null; // 图片流
		try {
			url = new URL(imageUrl); // 初始化url
			conn = (HttpURLConnection) url.openConnection(); // 创建连接
			// Connection attempts give up after 20 seconds; reads may take up to 5 minutes.
			conn.setConnectTimeout(20 * 1000);// 连接时间
			conn.setReadTimeout(5 * 60 * 1000);// 读取时间
			conn.setDoInput(true); // 设置允许输入
			// 有会话id时在cookie中附带
			String sid =Prefer.getInstense(MyApplication.context).getString("jsessionId", "");
			if (!TextUtils.isEmpty(sid)) {
				conn.setRequestProperty("Cookie", "JSESSIONID=" + sid);
			}
			conn.setRequestProperty("Accept-Language", "zh-cn");
			conn.setRequestProperty(
					"User-Agent",
					"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect(); // 连接
			// Any other status writes nothing and returns false, which makes run report FAIL and
			// delete the temp file.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream(); // 读取的输入流
				byte[] buffer = new byte[1024];// 字节流
				int len = 0;
				out = new FileOutputStream(destPath);// 实例化图片流将请求读取到的图片放入文件流中
				// Copies the body in 1024-byte chunks until read returns -1 at end of stream.
				while ((len = in.read(buffer)) != -1) { // 向out写出图片
					out.write(buffer, 0, len);
				}
				isOk = true; // 下载图片成功
			} else {
				Log.d(TAG,
						"the respond code is ---> " + conn.getResponseCode());
				Log.d(TAG, "the url is:" + imageUrl);
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException ---> " + e.toString());
			isOk = false;
		} catch (IOException e) {
			isOk = false;
			Log.d(TAG, "IOException ---> " + e.toString());
		} catch (Exception e) {
			isOk = false;
			Log.d(TAG, "Exception ---> " + e.toString());
			e.printStackTrace();
		} finally {// 添加finally快，保证最后能够关闭连接
			try {
				// The file stream is flushed and closed before the connection is dropped; an
				// IOException here is only logged and does not change the result.
				if (out != null) {
					out.flush();
					out.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				Log.d(TAG, e.toString());
			}
		}
		return isOk;
	}

	final class AsyncHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {// 收到消息之后的处理方法
			// Every code other than FAIL, meaning both OK and EXSIT, is treated as a success
			// carrying the image path in msg.obj.
			switch (msg.what) {
			case FAIL:
				doFail(msg);
				break;
			default:
				//默认对于主页需要伸展图片充满屏幕
				if (forHome) {
					if (imageView instanceof ImageView) {
						ImageView iv = (ImageView) imageView;
						 iv.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}
				doSuccess(msg);
				break;
			}
		}

		private void doFail(Message msg) {

			// -1 means no fail image was set, and then nothing changes; for a non-background
			// target only an ImageView receives the resource.
			if (forBackground && failImage != -1) {// 背景图片设置
				imageView.setBackgroundResource(failImage);
			} else if (!forBackground && failImage != -1) {
				if (imageView instanceof ImageView) {
					((ImageView) imageView).setImageResource(failImage);
				} 
			}
		}

		private void doSuccess(Message msg) {
			String imgPath = (String) msg.obj; // 获取返回的图片路径。
			// Registers the file with BitmapManager at this task's sample size, then fetches the
			// bitmap back by its path.
			BitmapManager.getInstance().putBitmap(imgPath, sampleSize);
			File file = new File(imgPath);
			// Files under 10 bytes are treated as unusable: neither the view nor the listener is
			// touched.
			if (file.exists() && file.length() >= 10) {
				Bitmap bmp = BitmapManager.getInstance().getBitmap(imgPath);
				String tag = (String) imageView.getTag();
				// The view is updated when its tag still equals taskId, or when it is untagged and
				// a bitmap was obtained.
				if ((bmp != null && tag == null) || tag.equals(taskId)) {
					if (forBackground) {// 背景图片设置
						imageView.setBackgroundDrawable(new BitmapDrawable(bmp));
					} else if (!forBackground) {
						if (imageView instanceof ImageView) {
							((ImageView) imageView).setImageBitmap(bmp);
						} else if (imageView instanceof ZoomImageView) {
							((ZoomImageView) imageView).setImageBitmap(bmp);
						}
					}
					// Only fresh downloads animate; images already in the cache (EXSIT) appear
					// without the effect.
					if (msg.what == OK && animation != null) {
						imageView.setAnimation(animation);
						animation.start();
					}
				}
				// The listener runs even when the view was skipped for a tag mismatch, and bmp may
				// be null here.
				if (liser != null) {
					// 根据处理该回调，对图片数据进行解析，只能取到原始大小的图片路径
					liser.onLoadFinish(imageView, bmp, imgPath);
				}

			}
		}
	}
}
