/*
 * Lets the user pick photos from the device's JPEG and PNG images, grouped by the name of each
 * image's parent folder. A background thread queries MediaStore newest first and fills mGruopMap,
 * then posts SCAN_OK to mHandler, which builds the folder list and grid adapter on the UI thread.
 * Tapping a folder opens ShowImageActivity with that folder's pictures, the current selection and
 * the limit, and its result replaces mSelectedPhotos. The right button, or a 203 result, returns
 * each selected picture's compressed path, or its original path if it has none, under RES_PICTURES
 * with result code 200.
 */
package fwork.view.img.sel;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.ui.MyBaseActivity;

import fwork.view.img.sel11.GroupAdapter;
import fwork.view.img.sel11.ImageBean;
import fwork.view.img.sel11.ShowImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageSelectActivity extends MyBaseActivity implements
		View.OnClickListener {
	/**
	 * Extra key for the returned list of path strings.
	 */
	public static final String RES_PICTURES = "res_pictures";
	private ProgressDialog mProgressDialog;

	/** 存储分类后的图片 */
	private HashMap<String, List<Picture>> mGruopMap = new HashMap<String, List<Picture>>();
	/**
	 * Grid position indexes this list; it is replaced when the scan finishes so positions match
	 * what the adapter shows.
	 */
	private List<ImageBean> list = new ArrayList<ImageBean>();
	private GridView mGroupGridView;
	private static final int SCAN_OK = 1;
	private GroupAdapter adapter;
	private int mCount;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_img_select);
		topManager.init("相册", "完成");
		// Falls back to 9 when the caller gives no limit; passed on to ShowImageActivity as
		// "size".
		mCount = getIntent().getIntExtra("BASE_INTENT_DATA", 9);
		init();
	}
	
	private void init() {
		findViewById(R.id.btnLeft).setOnClickListener(this);
		findViewById(R.id.btnRight).setOnClickListener(this);
		mGroupGridView = (GridView) findViewById(R.id.main_grid);
		getImages();
		mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				/** 回调文件夹中图片集合 */
				List<Picture> childList = mGruopMap.get(list.get(position)
						.getFolderName());
				// The shared selection travels with each folder, so pictures picked in one folder
				// still count against mCount in another.
				Intent mIntent = new Intent(mAct, ShowImageActivity.class);
				mIntent.putExtra("data", (ArrayList<Picture>) childList);
				mIntent.putExtra("BASE_INTENT_DATA", mSelectedPhotos);
				mIntent.putExtra("size", mCount);
				startActivityForResult(mIntent, 2001);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			commpressAndFinish();
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_OK:
				mProgressDialog.dismiss();
				adapter = new GroupAdapter(
						mAct,
						list = subGroupOfImage(mGruopMap),
						mGroupGridView);
				mGroupGridView.setAdapter(adapter);
				break;
			}
		}
	};

	/**
	 * 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中
	 */
	private void getImages() {
		// Without mounted external storage no scan runs and the grid stays empty.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		mProgressDialog = ProgressDialog
				.show(this, null, "正在加载...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = mAct
						.getContentResolver();
				/** 只查询jpeg和png的图片 */
				Cursor mCursor = mContentResolver.query(mImageUri, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=?",
						new String[] { "image/jpeg", "image/png" },
						MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				// Rows arrive newest first, so each folder list starts with its latest image; a
				// photo at /sdcard/DCIM/Camera/a.jpg goes under key "Camera", and two folders
				// ending in the same name share one entry.
				while (mCursor.moveToNext()) {
					/** 获取图片的路径 */
					String path = mCursor.getString(mCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					/** 获取该图片的父路径名 */
					String parentName = new File(path).getParentFile().getName();
					/** 根据父路径名将图片放入到mGruopMap中 */
					if (!mGruopMap.containsKey(parentName)) {
						List<Picture> chileList = new ArrayList<Picture>();
						chileList.add(new Picture(path, 1));
						mGruopMap.put(parentName, chileList);
					} else {
						mGruopMap.get(parentName).add(new Picture(path, 1));
					}
				}
				mCursor.close();
				/** 通知Handler扫描图片完成 */
				mHandler.sendEmptyMessage(SCAN_OK);
			}
		}).start();
	}

	/**
	 * 组装分组界面GridView的数据源，因为我们扫描手机的时候将图片信息放在HashMap中 所以需要遍历HashMap将数据组装成List
	 * 
	 * @param mGruopMap
	 * @return
	 */
	private List<ImageBean> subGroupOfImage(
			HashMap<String, List<Picture>> mGruopMap) {
		// An empty map yields null, not an empty list, for the adapter.
		if (mGruopMap.size() == 0) {
			return null;
		}
		List<ImageBean> list = new ArrayList<ImageBean>();
		Iterator<Map.Entry<String, List<Picture>>> it = mGruopMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<Picture>> entry = it.next();
			ImageBean mImageBean = new ImageBean();
			String key = entry.getKey();
			List<Picture> value = entry.getValue();

			mImageBean.setFolderName(key);

			mImageBean.setImageCounts(value.size());

			// The first picture, the newest given the query order, becomes the folder's cover.
			mImageBean.setTopImagePath(value.get(0));
			list.add(mImageBean);
		}
		return list;

	}

	/**
	 * Selection across all folders, sent into each ShowImageActivity and replaced wholesale by its
	 * result.
	 */
	private ArrayList<Picture> mSelectedPhotos = new ArrayList<Picture>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// ShowImageActivity returns 203 after its Done button and 205 on any other exit; both
		// carry its whole selection, so it replaces this list instead of merging.
		if (resultCode == 203 || resultCode == 205) {
			if (data != null) {
				mSelectedPhotos.clear();
				try {
					@SuppressWarnings("unchecked")
					ArrayList<Picture> ps = (ArrayList<Picture>) data
							.getSerializableExtra("BASE_INTENT_DATA");
					mSelectedPhotos.addAll(ps);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Done in the folder screen also finishes this screen, so one tap returns the pictures.
		if (resultCode == 203) {
			commpressAndFinish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 收集已选图片的路径（优先使用压缩后的路径）并返回结果
	 */
	private void commpressAndFinish() {
		show();
		new Thread() {
			@Override
			public void run() {
				ArrayList<String> desFiles = new ArrayList<String>();
				for (int i = 0; i < mSelectedPhotos.size(); i++) {
					String locAddress = mSelectedPhotos.get(i).getLocAddress();
					String locZipAddress = mSelectedPhotos.get(i)
							.getLocZipAddress();
					// A picture compressed at selection time returns its compressed file;
					// otherwise its original path is used.
					if (!TextUtils.isEmpty(locZipAddress)) {
						desFiles.add(locZipAddress);
					} else {
						desFiles.add(locAddress);
					}
				}
				// This loop runs off the UI thread, so the dialog is dismissed through
				// runOnUiThread.
				mAct.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismiss();
					}
				});
				Intent data = new Intent();
				data.putExtra(RES_PICTURES, desFiles);
				setResult(200, data);
				finish();
			};
		}.start();
	}
}
