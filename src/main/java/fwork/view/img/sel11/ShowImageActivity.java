/*
 * Shows one folder's pictures in a grid with checkboxes, plus a horizontal strip of thumbnails for
 * the current selection. Selection state lives in mSelectedPhotos and in hashMap, which maps each
 * selected picture's path to its strip thumbnail; the tap handler and removePath update both
 * together. Selecting a picture also compresses it into the temp image folder and records that
 * file as its compressed path. The rotate button hands the first selected picture to
 * ImageViewRotateAct and stores the path it returns. Every exit passes through finish, which hands
 * the selection back to the caller.
 */
package fwork.view.img.sel11;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.imagecompress.ImageCompressUtils;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.ui.MyBaseActivity;

import fwork.utils.FileUtils;
import fwork.utils.SDCardInfo;
import fwork.view.ImageViewRotateAct;
import fwork.view.img.sel.Constants;
import fwork.view.img.sel.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowImageActivity extends MyBaseActivity {

	private List<Picture> list = new ArrayList<Picture>();
	private GridView mGridView;
	private Button okButton;
	private ChildAdapter adapter;
	private LinearLayout selectedImageLayout;
	private HorizontalScrollView scroll_view;
	private Button bt_xuanzhuan;
	private int mCount;
	private boolean mIsComplete;
	private ArrayList<Picture> mSelectedPhotos = new ArrayList<Picture>();
	/**
	 * Keyed by original path, this doubles as the duplicate check: a path already present is never
	 * added twice.
	 */
	private HashMap<String, ImageView> hashMap = new HashMap<String, ImageView>();

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_show_image_activity);
		topManager.init("选择图片");

		mGridView = (GridView) findViewById(R.id.child_grid);
		selectedImageLayout = (LinearLayout) findViewById(R.id.selected_image_layout);
		scroll_view = (HorizontalScrollView) findViewById(R.id.scrollview);
		okButton = (Button) getViewById(R.id.ok_button);
		bt_xuanzhuan = (Button) getViewById(R.id.bt_xuanzhuan);

		mCount = getIntent().getIntExtra("size", 9);
		// A failure reading the caller's selection is only printed, so the screen still opens with
		// an empty strip.
		try {
			@SuppressWarnings("unchecked")
			List<Picture> select = (List<Picture>) getIntent()
					.getSerializableExtra("BASE_INTENT_DATA");
			mSelectedPhotos.addAll(select);
			addSelected();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			@SuppressWarnings("unchecked")
			List<Picture> ps = (List<Picture>) getIntent()
					.getSerializableExtra("data");
			list.addAll(ps);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The adapter gets the same selection list, and removeOneData and the rotate result
		// refresh it with that list.
		adapter = new ChildAdapter(this, list, mGridView, mSelectedPhotos);
		mGridView.setAdapter(adapter);
		okButton.setText("完成(" + mSelectedPhotos.size() + "/" + mCount + ")");
	}

	private void addSelected() {
		for (final Picture pic : mSelectedPhotos) {
			ImageView imageView = (ImageView) LayoutInflater.from(mAct).inflate(
					R.layout.album_list_choose_imageview, selectedImageLayout,
					false);
			selectedImageLayout.addView(imageView);
			// The 100 ms delay lets the strip measure the new child before scrolling; off is
			// content width minus visible width, e.g. 900 - 720 = 180 scrolls to the right end.
			imageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					int off = selectedImageLayout.getMeasuredWidth()
							- scroll_view.getWidth();
					if (off > 0)
						scroll_view.smoothScrollTo(off, 0);
				}
			}, 100);
			// Registering preselected pictures lets a tap on their thumbnail, or on their grid
			// cell, remove them.
			hashMap.put(pic.getLocAddress(), imageView);
			Constants.imageLoader.displayImage("file://"
					+ pic.getLocAddress(), imageView,
					Constants.image_display_options,
					new Util.AnimateFirstDisplayListener());
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removePath(pic);
				}
			});
			okButton.setText("完成(" + mSelectedPhotos.size() + "/" + mCount + ")");
		}
	}

	@Override
	public void setListener() {
		super.setListener();
		okButton.setOnClickListener(this);
		bt_xuanzhuan.setOnClickListener(this);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Checked before any toggle, so a tap with too little free space changes nothing.
				if (SDCardInfo.getSDFreeSize() < 5) {
					toast("内存空间不足，请及时清理空间");
					return;
				}
				CheckBox cb = (CheckBox) view.findViewById(R.id.child_checkbox);
				final Picture pic = list.get(position);
				boolean selected = cb.isChecked();
				// Checkbox and flag are flipped first and reverted below when the limit is
				// reached.
				cb.setChecked(!selected);
				pic.selected = !selected;
				if (!selected) {// 选中
					// With mCount 9 and 9 already chosen, the tenth tap is undone and shows a
					// toast.
					if (mSelectedPhotos.size() == mCount) {
						toast("最多只能选择" + mCount + "张图片了");
						cb.setChecked(false);
						pic.selected = false;
						return;
					}

					// A path already in the strip, such as one passed in from the caller, adds
					// nothing and leaves the count unchanged.
					if (!hashMap.containsKey(pic.getLocAddress())) {
						ImageView imageView = (ImageView) LayoutInflater.from(
								mAct).inflate(
								R.layout.album_list_choose_imageview,
								selectedImageLayout, false);
						selectedImageLayout.addView(imageView);
						imageView.postDelayed(new Runnable() {
							@Override
							public void run() {
								int off = selectedImageLayout
										.getMeasuredWidth()
										- scroll_view.getWidth();
								if (off > 0)
									scroll_view.smoothScrollTo(off, 0);
							}
						}, 100);
						hashMap.put(pic.getLocAddress(), imageView);
					
						try {
							ImageCompressUtils imageCompressUtils = new ImageCompressUtils();
							String name = pic.getLocAddress();
							 // Keeps the file name after the last separator, e.g.
							 // /sdcard/DCIM/a.jpg gives a.jpg, placed in the temp image folder; an
							 // existing copy there is reused without compressing again.
							 name = name.substring(
							 name.lastIndexOf(File.separator) + 1, name.length());
							Log.e("选择图片压缩的图片的地址======", name);
							File file = new File(
									FileUtils.getTmpImgPath(mAct) + name);
							if (!file.exists()) {
								// 压缩图片
								try {
									imageCompressUtils
											.setFilename(file
													.getAbsolutePath());
									ImageCompressUtils
											.compressImage(pic.getLocAddress());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Set even if compression itself threw; only a failure while building
							// the target path falls back to the original path.
							pic.setLocZipAddress(file.getAbsolutePath());
						} catch (Exception e) {
							pic.setLocZipAddress(pic.getLocAddress());
						}

						mSelectedPhotos.add(pic);
						Constants.imageLoader.displayImage("file://"
								+ list.get(position).getLocAddress(),
								imageView, Constants.image_display_options,
								new Util.AnimateFirstDisplayListener());
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								removePath(pic);
							}
						});
						okButton.setText("完成(" + mSelectedPhotos.size()
								+ "/" + mCount + ")");
					}
				} else {// 取消选中
					removePath(pic);
				}
				// Rotation is clickable only when exactly one picture is in the strip.
				if (hashMap.size() == 1) {
					bt_xuanzhuan.setClickable(true);
				} else {
					bt_xuanzhuan.setClickable(false);
				}
			}
		});
	}

	/**
	 * Returns true only when the picture had a strip thumbnail; then the view, the map entry and
	 * the list entry go together and the label is refreshed.
	 */
	private boolean removePath(Picture path) {
		if (hashMap.containsKey(path.getLocAddress())) {
			selectedImageLayout
					.removeView(hashMap.remove(path.getLocAddress()));
			removeOneData(path);
			okButton.setText("完成(" + mSelectedPhotos.size() + "/" + mCount + ")");
			return true;
		}
		return false;
	}

	private void removeOneData(Picture s) {
		for (int i = 0; i < mSelectedPhotos.size(); i++) {
			// Matched by path, since selected entries may be separate objects from the grid's.
			if (mSelectedPhotos.get(i).getLocAddress().equals(s.getLocAddress())) {
				mSelectedPhotos.remove(i);
				break;
			}
		}
		adapter.notifyDataSetChanged(mSelectedPhotos);
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);
		switch (v.getId()) {
		case R.id.ok_button:
			// Marks the exit as Done so finish reports 203 instead of 205.
			mIsComplete = true;
			finish();
			break;
		case R.id.bt_xuanzhuan:
			if (mSelectedPhotos.isEmpty()) {
				break;
			}
			Intent intent = new Intent(mAct, ImageViewRotateAct.class);
			// Rotation opens the one selected picture. The rotated copy becomes its compressed
			// path, which ImageSelectActivity returns.
			intent.putExtra(ImageViewRotateAct.IMAGEPATHTAG, mSelectedPhotos.get(0)
					.getLocAddress());
			startActivityForResult(intent, 200);
			break;
		}
	}

	/**
	 * 旋转后调用onActivityResult(int, int, Intent)方法处理返回信息
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a completed rotation with a non-empty path updates anything.
		if (requestCode == 200 && resultCode == 200) {
			Bundle bundle = data.getExtras();
			String stringExtra = bundle.getString(
					ImageViewRotateAct.IMAGEPATHTAG, "");
			if (!TextUtils.isEmpty(stringExtra)) {
				Log.e("修改后的图片路径===", stringExtra);
				// Overwrites the first selected picture's compressed path with the rotated file.
				mSelectedPhotos.get(0).setLocZipAddress(stringExtra);
				adapter.notifyDataSetChanged(mSelectedPhotos);
			}
		}

	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("BASE_INTENT_DATA", mSelectedPhotos);
		// Back navigation also ends here and returns the selection, so the caller keeps changes
		// either way.
		setResult(mIsComplete ? 203 : 205, intent);
		super.finish();
	}
}
