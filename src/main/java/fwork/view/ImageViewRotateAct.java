/*
 * Shows one local image in a zoomable view, lets the user turn it in quarter steps and hands the
 * outcome back to the caller. The file path arrives in the intent extra under IMAGEPATHTAG. Cancel
 * ends with result code 202 and an empty intent. Save writes the view's visible bitmap to a new
 * temporary JPEG and ends with code 200, putting that file's absolute path under the same key.
 */
package fwork.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.ui.MyBaseActivity;

import fwork.utils.FileUtils;
import fwork.view.scalevpager.BitmapFileUtils;
import fwork.view.scalevpager.PhotoView;

import java.io.File;

/**
 * 图片编辑,旋转
 * 
 */
public class ImageViewRotateAct extends MyBaseActivity {	
	public PhotoView iv_image;
	
	public static String IMAGEPATHTAG = "imagePathTag";
	// 需要展示的图片的路径
	public String path = "";

	// 记录旋转的角度
	private int rotation = 0;


	/**
	 * 一开始显示的图片
	 */
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.imageviewrotateact);
		topManager.init("图片编辑");
		iv_image = (PhotoView) getViewById(R.id.iv_image);

		path = getIntent().getStringExtra(IMAGEPATHTAG);
		// The extra holds a plain file path, so the file scheme is prefixed before the image
		// loader gets it.
		ImageLoader.getInstance().displayImage("file://"+path,iv_image);
	}

	public void setListener() {
		super.setListener();
		setClicker(R.id.bt_cancle,R.id.iv_left_xuanzhuan,R.id.iv_right_xuanzhuan,R.id.bt_save);
	}
	
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bt_cancle:
			rotation = 0;
			// 重置旋转的角度并返回
			Intent intent = new Intent();
			setResult(202, intent);
			this.finish();
			break;

		case R.id.iv_left_xuanzhuan:
			// 向左旋转，角度减小
			if (rotation == 0) {
				rotation = 360;
			}
			// Wrapping 0 to 360 before subtracting keeps the angle within 0, 90, 180 and 270. From
			// 0 a left turn gives 270, not -90.
			rotation = rotation - 90;
			this.iv_image.setRotationTo(rotation);
			break;

		case R.id.iv_right_xuanzhuan:
			// 向右旋转，角度增加
			rotation = rotation + 90;
			// Right turns wrap the same way: 270 plus 90 reaches 360 and is stored as 0.
			if (rotation == 360) {
				rotation = 0;
			}
			this.iv_image.setRotationTo(rotation);
			break;

		case R.id.bt_save:
			// 保存图片
			try {
				// The current time in milliseconds goes into the file name, so repeated saves get
				// distinct names. If any exception is thrown during the save, setResult and finish
				// are skipped and the screen stays open with a toast.
				String mTmpSendFile = FileUtils.getTmpImgPath(mAct)+"samplename"+System.currentTimeMillis()+".jpg";
				File mTmpFile = new File(mTmpSendFile);
				BitmapFileUtils.saveBitmap(mTmpFile, iv_image.getVisibleRectangleBitmap()); 
				rotation = 0;
				
				 Intent intent2 = new Intent();
		            Bundle bundle = new Bundle();
		            bundle.putString(IMAGEPATHTAG, mTmpFile.getAbsolutePath());
		            intent2.putExtras(bundle);
				setResult(200, intent2);
				
				this.finish();
			} catch (Exception ex) {
				toast("图片保存失败");
			}

			break;
		}
	}
}
