/*
 * Static helpers for Android views, in three groups. One group sizes list, grid and expandable
 * list views to the full height of their content by measuring rows from the adapter and writing
 * the sum into the layout params. Another sets TextView text after filtering out null values and
 * turning the text into HTML spans. The rest load images from URLs, file ids or local paths:
 * ImageView targets go to the shared ImageLoader singleton, and other views get an AsyncImageTask
 * on the TaskQueue singleton. File ids become URLs as NetData.imgAction plus the id plus an
 * extension looked up from the content type.
 */
package fwork.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.parser.ParseMsgUtil;
import com.lornedor.aibaby.utils.MyViewUtils;

import fwork.image.load11.AsyncImageTask;
import fwork.image.load11.TaskQueue;
import fwork.net008.NetData;
import fwork.view.ZoomImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class ViewUtils {
	/**
	 * 适配ListView在ScrollView嵌套中的高度
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren0(Context mContext,ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		// With no adapter there is nothing to measure, so the view keeps its current height.
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			// A null convertView makes the adapter build a fresh row each time, so every row is
			// measured on its own.
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both dimensions, so wrapping text reports a
			// single line; the tvName correction below adds the missing lines back.
			listItem.measure(0, 0); // 计算子项View 的宽高
			int mHeight=listItem.getMeasuredHeight();
			// Each row layout must contain a TextView with id tvName, or the getPaint call below
			// throws a NullPointerException.
			TextView tvName=(TextView)listItem.findViewById(R.id.tvName);

			// 名称超出可用宽度时，按多出的行数增加高度
			TextPaint tPaint = tvName.getPaint();
			float measureTextWidth = tPaint.measureText(tvName.getText().toString());
			// Available width is DensityUtil.sWidth minus 123dp in pixels; for example, a width of
			// 1080 at density 3 gives 1080 - 369 = 711.
			int w=DensityUtil.sWidth-DensityUtil.dip2px(mContext,130-7);
			if(measureTextWidth > w){
				// Adds one line height for each whole multiple of w in the text width: a width of
				// 1500 against 711 gives 1500 / 711 = 2 extra lines, truncated by the int cast.
				mHeight+=tvName.getLineHeight()*((int)(measureTextWidth/w));
			}
			totalHeight += mHeight; // 统计所有子项的总高度
		}

		// The list must already have layout params; the height is written into that same object
		// and set back.
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
	/**
	 * 适配ListView在ScrollView嵌套中的高度
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		// Same sum as the method above, but each row's measured height is used as it is, with no
		// text-wrap correction.
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			int mHeight=listItem.getMeasuredHeight();
			totalHeight += mHeight; // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
	/**
	 * 适配GridView在ScrollView嵌套中的高度
	 * @param gridView
	 */
	public static void setGridViewHeightBasedOnChildren(GridView gridview,int columns) {  
        // 获取GridView对应的Adapter  
		ListAdapter listAdapter = gridview.getAdapter();
        if (listAdapter == null) {  
            return;  
        }
        int totalHeight = 0;
        int count = listAdapter.getCount();  
        // Rows are count / columns rounded up: 7 items in 3 columns gives 2 + 1 = 3 rows. columns
        // must be above zero, or the division throws.
        int rows = count / columns;  
        if (count % columns != 0) {  
            rows += 1;  
        }
          
        for (int i = 0; i < rows; i++) { // 每行取一项的高度累加  
            // Row i is measured using the item at adapter position i, so positions 0 to rows - 1
            // stand in for the rows.
            View listItem = listAdapter.getView(i, null, gridview);  
            listItem.measure(0, 0); // 计算子项View 的宽高  
            totalHeight += listItem.getMeasuredHeight(); // 统计所有行的总高度  
        }
          
        ViewGroup.LayoutParams params = gridview.getLayoutParams();  
        // Only the row heights are summed; no spacing term is added.
        params.height = totalHeight;  
        gridview.setLayoutParams(params);  
    }  

	public static void setExpListViewHeightBasedOnChildren(
			ExpandableListView listView) {
		// 获取ListView对应的Adapter
		ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getGroupCount(); i++) { // 遍历所有分组
			View listItem = listAdapter.getGroupView(i, true, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			// Each group header counts as a fixed 41dp converted to pixels, whatever its measured
			// height.
			totalHeight += DensityUtil.dip2px(listView.getContext(), 41); // 分组项按固定高度计算
			// Children add height only while their group is expanded, so the method has to run
			// again after a group expands or collapses.
			if (listView.isGroupExpanded(i)) {
				for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
					try {
						// The group view is passed as the child's parent; if a child throws, the
						// error is printed and that child adds no height.
						View subItem = listAdapter.getChildView(i, j, true, null, (ViewGroup) listItem);
						subItem.measure(0, 0); // 计算子项View 的宽高
						totalHeight += subItem.getMeasuredHeight(); // 统计所有子项的总高度
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// params.height最后得到整个ListView完整显示需要的高度
		params.height = totalHeight;
		
		listView.setLayoutParams(params);
		
	}
	
	//隐藏软键盘
		public static void hideKeyBroad(Context context,EditText et){
			// The EditText's window token tells the input method manager which window's keyboard
			// to close.
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0); 
		}
		
		/**
		 * Opens the connection and decodes on the calling thread, so it must run off the Android
		 * main thread. It returns null on a bad URL, an I/O error, or data that is not a decodable
		 * image.
		 */
		public static Bitmap getBitmapFromUrl(String imgUrl) {
			Bitmap bitmap = null;
			try {
				URL url = new URL(imgUrl);
				URLConnection conn = url.openConnection();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				bitmap = BitmapFactory.decodeStream(bis);
				bis.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;

		}
		
		/**
		 * 配合TextView
		 * @param tv 显示的textview
		 * @param str 需要显示的内容
		 */
		public static void setText(TextView tv, Spanned str) {
			// A null Spanned leaves the TextView's current text in place.
			if (str != null) {
				tv.setText(str);
			}
		}
		
		/**
		 * 配合TextView
		 * 
		 * @param tv
		 *            显示的textview
		 * @param content
		 *            需要显示的内容
		 */
		public static void setText(TextView tv, int content, Context context) {
			// The int becomes its decimal string and goes through the String path with showNull
			// true.
			setText(tv, content + "", context);
		}
		
		/**
		 * 配合TextView
		 * 
		 * @param tv
		 *            显示的textview
		 * @param str
		 *            需要显示的内容
		 */
		public static void setText(TextView tv, String str, Context context) {
			setText(tv, str, true, context);
		}
		/**
		 * 配合TextView
		 */
		public static void setText(TextView tv, String str,boolean showNull, Context context) {
			// Null and the word "null" in any case count as missing; with showNull false the old
			// text stays, otherwise the view is cleared.
			if (str == null || "null".equalsIgnoreCase(str)) {
				if (!showNull) {
					return;
				}
				str = "";
			}
			// Also strips every lowercase "null" substring, so "nullabc" becomes "abc".
			str = str.replaceAll("null", "");
			// Text with a <p> tag is parsed by Html.fromHtml; any other text is converted by
			// ParseMsgUtil.convetToHtml with the context.
			if (str.contains("<p>")) {
				tv.setText(Html.fromHtml(str));
			} else {
				tv.setText(ParseMsgUtil.convetToHtml(str, context));
			}
		}
		
		/**
		 * 配合ImageView
		 * 
		 * @param iv
		 *            显示的ImageView
		 * @param resId
		 *            需要显示的icon icon的id
		 */
		public static void setImage(ImageView iv, int resId) {
			iv.setImageResource(resId);
		}
		/**
		 * 设置手机相关的图像
		 * @param iv
		 * @param phone
		 * @param session
		 */
		public static void setPhoneImage(View iv, String phone,String session) {
			// Only the part before the first underscore is sent, so "123_4" becomes "123"; phone
			// must not be null.
			if(phone.contains("_")){
				phone=phone.substring(0,phone.indexOf("_"));
			}
			String url = NetData.avatarAction + "?phone=" + phone+"&picType="+2;
			TaskQueue.getInstance().addTask(
					new AsyncImageTask(session, iv, url));
		}
		/**
		 * 加载网络图片
		 * @param iv 内部是ImageView或者其它View
		 * @param url 图片URL
		 */
		public static void setImage(View iv, String url) {
			// Queued with no listener and sample 1.
			TaskQueue.getInstance().addTask(
					new AsyncImageTask(iv, url, null, 1));
		}
		/**
		 * 加载网络图片
		 * @param iv 内部是ImageView或者其它View
		 * @param value 包含URL的对象
		 */
		public static void setImage(View iv, Picture value) {
			setImage(iv, value, 1, null);
		}
		/**
		 * 加载网络图片
		 * @param iv 内部是ImageView或者其它View
		 * @param value 包含URL的对象
		 * @param sample 采样的压缩率 若为1，则没大压缩，只用作异步加载 若为4，通常为1/4
		 */
		public static void setImage(View iv, Picture value,int sample,AsyncImageTask.OnLoadFinishListener listener) {
			// A null picture is ignored, and the view is left as it is.
			if(value!=null){
				String url=getImageUrl(value);
				TaskQueue.getInstance().addTask(
						new AsyncImageTask(iv, url,listener, sample));
			}
		}
		
		public static void setSmallImage(View iv, Picture value) {
			setSmallImage(iv, value, null);
		}
		public static void setSmallImage(View iv, Picture value,AsyncImageTask.OnLoadFinishListener listener) {
			// value must not be null; the small URL falls back to the full file URL.
			String url=getSmallImageUrl(value);
			setImage(iv,url,1 ,listener);
		}
		
		public static void setImage(View iv, Picture value,AsyncImageTask.OnLoadFinishListener listener) {
			// The picture's file URL is used as the file id and goes through the id-to-URL path
			// with sample 1.
			setImage(iv, value.getFileUrl(), value.getFileType(), listener);
		}
		
		public static void setImage(View iv, String fileId, String type,int sample) {
			setImage(iv, fileId, type, sample,null);
		} 
		
		public static void setImage(View iv, String smallUrl,String fileUrl, String type) {
			//没有缩略图时，用原图按采样率5压缩显示
			if(TextUtils.isEmpty(smallUrl)){
				// With no thumbnail, the full file is loaded with sample 5 to reduce its size.
				setImage(iv, fileUrl, type, 5);
			}else{
				setImage(iv,smallUrl,type);
			}
        }
		
		public static void setImage(View iv, String fileId, String type) {
			setImage(iv, fileId, type,1 ,null);
		}
		/**
		 * 设置大图，带监听
		 * @param iv
		 * @param fileId
		 * @param type
		 * @param listener
		 */
		public static void setImage(View iv, String fileId, String type,AsyncImageTask.OnLoadFinishListener listener) {
			setImage(iv, fileId, type,1 ,listener);
		}
		
		/**
		 * 加载网络图片
		 * 
		 * @param iv
		 *            内部是ImageView或者其它View
		 * @param fileId
		 * @param type
		 *            文件类型
		 * @param sample
		 *            采样的压缩率
		 */
		public static void setImage(View iv, String fileId, String type,int sample,AsyncImageTask.OnLoadFinishListener listener) {
			// An empty id does nothing, so the view keeps whatever it shows.
			if (TextUtils.isEmpty(fileId)) {
				return;
			}
			String url = getImageUrl(fileId, type);
			setImage(iv, url, sample,listener);
		}
		
		public static void setImage(View iv, String url ,int sample,final AsyncImageTask.OnLoadFinishListener listener) {
			if(!TextUtils.isEmpty(url)){
				// In the ImageView branch the listener is called when the image loader has the
				// bitmap, with the file of its disk cache as the path.
				if (iv instanceof ImageView) {
					ImageView iv1=(ImageView)iv;
					// The sample goes into options of this display's own; the shared
					// MyViewUtils.opts stay as built.
					ImageLoader.getInstance().displayImage(url, iv1, MyViewUtils.sampled(MyViewUtils.opts, sample),
							listener == null ? null : new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									listener.onLoadFinish(view, loadedImage, ImageLoader.getInstance().getDiskCache().get(imageUri).getPath());
								}
							});
				}else{
					// Views that are not ImageViews get an AsyncImageTask carrying the URL,
					// listener and sample.
					TaskQueue.getInstance().addTask(
							new AsyncImageTask(iv, url,listener, sample));
				}
			}
		}
		
		//获取小图地址，没有小图时用原图地址
		public static String getSmallImageUrl(Picture value){
			// value must not be null.
			String path=value.getSmallFileUrl();
			if(TextUtils.isEmpty(path)){
				path=value.getFileUrl();
			}
			// When both URLs are empty, getImageUrl returns "".
			return getImageUrl(path, value.getFileType());
		}
		
		
		public static String getImageUrl(Picture value){
			String path="";
			// An image type of 1 means a picture chosen on the device, shown from its local
			// address; any other type is built as a remote URL from the file id.
			if(value.getImageType()==1){//选择的本地图片
				path=value.getLocAddress();
			}else {
				path=getImageUrl(value.getFileUrl(), value.getFileType());
			}
			return path;
		}
		
		public static String getImageUrl(String fileId, String type) {
			if(TextUtils.isEmpty(fileId)){
				return "";
			}
			// For example, id "abc" with type "image/png" gives NetData.imgAction + "abc.png".
			String url = NetData.imgAction + fileId + "."+ getExtFromContentType(type);
			return url;
		}
		
		public static String getExtFromContentType(String contentType) {
			// The lookup map is rebuilt on every call; several content types share an extension,
			// such as both jpeg forms mapping to "jpg".
			Map<String, String> value = new HashMap<String, String>();
			value.put("application/msword", "doc");
			value.put("application/x-ppt", "ppt");
			value.put("application/x-xls", "xls");
			value.put("application/vnd.ms-excel", "xls");
			value.put("application/pdf", "pdf");
			value.put("text/plain", "txt");
			value.put("image/jpg", "jpg");
			value.put("image/jpeg", "jpg");
			value.put("video/mp4", "mp4");
			value.put("image/png", "png");
			value.put("image/gif", "gif");
			value.put("application/x-jpg", "jpg");
			value.put("application/x-png", "png");
			value.put("application/x-bmp", "bmp");

			String type = value.get(contentType);
			// A null or unlisted content type falls back to "jpg".
			if (type == null) {
				type = "jpg";
			}
			return type;
		}
		
		public static boolean setImageFile(ZoomImageView iv, String pathName) {
			try {
				File f = new File(pathName);
				// A missing file leaves the view unchanged and still returns true; false comes
				// only from an exception.
				if (f.exists()) {
					iv.setImageBitmap(getBmpFromFile(pathName, -1));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		public static boolean setImageFile(ImageView iv, String pathName) {
			try {
				File f = new File(pathName);
				if (f.exists()) {
					iv.setImageBitmap(getBmpFromFile(pathName, -1));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		public static boolean setImageAsynSmallFile(ImageView iv, String pathName) {
			try {
				
				// Decodes with a 600-pixel bound on the calling thread; it returns false only if
				// an exception is thrown.
				iv.setImageBitmap(getImageSmallFile(pathName));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		public static boolean setImageSmallFile(ImageView iv, String pathName) {
			try {
				if(pathName.startsWith("http")){
					ImageLoader.getInstance().displayImage(pathName,iv);
				}else if(pathName.startsWith("file://")){
					ImageLoader.getInstance().displayImage(pathName,iv);
				}else{
					ImageLoader.getInstance().displayImage("file://"+pathName,iv);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		public static Bitmap getImageSmallFile(String pathName) {
				return getBmpFromFile(pathName, 600);//最大600设置大小
		}
	  
		/**
		 * 解析文件到bitmap
		 * @param pathName 文件路径
		 * @param width 最大宽高，据此计算采样率
		 * @return
		 */
		public static Bitmap getBmpFromFile(String pathName,int width){
			try{
			// A width of zero or less skips the bounds pass and decodes at full size.
			if (width > 0) {// 若设置 -1，不压缩
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// The bounds-only pass fills outWidth and outHeight without allocating pixels.
				BitmapFactory.decodeFile(pathName, options);// 此时返回bm为空
				
				int wid=options.outWidth;
				int hei=options.outHeight;
				int rateX = 1;//采样率
				if(wid>width){
					rateX = wid / width;
				}
				// The height check runs last and overrides the width ratio: 3000x4000 with a limit
				// of 600 gives 5, then 6. The decoder rounds a sample size of 6 down to 4, giving
				// 750x1000.
				if(hei>width){
					rateX = hei / width;
				}
				options.inSampleSize = rateX;// 设置缩放比例,数值越大，图片越小
				
				// 注意，此次必须把 options.inJustDecodeBounds 设回 false
				options.inJustDecodeBounds = false;

				try {
					Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
					// If decoding returns null, getWidth throws; the exception is caught and the
					// method returns null.
					Log.d("图片宽度", bitmap.getWidth()+"");
					return  bitmap;
				} catch (Exception e) {
					e.printStackTrace();
				}
	  
			} else {
				return  BitmapFactory.decodeFile(pathName);
			}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Reached whenever a decode fails or throws.
			return null;
		}
		public static void setImage2(View iv, String url, int sample,ImageLoadingListener loadingListener) {
			if(!TextUtils.isEmpty(url)){
				// iv must be an ImageView, or the cast throws; the shared MyViewUtils.opts are
				// used as they are, with the caller's loading listener.
				ImageView iv1=(ImageView)iv;
				ImageLoader.getInstance().displayImage(url, iv1, MyViewUtils.opts,loadingListener);
			}
		}
}
