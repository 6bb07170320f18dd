/*
 * Lets the user compose a growth record from text, a visibility scope and either photos or one
 * recorded video, then queues it in the local database. Photos and the video sit in uploadFiles,
 * the list behind the grid, and a placeholder add entry (mAddPicBtn) stays at its end while there
 * is room. A camera photo is first previewed in an edit pane for rotation, and bt_save or
 * bt_cancel then compresses it and adds it to the list. Album picks, video recordings and the
 * scope choice come back through onActivityResult. publish serialises a request to JSON, saves it
 * as a table row, returns 200 to the caller and finishes.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.imagecompress.ImageCompressUtils;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.database.DbNameUtils;
import com.lornedor.aibaby.database.PublisBabyRecourdRequest;
import com.lornedor.aibaby.database.PublisBabyRecourdTable;
import com.lornedor.aibaby.database.base.CacheDbHelper;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.playvideo.PlayVideo;
import com.lornedor.aibaby.ui.act.video.MediaRecorderActivity;
import com.lornedor.aibaby.ui.adapter.GridImageAdapter;
import com.lornedor.aibaby.ui.view.RecordsPublishView;
import com.lornedor.aibaby.utils.EtLength;
import com.lornedor.aibaby.view.EmojiParseUtils;

import fwork.image.compress.CompressUtils;
import fwork.utils.DlogUtils;
import fwork.utils.FileUtils;
import fwork.utils.PhotoUtilsFinal;
import fwork.utils.ViewUtils;
import fwork.view.img.sel.ImageSelectActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

/** 发布一条成长记录*/
public class BabyRecordPubActivity extends MyBaseActivity {
	/**
	 * Request codes this activity passes to jumpResult and jumpResultData and matches again in
	 * onActivityResult.
	 */
	private static final int REQ_PUB_SCOPE = 3001;// 选择范围
	private static final int REQ_PICTURES = 3002;
	private Picture mAddPicBtn;
	private RecordsPublishView mView;
	/**
	 * Entries are either photos (type 1) or a single video (type 2), never mixed. Code decides
	 * which kind the list holds by checking only the entry at index 0, and new items are inserted
	 * at size - 1 so the add entry stays last.
	 */
	private LinkedList<Picture> uploadFiles = new LinkedList<Picture>();
	private GridImageAdapter upImgAdapter;
	private boolean mIsFromRecords; // 是否从成长记录主界面直接过来的
	/**
	 * Sent as request.scope and replaced by the scope picker's result: "1" is shown as public and
	 * "2" as parents only.
	 */
	private String mScope = "1";
	// 找到用户选中的照片文件
	private PhotoUtilsFinal photoGetter;
	
	public static final int REQ_VIDEO_RECORD = 2008;
	public static final String RES_PUB_REC = "res_pub_rec";
	private String path;     //录制视频的本地地址
	
	/** 左旋转，右旋转*/
	private int rotation = 0;   //旋转角度
	
	@Override
	public void initView(Bundle savedInstanceState) {
		mView = new RecordsPublishView(mAct);
		setContentView(mView.view);
		topManager.init("发布成长记录", "发布");
		mIsFromRecords = getIntent().getBooleanExtra("BASE_INTENT_DATA", true);
		photoGetter = new PhotoUtilsFinal(mAct);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.llSelRange, R.id.bt_cancle, R.id.iv_left_xuanzhuan, R.id.iv_right_xuanzhuan,R.id.bt_save);
		
