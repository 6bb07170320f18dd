/*
 * Records one video with the default camera and returns it to the caller. The camera is opened in
 * initView and its preview starts once the surface exists. The record button calls startRecord or
 * stopRecord depending on whether recorder is set, so a non-null recorder is the only recording
 * state. The camera is unlocked for MediaRecorder before recording and relocked in
 * releaseRecorder, so every path that ends a recording goes through releaseRecorder. On a
 * successful stop, the first frame is saved as a JPEG beside the video and both paths are
 * returned.
 */
package com.lornedor.aibaby.ui.act.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.yixia.camera.VCamera;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 录制视频：点“录制”开始，点“停止”结束，
 * 返回 RESULT_OK，extra path 为视频文件，imagePath 为视频封面图片。
 */
public class MediaRecorderActivity extends MyBaseActivity implements SurfaceHolder.Callback {

	private SurfaceView surfaceView;
	private Button btnRecord;
	private Camera camera;
	private MediaRecorder recorder;
	private File videoFile;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_media_recorder);
		topManager.init("录制视频");
		surfaceView = getViewById(R.id.surfaceView);
		btnRecord = getViewById(R.id.btnRecord);
		surfaceView.getHolder().addCallback(this);
		try {
			camera = Camera.open();
			// Rotating the preview by 90 degrees suits portrait use; setOrientationHint applies
			// the same rotation to the recorded file.
			camera.setDisplayOrientation(90);
		} catch (Exception e) {
			toast("无法打开相机");
			// If the camera cannot be opened, camera stays null, which onDestroy checks for, and
			// the screen closes without a result.
			finish();
		}
	}

	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.btnRecord);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnRecord:
			if (recorder == null) {
				startRecord();
			} else {
				stopRecord();
			}
			break;
		default:
			break;
		}
	}

	private void startRecord() {
		// 存到 MyApplication 给 VCamera 设的视频目录
		videoFile = new File(VCamera.getVideoCachePath(), System.currentTimeMillis() + ".mp4");
		recorder = new MediaRecorder();
		try {
			// unlock must come before setCamera so MediaRecorder can take the camera. The calls
			// that follow keep MediaRecorder's required order: sources, then output format, then
			// encoders, then output file, then prepare and start.
			camera.unlock();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOrientationHint(90);
			recorder.setOutputFile(videoFile.getAbsolutePath());
			recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
			recorder.prepare();
			recorder.start();
			btnRecord.setText("停止");
		} catch (Exception e) {
			// Any setup failure releases the recorder and sets it back to null, so the next tap
			// tries startRecord again.
			releaseRecorder();
			toast("录制失败");
		}
	}

	private void stopRecord() {
		try {
			// stop throws when no valid data was recorded. The partly written file is left in
			// place and the user can record again.
			recorder.stop();
		} catch (Exception e) {
			// 录制时间太短时没有数据
			releaseRecorder();
			btnRecord.setText("录制");
			toast("录制失败");
			return;
		}
		releaseRecorder();
		// 取视频第一帧作封面
		File imageFile = new File(videoFile.getParent(), videoFile.getName().replace(".mp4", ".jpg"));
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoFile.getAbsolutePath());
			// Called with no argument, getFrameAtTime returns a frame near the start, or null.
			Bitmap bmp = retriever.getFrameAtTime();
			if (bmp != null) {
				FileOutputStream out = new FileOutputStream(imageFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			}
			retriever.release();
		} catch (Exception e) {
		}
		Intent data = new Intent();
		data.putExtra("path", videoFile.getAbsolutePath());
		// imagePath is returned even when no frame was written, so the file it names may not
		// exist.
		data.putExtra("imagePath", imageFile.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}

	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
			// lock returns the camera to this activity after MediaRecorder is done with it, so the
			// preview and any later recording can use it.
			camera.lock();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Errors here are ignored, and the screen simply shows no preview.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onDestroy() {
		// Releasing the recorder first relocks the camera. The camera is then stopped and released
		// so it can be opened again later.
		releaseRecorder();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}
}
