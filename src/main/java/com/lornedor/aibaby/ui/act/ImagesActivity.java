/*
 * Full-screen pager over Picture items passed in the intent, with a 1-based page counter, a
 * save-to-album button and an optional delete button. Delete asks the server to remove the current
 * picture, then drops it from the local list and keeps the pager within range. If anything was
 * deleted, finish hands the remaining list to static fields on whichever screen ACTIVITY_FROM
 * named. ACTIVITY_FROM_TYPE is static, so the most recently started instance decides which screen
 * is updated.
 */
package com.lornedor.aibaby.ui.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordDetailActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordsActivity;
import com.lornedor.aibaby.ui.act.mine.ClassZoneActivity;

import fwork.net008.bean.ResultBean;
import fwork.utils.FileUtils;
import fwork.utils.ViewUtils;
import fwork.view.scalevpager.ViewPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagesActivity extends MyBaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Values for the ACTIVITY_FROM extra. finish compares against them to pick which screen's
	 * static update_pic and updatePic fields receive the remaining pictures.
	 */
	public static final int ACTIVITY_BABYRECORDSACTIVITY = 1;
	public static final int ACTIVITY_BABYRECORDS_DETAIL_ACTIVITY = 2;
	public static final int ACTIVITY_CLASSZONEACTIVITY = 3;

	public static final String IMG_DATA = "img_data";
	public static final String IMG_TYPE = "img_type";
	public static final String IMG_POSITION = "img_position";
	public static final String ACTIVITY_FROM = "ACTIVITY_FROM";

	private ViewPager viewPager;
	private TextView pageText;
	private ArrayList<Picture> datas = new ArrayList<Picture>();
	private int mImageType;
	public static String DELETETAG = "DELETETAG";
	/**
	 * Defaults to -1, which matches none of the caller constants, so finish then notifies no
	 * screen.
	 */
	public static int ACTIVITY_FROM_TYPE = -1;
	public boolean canDelete = false;
	boolean isDeleted = false;
	ViewPagerAdapter adapter;
	Button bt_download;
	private Button bt_delete;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_images);
		topManager.init("查看图片");

		int imagePosition = getIntent().getIntExtra(IMG_POSITION, 0);
		// When the intent has no IMG_TYPE, the type defaults to 2; it is passed only to
		// ViewPagerAdapter.
		mImageType = getIntent().getIntExtra(IMG_TYPE, 2);
		// IMG_DATA may hold a List of Picture or a single Picture. For a single Picture the cast
		// to List throws, and the catch adds it as a one-item list.
		try {
			List<Picture> datas = (List<Picture>) getIntent().getSerializableExtra(IMG_DATA);
			if (datas != null) {
				this.datas.addAll(datas);
			} else {
				Picture picture = (Picture) getIntent().getSerializableExtra(IMG_DATA);
				this.datas.add(picture);
			}
		} catch (Exception e) {
			Picture picture = (Picture) getIntent().getSerializableExtra(IMG_DATA);
			this.datas.add(picture);
		}

		pageText = (TextView) findViewById(R.id.page_text);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		bt_download = (Button) findViewById(R.id.bt_download);
		bt_delete = (Button) getViewById(R.id.bt_delete);
		// The delete button stays hidden unless the DELETETAG extra is true.
		canDelete = getIntent().getBooleanExtra(DELETETAG, false);
		ACTIVITY_FROM_TYPE = getIntent().getIntExtra(ACTIVITY_FROM, -1);

		if (canDelete) {
			bt_delete.setVisibility(View.VISIBLE);
		}
		
		adapter = new ViewPagerAdapter(mAct, datas, mImageType);
		viewPager.setAdapter(adapter);
		bt_delete.setOnClickListener(this);
		bt_download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pictures with image type 1 are saved from their local address. Any other picture
				// is looked for in the ImageLoader disk cache instead.
				Picture picture=datas.get(viewPager.getCurrentItem());
				String filePath = "";
				
				if(picture.getImageType()==1){
					filePath=picture.getLocAddress();
				}else{
					String netSmallImagePath = ViewUtils.getSmallImageUrl(picture);
					String netImagePath = ViewUtils.getImageUrl(picture);
					Md5FileNameGenerator impl = new Md5FileNameGenerator();
					ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(mAct);
					File file = ImageLoader.getInstance().getDiskCache().get(netImagePath);
					String targetFilePath = "";
					if(file!=null&&!TextUtils.isEmpty(file.getAbsolutePath())){
						// Takes the cache directory by cutting the cached file's path at the last
						// separator, so /cache/dir/abc becomes /cache/dir. If the cache returns
						// null, the directory stays empty and no file is chosen.
						targetFilePath = file.getAbsolutePath().substring(0,file.getAbsolutePath().lastIndexOf(File.separator));
					}
					// Builds Md5FileNameGenerator names for both the full and the small URL so
					// that each can be checked in that directory.
					String netImageName = impl.generate(netImagePath);
					String netSmallImageName = impl.generate(netSmallImagePath);

					// Prefer the cached full-size image, fall back to the cached thumbnail
					File netImage = new File(targetFilePath + File.separator + netImageName);
					File netSmallImage = new File(targetFilePath + File.separator + netSmallImageName);
					if (!TextUtils.isEmpty(targetFilePath)) {
						if (netImage.exists()) {
							filePath = netImage.getAbsolutePath();
						} else if (netSmallImage.exists()) {
							filePath = netSmallImage.getAbsolutePath();
						}

					}
				}
				// filePath is still empty here when the directory is unknown or neither file
				// exists, and it is passed on as it is.
				FileUtils.saveImageToAlbum(mAct, filePath);
			}
		});
		viewPager.setCurrentItem(imagePosition);
		viewPager.setOnPageChangeListener(this);
		viewPager.setEnabled(false);
		// The counter is 1-based: starting at position 0 of 5 pictures shows 1/5.
		pageText.setText((imagePosition + 1) + "/" + datas.size());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bt_delete:
			new AlertDialog.Builder(mAct).setTitle("提示").setMessage("确定删除该图片吗？").setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// canDelete is checked again when the user confirms, not only when the
							// button is shown.
							if (canDelete) {
								deletePics();
							}
						}
					}).show();
			break;
		default:
			break;
		}
	}

	private void deletePics() {
		// The index and picture are captured before the request. The callback then removes that
		// exact picture even if the user has paged away since.
		final int currentItem = viewPager.getCurrentItem();
		final Picture picture = datas.get(currentItem);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/space/space!deletePics.action");
		params.put("fileIds", picture.getFileId());
		request(params, ResultBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				if (res.code.equals("100")) {
					toast(res.msg);
					isDeleted = true;
					datas.remove(picture);
					// Removing the last picture closes the screen, and finish then reports the
					// empty list.
					if (datas.size() == 0) {
						finish();
					} else {
						adapter.setData(datas);
						// Keeps the pager in range. Deleting index 4 of 5 leaves 4 items, so the
						// pager moves to index 3 and shows 4/4. Deleting index 1 of 5 stays at
						// index 1 and shows 2/4.
						if (currentItem > datas.size() - 1) {
							viewPager.setCurrentItem(datas.size() - 1);
							pageText.setText(datas.size() + "/" + datas.size());
						} else {
							viewPager.setCurrentItem(currentItem);
							pageText.setText((currentItem + 1) + "/" + datas.size());
						}
					}
				}
			}
		});
	}

	@Override
	public void finish() {
		// Screens are notified only after a successful delete, and they receive the datas list
		// itself.
		if (isDeleted) {
			if (ACTIVITY_FROM_TYPE == ACTIVITY_BABYRECORDSACTIVITY) {
				BabyRecordsActivity.update_pic = true;
				BabyRecordsActivity.updatePic = datas;
			} else if (ACTIVITY_FROM_TYPE == ACTIVITY_BABYRECORDS_DETAIL_ACTIVITY) {
				BabyRecordDetailActivity.update_pic = true;
				BabyRecordDetailActivity.updatePic = datas;
			} else if (ACTIVITY_FROM_TYPE == ACTIVITY_CLASSZONEACTIVITY) {
				ClassZoneActivity.update_pic = true;
				ClassZoneActivity.updatePic = datas;
			}
		}
		super.finish();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int currentPage) {
		// Keeps the counter in step with swipes, shown as the 1-based page over the current list
		// size.
		pageText.setText((currentPage + 1) + "/" + datas.size());
	}

}
