/*
 * Plays one video from the videoUrl extra with standard playback controls. Playback starts as soon
 * as the screen is built and is stopped in onDestroy.
 */
package com.lornedor.aibaby.ui.act.playvideo;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.ui.MyBaseActivity;

/**
 * 播放视频：extra videoUrl 为网络地址或本地文件路径。
 */
public class PlayVideo extends MyBaseActivity {

	private VideoView videoView;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_play_video);
		topManager.init("播放视频");
		videoView = getViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(mAct));
		videoView.setVideoPath(getIntent().getStringExtra("videoUrl"));
		videoView.start();
	}

	@Override
	protected void onDestroy() {
		// stopPlayback stops and releases the underlying player when the screen is destroyed.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
