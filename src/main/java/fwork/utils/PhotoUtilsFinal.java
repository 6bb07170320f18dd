/*
 * Gets an image from the gallery or camera, optionally through the system crop screen, by
 * launching activities for result with the request codes below. The host activity must forward
 * onActivityResult's request code and data to onAResult, which picks the next step: a pick or
 * capture goes to cropping when the launching call set isCropPicture, otherwise it is compressed
 * into mTmpFile and liser is told. A crop result writes straight into mTmpFile. So one of the
 * getPhoto methods must run before its result reaches onAResult, and the non-crop path needs
 * liser, which only getPhotoCamera(listener) assigns.
 */
package fwork.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.imagecompress.ImageCompressUtils;

import fwork.image.compress.CompressUtils;

import java.io.File;

public class PhotoUtilsFinal {

	private Activity mAct;
	public File mTmpFile;
	public File mCamerTmpFile;

	private int outputX = 1500;
	private int outputY = 1500;
	private int aspectX = 1;
	private int aspectY = 1;
	private boolean scale = true;
	private boolean return_data = false;
	private boolean faceDetection = true;
	public static final int PHOTO_REQUEST_CAMERA = 30001; // 拍照获取
	public static final int PHOTO_REQUEST_GALLERY = 30002; // 从相册获取
	public static final int MEIDA_PICKED_FILE = 30004; // 文件资源
	public static final int PHOTO_PICKED = 30005; // 修剪
	public static final int VIDEO_REQUEST_CAMERA = 30006; // 从摄像头录制

	
	private boolean isCropPicture = false;

	public PhotoUtilsFinal(Activity mAct) {
		this.mAct = mAct;
		File path = new File(FileUtils.getTmpImgPath(mAct));
		// A fixed name, so every instance built with this constructor writes to the same file.
		this.mTmpFile = new File(path, "tmp_est_12345.jpg");

	}

	public PhotoUtilsFinal(Activity mAct, File photoTmp) {
		this.mAct = mAct;
		this.mTmpFile = photoTmp;
	}

	/**
	 * When true, the camera capture file is deleted once a crop result arrives.
	 */
	public boolean isNeedDeleteTem = true;


	/**
	 * 获取系统图库
	 */
	public void getPhotoGallery() {
		this.getPhotoFromGallery(false, 1.0f, 1080);
	}
	
	/**
	 * 默认获取某项信息头像
	 */
	public void getPhotoFromGallery() {
		this.getPhotoFromGallery(true, 1.0f, 1080);
	}

	/**
	 * 
	 * @param widthLeap
	 *            宽高比
	 * @param height
	 *            高
	 */
	public void getPhotoFromGallery(float widthLeap,int height) {
		this.getPhotoFromGallery(true, widthLeap, height);
	}
	
	public void getPhotoFromGallery(boolean isCropPicture,float widthLeap,int height) {
		this.isCropPicture=isCropPicture;
		if (isCropPicture) {
			// The float ratio is truncated, so 1.5 becomes 1; e.g. widthLeap 2.0 and height 540
			// give aspect 2:1 and output 1080 by 540.
			aspectX = (int) (widthLeap * 1.0f);
			aspectY = 1;
			outputX = aspectX * height;
			outputY = height;
		}
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		mAct.startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}
	
	

	private CompressUtils.OnCompressFinish liser;

	public void getPhotoCamera(CompressUtils.OnCompressFinish liser) {
		this.liser = liser;
		getPhotoCamera();
	}
	
	public void getPhotoCamera() {
		this.getPhotoFromCamera(false, 1.0f, 1080);
	}
	
	public void getPhotoFromCamera(){
		this.getPhotoFromCamera(true, 1.0f, 1080);
	}
	
	public void getPhotoFromCamera(float widthLeap, int height) {
		this.getPhotoFromCamera(true, widthLeap, height);
	}

	public void getPhotoFromCamera(boolean isCropPicture, float widthLeap, int height) {
		this.isCropPicture=isCropPicture;
		//第一次拍照后，保存的路径重命名
		mCamerTmpFile=new File(mTmpFile.toString().substring(0,mTmpFile.toString().lastIndexOf("/")+1)+"tmpRename_"+System.currentTimeMillis()+".jpg");
		Log.e("getPhotoFromCamera", mCamerTmpFile.getAbsolutePath());
		if (isCropPicture) {
			aspectX = (int) (widthLeap * 1.0f);
			aspectY = 1;
			outputX = aspectX * height;
			outputY = height;
		}
		Intent in=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCamerTmpFile));
		mAct.startActivityForResult(in, PHOTO_REQUEST_CAMERA);
	}
	
	

	/**
	 * 对onActivityResult的处理
	 * 
	 * @param requestCode
	 * @param data
	 * @return
	 */
	public int onAResult(int requestCode,Intent data) {
		// Returns 0 when nothing came back, 2 after a crop result, and 3 otherwise, both for an
		// image passed on and for an unknown request code.
		int res = 3;
		switch (requestCode) {
		case PHOTO_REQUEST_GALLERY:
			if (data != null) {
				Uri originalUri = data.getData();
				if (isCropPicture) {
					setPhotoCrop(originalUri);
				} else {
					// 不需要裁剪来页面
					String mCurrentPhotoPath = FileUtils.getRealPath(mAct, originalUri);
					File tmp = new File(mCurrentPhotoPath);
					save2TmpFile(tmp, false);
				}
			} else {
				res = 0;
			}
			break;
		case PHOTO_REQUEST_CAMERA:
			// A file of 10 bytes or fewer is taken as no capture.
			if (mCamerTmpFile.length() > 10) {
				if (isCropPicture) {
					setPhotoCrop(Uri.fromFile(mCamerTmpFile));
				} else {
					save2TmpFile(mCamerTmpFile,false);
				}
			} else {
				res = 0;
			}
			break;
		case PHOTO_PICKED:
			if (isNeedDeleteTem) {
				if (mCamerTmpFile != null && mCamerTmpFile.exists()) {
					mCamerTmpFile.delete();
				}
			}
			res = 2;
			break;
		default:
			res = 3;
			break;
		}
		return res;
	}


	private void save2TmpFile(File tmp, boolean del) {
		try {
			ImageCompressUtils compressUtils = new ImageCompressUtils();
			Log.e("save2TmpFile===mTmpFile", mTmpFile.getAbsolutePath());
			Log.e("save2TmpFile===tmp", tmp.getAbsolutePath());
			compressUtils.setFilename(mTmpFile.getAbsolutePath());
			ImageCompressUtils.compressImage(tmp.getAbsolutePath());
			liser.onFinish(0, true);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure mTmpFile is pointed at the uncompressed source, so callers reading it
			// still find an image, and liser is told false.
			mTmpFile = tmp;
			liser.onFinish(0, false);
		}
	}

	public void setPhotoCrop(Uri uri) {
		// 调用系统中自带的图片剪裁
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scaleUpIfNeeded", scale);
		intent.putExtra("return-data", return_data);
		// With return-data false and this output URI, the cropped image ends up in mTmpFile rather
		// than in the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", !faceDetection); // no face detection
		mAct.startActivityForResult(intent, PHOTO_PICKED);
	}

}