		mAddPicBtn = new Picture();
		// The list starts with only the add entry, so the grid first shows a single add tile.
		uploadFiles.add(mAddPicBtn);
		upImgAdapter = new GridImageAdapter(mAct, uploadFiles);
		mView.grid.setAdapter(upImgAdapter);
		mView.grid.setOnItemClickListener(new MyGridItemer());
		mView.grid.setOnItemLongClickListener(new MyGridLonger());
		EtLength.LimitLength(mAct, 500, mView.etContent, "不能超过500个汉字");
	}


	@Override
	protected void onResume() {
		super.onResume();
		// 清理掉图片加载的内存缓存
		ImageLoader.getInstance().clearMemoryCache();
	}

	public void testPhoto() {
		// 相机拍摄的图片文件，返回时候用
		photoGetter.mTmpFile = new File(FileUtils.getTmpImgPath(mAct) + "tmpRecPub_" + getTime() + ".jpg");
		Log.e("testPhoto", photoGetter.mTmpFile.getAbsolutePath());

		String[] modes = { "相册选取", "相机拍摄","微视频" };
		new AlertDialog.Builder(mAct).setItems(modes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					// 剩余可以增加的图片数目
					int count = 9;
					for (Picture picture : uploadFiles) {
						if (picture.getImageType() != 0) {
							--count;
						}
					}
					jumpResultData(ImageSelectActivity.class, REQ_PICTURES, Integer.valueOf(count));
					break;
				}
				case 1: {
					photoGetter.isNeedDeleteTem = false;
					photoGetter.getPhotoCamera(new CompressUtils.OnCompressFinish() {
						@Override
						public void onFinish(int code, boolean isSuccess) {
							if (isSuccess) {
								Picture pic = uploadFiles.get(0);
								// If the list currently holds a video, it is reset to a new add
								// entry so the new photo does not mix with it. contains() checks
								// elsewhere then use the new object.
								if (pic.type == 2) {
									uploadFiles.clear();
									mAddPicBtn = new Picture();
									uploadFiles.add(mAddPicBtn);
								}
								// This only opens the edit pane; the photo joins the list later,
								// through bt_save or bt_cancel.
								addFile2List();
							}
						}
					});
					break;
				}
				case 2:
					// 录制视频
					jumpResult(MediaRecorderActivity.class, REQ_VIDEO_RECORD);
					break;

				default:
					break;
				}
			}
		}).show();
	}

	
	
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.llSelRange:
			// 选择范围
			jumpResult(BabyRecPubScopeSelActivity.class, REQ_PUB_SCOPE);
			break;
		case R.id.bt_cancle:
			// Cancel drops the rotation but otherwise follows the same steps as bt_save: delete
			// the camera temp files, point mTmpFile at the new name and hand it to
			// addPhonePicToGallery.
			rotation = 0;
			try {
				//重新生成图片文件
				String mTmpSendFile = FileUtils.getTmpImgPath(mAct) + "tmpuser"
						+ System.currentTimeMillis()+".jpg";
				ImageCompressUtils compressUtils = new ImageCompressUtils();
				compressUtils.setFilename(mTmpSendFile);
				ImageCompressUtils.compressImage(photoGetter.mTmpFile.getAbsolutePath());
				//删除原来图片
				if(photoGetter.mCamerTmpFile!=null&&photoGetter.mCamerTmpFile.exists()){
					photoGetter.mCamerTmpFile.delete();
				}
				if(photoGetter.mTmpFile!=null&&photoGetter.mTmpFile.exists()){
					photoGetter.mTmpFile.delete();
				}
				photoGetter.mTmpFile = new File(mTmpSendFile);
				//重设为0
				rotation = 0;
				mView.ll_edit.setVisibility(View.GONE);
				addPhonePicToGallery();			
				
			} catch (Exception e) {
				Log.e("图片保存失败", e.toString());
				toast("图片保存失败");
			}
			break;
		// 旋转
		case R.id.iv_left_xuanzhuan:
			// 0 is mapped to 360 first so a left turn gives 270 instead of -90, cycling 0, 270,
			// 180, 90, 0.
			if(rotation==0){
				rotation=360;
			}
			rotation = rotation - 90;
			mView.iv_image.setRotationTo(rotation);
			break;
		case R.id.iv_right_xuanzhuan:
			rotation = rotation + 90;
			// 270 + 90 wraps back to 0, so the value never leaves 0..270.
			if(rotation==360){
				rotation=0;
			}
			mView.iv_image.setRotationTo(rotation);
			break;
		case R.id.bt_save:
			try {
				//重新生成图片文件
				String mTmpSendFile = FileUtils.getTmpImgPath(mAct) + "tmpuser"
						+ System.currentTimeMillis()+".jpg";
				ImageCompressUtils compressUtils = new ImageCompressUtils();
				compressUtils.setFilename(mTmpSendFile);
				// Compression has to run before the deletes below, because its source is mTmpFile
				// itself.
				compressUtils.compressImage(photoGetter.mTmpFile.getAbsolutePath(), rotation);
				//删除原来图片
				if(photoGetter.mCamerTmpFile!=null&&photoGetter.mCamerTmpFile.exists()){
					photoGetter.mCamerTmpFile.delete();
				}
				if(photoGetter.mTmpFile!=null&&photoGetter.mTmpFile.exists()){
					photoGetter.mTmpFile.delete();
				}
				// addPhonePicToGallery prefers mCamerTmpFile only if it still exists. Since it was
				// just deleted, the compressed file named here is the one that gets added.
				photoGetter.mTmpFile = new File(mTmpSendFile);
				//重设为0
				rotation = 0;
				mView.ll_edit.setVisibility(View.GONE);
				addPhonePicToGallery();			
				
			} catch (Exception e) {
				Log.e("图片保存失败", e.toString());
				toast("图片保存失败");
			}

			break;
			
			
		case R.id.btnRight: {
			// 发布
			publish();
			break;
		}
		default:
			break;
		}
	}
	
	// 发布
	private void publish() {
		String textContent = EmojiParseUtils.sendToServer(mView.etContent.getText().toString(), this);
		// Text is required: photos or a video alone still end in the "content empty" toast.
		if (!isNull(textContent)) {
			ArrayList<Picture> upload = new ArrayList<Picture>();
			for (int i = 0; i < uploadFiles.size(); i++) {
				Picture btd = uploadFiles.get(i);
				// Only entries with a local address are sent; a photo or video entry always gets
				// one when it is created.
				if (btd != null && !TextUtils.isEmpty(btd.getLocAddress())) {
					upload.add(btd);
				}
			}
			PublisBabyRecourdRequest request = new PublisBabyRecourdRequest();
			request.childId = Config.userInfo.babyInfo.getId();
			request.scope = mScope;
			request.textContent = textContent;
			if(upload.size()>0){
				// The first kept entry's type decides the field: type 1 fills upload, anything
				// else fills video.
				if(upload.get(0).type == 1){
					request.upload = upload;
				}else{
					request.video = upload;
				}
			}
			// The uuid and createTime are copied onto the table row, so the stored row can be
			// matched to the request inside its JSON.
			request.uuid = UUID.randomUUID().toString();
			request.createTime = System.currentTimeMillis();
			
			PublisBabyRecourdTable table = new PublisBabyRecourdTable();
			table.requestJson = JSON.toJSONString(request);
			table.time = request.createTime;
			table.uuid = request.uuid;
			
			// On a DbException the error is only printed, and the activity stays open with no
			// result set.
			DbUtils dbUtils = DbUtils.create(this, DbNameUtils.getDbName(this), CacheDbHelper.dbVersion);
			try {
				dbUtils.configAllowTransaction(true);
				dbUtils.configDebug(true);
				dbUtils.save(table);
				setResult(200);
				finish();
			} catch (DbException e) {
				System.out.println("保存出错了"+e.toString());
			}
		} else {
			toast("内容不能空");
		}
	}

	/*
	 * 图片选择后的回调
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 选择图片文件，或者拍摄照片的回调
		if (photoGetter == null || photoGetter.onAResult(requestCode, data) == 3) {
			// This switch and the super call run only when photoGetter is null or its onAResult
			// returns 3. Any other return value leaves the result to photoGetter alone.
			switch (requestCode) {
			case REQ_PUB_SCOPE: {
				// 是否接收到返回结果
				if (resultCode == 200) {
					// 获取选中的范围
					String selScope = data.getStringExtra("res_sel_scope");
					if ("1".equals(selScope)) {
						mView.tvRange.setText("公开");
					} else if ("2".equals(selScope)) {
						mView.tvRange.setText("仅父母可见");
					}
					// mScope takes whatever value came back, even when neither label above
					// matched.
					mScope = selScope;
				}
				break;
			}
			case REQ_PICTURES: {
				if (resultCode == 200) {
					// 多图
					try {
						ArrayList<String> picturePathes = (ArrayList<String>) data
								.getSerializableExtra("res_pictures");
						if (picturePathes != null && picturePathes.size() != 0) {
							Picture pic = uploadFiles.get(0);
							if (pic.type == 2) {
								uploadFiles.clear();
								mAddPicBtn = new Picture();
								uploadFiles.add(mAddPicBtn);
							}
							for (String path : picturePathes) {
								// Each path is inserted before the last entry (the add entry), so
								// picks keep their order. For example, [a, b, add] with two picks
								// becomes [a, b, p1, p2, add].
								uploadFiles.add(uploadFiles.size() - 1, new Picture(path, 1));
							}
							// Only one entry is removed here. With 2 photos and 7 picks the list
							// reaches 10, and removeLast drops the trailing add entry, leaving 9
							// photos.
							if (uploadFiles.size() > 9) {
								uploadFiles.removeLast();
							} else if (!uploadFiles.contains(mAddPicBtn)) {
								uploadFiles.add(mAddPicBtn);// 不到9个加一个+
							}
							upImgAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
					}
				}
				break;
			}
			case REQ_VIDEO_RECORD:
				// 录制视频
				if (resultCode == RESULT_OK) {
					path = data.getStringExtra("path");
					String imagePath = data.getStringExtra("imagePath");
					Log.e("视频本地地址", path);
					Log.e("视频截图地址", imagePath);
					// A recording replaces everything: the list is rebuilt as [video, add], with
					// the screenshot path as the entry's local address and the video path in
					// videoLocAddress.
					uploadFiles.clear();
					mAddPicBtn = new Picture();
					uploadFiles.add(mAddPicBtn);
					// 图片存储文件
					photoGetter.mTmpFile = new File(imagePath);
					if (photoGetter.mTmpFile != null && photoGetter.mTmpFile.exists()) {
						Picture picture = new Picture();
						picture.setImageType(1);
						picture.setLocAddress(photoGetter.mTmpFile.toString());
						picture.type = 2;
						picture.videoLocAddress = path;
						//保存至相册
						try {
							// A failure while copying to the album is swallowed, so the video
							// entry is still added.
							saveImageToGallery(photoGetter.mTmpFile.getAbsolutePath());
						} catch (Exception e) {

						}
						uploadFiles.add(uploadFiles.size() - 1, picture);
						if (uploadFiles.size() > 9)
							uploadFiles.removeLast();
						upImgAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Enables the publish button whenever the list has any entry, which includes the add
			// entry.
			findViewById(R.id.btnRight).setEnabled(uploadFiles.size() > 0);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	

	private void addFile2List() {
		// Shows the photo in the edit pane for rotation without touching uploadFiles.
		if (photoGetter.mTmpFile != null && photoGetter.mTmpFile.exists()) {
			mView.ll_edit.setVisibility(View.VISIBLE);
			ViewUtils.setImageSmallFile(mView.iv_image,  photoGetter.mTmpFile.getAbsolutePath());
		}
	}
	private void addPhonePicToGallery() {
		// A surviving camera temp file takes priority over mTmpFile as the picture to add.
		if (photoGetter.mCamerTmpFile != null && photoGetter.mCamerTmpFile.exists()) {
			photoGetter.mTmpFile = photoGetter.mCamerTmpFile;
		}
		if (photoGetter.mTmpFile != null && photoGetter.mTmpFile.exists()) {
			Picture picture = new Picture();
			picture.setImageType(1);
			picture.setLocAddress(photoGetter.mTmpFile.getAbsolutePath());
			try {
				saveImageToGallery(photoGetter.mTmpFile.getAbsolutePath());
			}catch (Exception e){

			}
			uploadFiles.add(uploadFiles.size() - 1, picture);
			// Going past 9 drops the last entry, which is the add entry. For example, 8 photos +
			// add + new photo = 10, leaving 9 photos and no add tile.
			if (uploadFiles.size() > 9)
				uploadFiles.removeLast();
			upImgAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 把图片保存至相册
	 */
	private void saveImageToGallery(String imgPath) {
		FileUtils.saveImageToAlbum(mAct,imgPath);
	}

	private class MyGridItemer implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
			// A tap on the last slot opens the source dialog only while the add entry is still in
			// the list. When the list is full, the last slot is a photo and is viewed like the
			// others.
			if (position == uploadFiles.size() - 1 && uploadFiles.contains(mAddPicBtn)) {
				// 选择图片
				testPhoto();
			} else {
				Picture pic = uploadFiles.get(0);
				// In video mode any other tap plays the first entry's video.
				if (pic.type == 2) {
					Intent i = new Intent(mAct, PlayVideo.class);
					i.putExtra("videoUrl", uploadFiles.get(0).videoLocAddress);
					jump(i);
				} else {
					ArrayList<Picture> data = new ArrayList<Picture>();
					for (int i = 0; i < uploadFiles.size(); i++) {
						Picture btd = uploadFiles.get(i);
						if (btd.getImageType() != 0)
							data.add(btd);
					}
					Intent intent = new Intent(mAct, ImagesActivity.class);
					intent.putExtra("img_type", 1);
					intent.putExtra("img_data", data);
					// position can index the filtered list directly, because the add entry is
					// always last and is the only kind of entry filtered out.
					intent.putExtra("img_position", position);
					jump(intent);
				}
			}
		}
	}

	private class MyGridLonger implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
			// Long press deletes any entry except the last slot, unless the list holds 9 entries,
			// in which case every slot qualifies.
			if (position < uploadFiles.size() - 1 || uploadFiles.size() == 9) {
				String messg = "删除视频？";
				// The dialog text follows the first entry's type: "delete picture" for type 1,
				// otherwise "delete video".
				if (uploadFiles.get(0).type == 1) {
					messg = "删除图片？";
				}
				DlogUtils.show(mAct, messg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						uploadFiles.remove(position);
						// After a delete from a full list of 9 photos, the add entry is appended
						// again, giving 8 photos plus add.
						if (!uploadFiles.contains(mAddPicBtn))
							uploadFiles.addLast(mAddPicBtn);
						upImgAdapter.notifyDataSetChanged();
					}
				});
				return true;
			}
			return false;
		}

	}


}
