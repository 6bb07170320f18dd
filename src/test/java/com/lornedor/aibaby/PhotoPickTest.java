/*
 * Runs the picture and video paths of the growth-record publish screen against a simulated phone.
 * Pictures are real JPEG files under external storage, registered in a PhoneMedia provider set up
 * on the media store's authority, so the app's picker queries find them. Each test logs in, opens
 * the publish screen through GrowthRecordsTest helpers, walks the picker or recorder and returns
 * with back, then publishes and checks the record the server stored. Native graphics mode lets
 * Bitmap encode and decode real pixels, which the size checks and the JPEG helpers rely on.
 */
package com.lornedor.aibaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.GridView;
import android.support.v4.view.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.MainActivity;
import com.lornedor.aibaby.ui.act.playvideo.PlayVideo;
import com.lornedor.aibaby.ui.act.video.MediaRecorderActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordPubActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordsActivity;

import fwork.view.ImageViewRotateAct;
import fwork.view.img.sel.ImageSelectActivity;
import fwork.view.img.sel11.ShowImageActivity;
import fwork.view.scalevpager.PhotoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import backend.Backend;

/** Photos and video: the picker with rotate, recording and playing a video (the camera with crop: ProfileTest#avatarFromCamera). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickTest extends AppTest {

	@Before
	public void phone() {
		// Runs before each test, so every test starts with mounted storage and the provider in
		// place.
		phoneStorage();
	}

	/** The phone's storage is mounted and its media store answers. */
	static void phoneStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers PhoneMedia under MediaStore.AUTHORITY, so the app's queries and the inserts in
		// phonePicture reach it.
		Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
	}


	/**
	 * The phone's pictures by folder; tick two, turn the second a quarter; they come back compressed into the
	 * publish grid, and the record goes to the server with both, the turned one turned.
	 */
	@Test
	public void pickRotateAndPublishPictures() {
		// DATE_MODIFIED is in seconds. The offsets +2, +1 and 0 make a the newest and c the
		// oldest.
		long now = System.currentTimeMillis() / 1000;
		phonePicture("Camera", "a" + now, 60, 30, now + 2);
		phonePicture("Camera", "b" + now, 48, 32, now + 1);
		// A second folder with one picture gives two groups, one of them labelled "(1)".
		phonePicture("WeiXin", "c" + now, 50, 50, now);
		String text = "公园里的花" + System.nanoTime();
		MainActivity home = login(PHONE, PASS);
		BabyRecordsActivity feed = GrowthRecordsTest.feed(home).get();
		BabyRecordPubActivity pub = GrowthRecordsTest.publishScreen(feed);
		type(pub, R.id.etContent, text);
		GrowthRecordsTest.addPicture(pub, "相册选取");
		ImageSelectActivity select = next(ImageSelectActivity.class);
		GridView groups = select.findViewById(R.id.main_grid);
		until("the folders", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
		GrowthRecordsTest.layout(groups);
		assertNotNull(GrowthRecordsTest.findText(groups, "(1)"));
		View camera = GrowthRecordsTest.findText(groups, "Camera");
		int pos = groups.getPositionForView(camera);
		groups.performItemClick(groups.getChildAt(pos), pos, pos);
		ShowImageActivity show = next(ShowImageActivity.class);
		GridView grid = show.findViewById(R.id.child_grid);
		assertEquals(2, grid.getAdapter().getCount());
		// nothing ticked yet: rotate opens nothing
		click(show, R.id.bt_xuanzhuan);
		assertNull(shadowOf(app()).getNextStartedActivity());

		// Position 1 is b, the 48×32 picture, since the rotate screen below shows width 48; a is
		// at position 0.
		tick(grid, 1);
		assertTrue(show.findViewById(R.id.bt_xuanzhuan).isClickable());
		// Rotate only opens once a picture is ticked, and it opens the ticked one.
		click(show, R.id.bt_xuanzhuan);
		ImageViewRotateAct rotate = next(ImageViewRotateAct.class);
		PhotoView iv = rotate.findViewById(R.id.iv_image);
		until("the picture to turn", () -> iv.getDrawable() != null && iv.getWidth() > 0);
		assertEquals(48, iv.getDrawable().getIntrinsicWidth());
		// One turn to the right, then save, writes the turned picture back for the picker.
		click(rotate, R.id.iv_right_xuanzhuan);
		click(rotate, R.id.bt_save);
		back(show, rotate);
		tick(grid, 0);
		// Two ticked out of the publish screen's nine.
		assertEquals("完成(2/9)", GrowthRecordsTest.text(show, R.id.ok_button));
		click(show, R.id.ok_button);
		back(select, show);
		until("the picker's result", select::isFinishing);
		back(pub, select);
		// The grid has three cells: the two pictures and the "+" cell.
		assertEquals(3, ((GridView) pub.findViewById(R.id.grid)).getAdapter().getCount());

		click(pub, R.id.btnRight);
		back(feed, pub);
		until("the upload", () -> GrowthRecordsTest.serverRecord(text) != null);
		List<String> sizes = new ArrayList<>();
		for (Object p : GrowthRecordsTest.serverRecord(text).getJSONArray("pics"))
			sizes.add(((JSONObject) p).getString("width") + "x" + ((JSONObject) p).getString("height"));
		// The order is the order ticked, b then a. The quarter turn swaps b's sides, 48×32 to
		// 32×48, and a keeps 60×30.
		assertEquals(List.of("32x48", "60x30"), sizes);
	}


	/** The picker stops at the count the publish screen allows (nine), and a full grid has no "+". */
	@Test
	public void pickerStopsAtNinePictures() {
		long now = System.currentTimeMillis() / 1000;
		// Ten pictures in one folder, widths 20 to 29 and all 20 high; the i offset makes s0 the
		// newest.
		for (int i = 0; i < 10; i++)
			phonePicture("Screenshots", "s" + i + "_" + now, 20 + i, 20, now - i);
		MainActivity home = login(PHONE, PASS);
		BabyRecordsActivity feed = GrowthRecordsTest.feed(home).get();
		BabyRecordPubActivity pub = GrowthRecordsTest.publishScreen(feed);
		GrowthRecordsTest.addPicture(pub, "相册选取");
		ImageSelectActivity select = next(ImageSelectActivity.class);
		GridView groups = select.findViewById(R.id.main_grid);
		until("the folder", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1);
		GrowthRecordsTest.layout(groups);
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		ShowImageActivity show = next(ShowImageActivity.class);
		GridView grid = show.findViewById(R.id.child_grid);
		for (int i = 0; i < 10; i++)
			tick(grid, i);
		// The tenth tick is refused with a toast and the count stays at nine.
		assertEquals("最多只能选择9张图片了", toast());
		assertEquals("完成(9/9)", GrowthRecordsTest.text(show, R.id.ok_button));
		click(show, R.id.ok_button);
		back(select, show);
		until("the picker's result", select::isFinishing);
		back(pub, select);
		GridView pics = pub.findViewById(R.id.grid);
		assertEquals(9, pics.getAdapter().getCount());
		GrowthRecordsTest.layout(pics);
		// 九张满了没有“+”：点最后一格看图，看的是手机里的那张
		pics.performItemClick(pics.getChildAt(8), 8, 8);
		ViewPager pager = next(ImagesActivity.class).findViewById(R.id.view_pager);
		until("the chosen picture", () -> GrowthRecordsTest.shown(pager) != null);
		// Every picture here is 20 high, so this height shows the viewer decoded the phone's file.
		assertEquals(20, GrowthRecordsTest.shown(pager).getHeight());
	}

	/**
	 * A video recorded for a record shows in the publish grid and plays there; published, it goes up as a
	 * video and plays from the record.
	 */
	@Test
	public void recordVideoPublishAndPlay() throws Exception {
		String text = "会走路了" + System.nanoTime();
		MainActivity home = login(PHONE, PASS);
		BabyRecordsActivity feed = GrowthRecordsTest.feed(home).get();
		ListView list = feed.findViewById(R.id.list);
		BabyRecordPubActivity pub = GrowthRecordsTest.publishScreen(feed);
		type(pub, R.id.etContent, text);
		GrowthRecordsTest.addPicture(pub, "微视频");
		MediaRecorderActivity rec = next(MediaRecorderActivity.class);
		click(rec, R.id.btnRecord);
		assertEquals("停止", GrowthRecordsTest.text(rec, R.id.btnRecord));
		// 设备录下的视频和它的第一帧
		Field f = MediaRecorderActivity.class.getDeclaredField("recorder");
		f.setAccessible(true);
		String path = shadowOf((MediaRecorder) f.get(rec)).getOutputPath();
		// These bytes become the recorded file, and the download below must match them byte for
		// byte.
		byte[] video = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 1, 2, 3 };
		Files.write(new File(path).toPath(), video);
		// Registers a 64×48 frame at time 1 for that path, so the app's metadata retriever has a
		// first frame to show.
		ShadowMediaMetadataRetriever.addFrame(path, 1, BitmapFactory.decodeByteArray(jpegBytes(64, 48), 0, jpegBytes(64, 48).length));
		click(rec, R.id.btnRecord);
		// The second press stops recording and finishes the recorder, handing the video back to
		// the publish screen.
		assertTrue(rec.isFinishing());
		back(pub, rec);

		GridView grid = pub.findViewById(R.id.grid);
		// Two cells: the video and the "+" cell.
		assertEquals(2, grid.getAdapter().getCount());
		GrowthRecordsTest.layout(grid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		PlayVideo local = next(PlayVideo.class);
		// Before publishing, the video plays from its local file.
		assertEquals(path, shadowOf((VideoView) local.findViewById(R.id.videoView)).getVideoPath());

		click(pub, R.id.btnRight);
		back(feed, pub);
		until("the upload", () -> GrowthRecordsTest.serverRecord(text) != null);
		JSONObject r = GrowthRecordsTest.serverRecord(text);
		assertEquals(0, r.getJSONArray("pics").size());
		assertEquals(1, r.getJSONArray("videos").size());
		String fileId = r.getJSONArray("videos").getJSONObject(0).getString("fileUrl");
		// The server file is fetched at IMG_URL + fileUrl + ".mp4", the address the feed row plays
		// below.
		try (InputStream in = new URL(Backend.IMG_URL + fileId + ".mp4").openStream()) {
			assertArrayEquals(video, in.readAllBytes());
		}
		// Index 0 means the new record heads the feed once the server's copy is loaded.
		until("the server's record", () -> GrowthRecordsTest.contents(list).indexOf(text) == 0);
		GridView cells = GrowthRecordsTest.pageGrid(GrowthRecordsTest.row(list, text).findViewById(R.id.vp_grid));
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		PlayVideo remote = next(PlayVideo.class);
		assertEquals(Backend.IMG_URL + fileId + ".mp4", shadowOf((VideoView) remote.findViewById(R.id.videoView)).getVideoPath());
	}

	// ---------------------------------------------------------------- helpers

	/** Ticks the picture at this place of the folder's grid. */
	static void tick(GridView grid, int pos) {
		GrowthRecordsTest.layout(grid);
		// A GridView has children only for visible cells, so the grid is laid out first and the
		// position is offset by the first visible one. The looper is then idled so the tick's
		// handlers run.
		grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A small real JPEG of one colour. */
	static byte[] jpegBytes(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The colour comes from the size, so differently sized pictures differ. For 64×48 the red
		// is 64*3 % 256 = 192 and the green is 48*5 % 256 = 240.
		bmp.eraseColor(Color.rgb(w * 3 % 256, h * 5 % 256, 120));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static File jpeg(File f, int w, int h) {
		// Creates parent folders such as DCIM/<folder> first, since FileOutputStream does not
		// create them.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(jpegBytes(w, h));
		} catch (IOException e) {
			// Wraps the checked exception so callers need no throws clause.
			throw new RuntimeException(e);
		}
		return f;
	}

	/** The device's camera answers the app's capture intent: it writes a picture into the file the app named. */
	static void answerCamera(Activity caller, int w, int h) {
		// Takes the capture intent off the queue, which also proves the app asked for a camera
		// capture.
		Intent capture = shadowOf(app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes through the content resolver into the Uri the app put in EXTRA_OUTPUT, as a
		// camera app would.
		try (OutputStream o = app().getContentResolver().openOutputStream(out)) {
			o.write(jpegBytes(w, h));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The result carries no data Intent, because the picture is already in the app's file. The
		// looper is idled so the caller handles the result before the test continues.
		shadowOf(caller).receiveResult(capture, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A picture on the phone: a JPEG under DCIM/<folder>, listed in the media store as the camera would leave it. */
	static String phonePicture(String folder, String name, int w, int h, long modifiedSeconds) {
		// The file path is also stored in the DATA column below, so the picker can open the file
		// itself.
		File f = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder + "/" + name + ".jpg"), w, h);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
		v.put(MediaStore.Images.Media.DISPLAY_NAME, f.getName());
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		v.put(MediaStore.Images.Media.DATE_MODIFIED, modifiedSeconds);
		// Inserted into the external images table of the PhoneMedia provider registered in
		// phoneStorage.
		app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f.getAbsolutePath();
	}
}
