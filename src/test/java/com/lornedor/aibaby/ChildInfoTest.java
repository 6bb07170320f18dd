/*
 * Robolectric tests that drive the child-information screens against the Backend test server. Each
 * test logs in through AppTest helpers and clicks through activities, taking each started activity
 * with next(). It then checks three places: the shown TextViews, the Backend's children map, and
 * the user JSON saved on the device. The helpers at the bottom do the setup and device-side work.
 * They seed parents and children by calling the server's actions in order, answer date pickers and
 * picture requests the way a device would, and read image bytes back by URL. Data created by a
 * test carries a System.nanoTime suffix, so runs against the same Backend don't collide.
 */
package com.lornedor.aibaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.engine.IMXmppService;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.ui.act.MainActivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetMsgEditAvtivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoActivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoEditActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordsActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyMsgDetailActivity;
import com.lornedor.aibaby.utils.UserInfoUtils;

import backend.Backend;

/** A child's information: view, edit, avatar, add a child. */
public class ChildInfoTest extends AppTest {

	/** The feed header's avatar opens the child's information. */
	@Test
	public void viewFromFeedHeader() {
		// Uses the fixture account PHONE, whose child has id "1" (refusedEdits reads the same
		// record). The screen shows the birthday as a date only, while the server holds it with a
		// time part.
		BabyDetailInfoActivity d = detailFromFeed(login(PHONE, PASS));
		assertEquals("王乐乐", text(d, R.id.tvName));
		assertEquals("乐乐", text(d, R.id.tvNick));
		assertEquals("男", text(d, R.id.tvSex));
		assertEquals("2019-05-12", text(d, R.id.tvAge));
		assertEquals("阳光幼儿园", text(d, R.id.tvSchool));
		assertEquals("大班", text(d, R.id.tvGrade));
		assertEquals("大一班", text(d, R.id.tvClass));
	}

	/** Nickname, name, sex and birthday edited from the profile card's child cell; the server and the saved user keep them. */
	@Test
	public void editFieldsFromProfileCard() {
		// n is nanoTime mod 10000, so one to four digits: nanoTime 123456789 gives "6789". A fresh
		// parent keeps these edits off the fixture account.
		String phone = newParent(), n = "" + System.nanoTime() % 10000;
		String id = newChild(phone, "林" + n, "1");
		click(login(phone, PASS), R.id.btnMyMsg);
		MoreMyMsgDetailActivity card = next(MoreMyMsgDetailActivity.class);
		GridView grid = (GridView) card.findViewById(R.id.grid);
		// The click listener needs a row view, so one is built for position 0; the new parent has
		// exactly one child.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// A controller rather than next() lets editText drive this screen's lifecycle the way
		// Android does when another screen covers it.
		ActivityController<BabyDetailInfoActivity> dc = controller(BabyDetailInfoActivity.class);
		BabyDetailInfoActivity d = dc.get();
		assertEquals("林" + n, text(d, R.id.tvName));

		editText(dc, R.id.llNick, "小" + n);
		assertEquals("小" + n, text(d, R.id.tvNick));
		// Each edit is checked on the screen, in the server record, and in the saved user as a
		// restart would read it.
		assertEquals("小" + n, child(id).getString("petName1"));
		assertEquals("小" + n, savedChild().getPetName1());
		editText(dc, R.id.llName, "林新" + n);
		assertEquals("林新" + n, text(d, R.id.tvName));
		assertEquals("林新" + n, child(id).getString("childrenName"));

		// Clears earlier toasts so the wait below can only be met by the toast from this sex
		// choice.
		ShadowToast.reset();
		click(d, R.id.llSex);
		// Item 1 of the sex dialog shows 女 and is stored as sex 2, one more than its list index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		awaitToast("保存成功");
		assertEquals("女", text(d, R.id.tvSex));
		assertEquals(2, child(id).getIntValue("sex"));

		click(d, R.id.llAge);
		// The month is 0-based, so (2021, 2, 7) is 7 March 2021. The server keeps it zero-padded
		// ("2021-03-07 00:00:00"), while the screen and the saved user show "2021-3-7".
		pickDate(2021, 2, 7);
		// The save runs asynchronously, so the server record is polled rather than read once.
		until("birthday saved", () -> "2021-03-07 00:00:00".equals(child(id).getString("birthday")));
		assertEquals("2021-3-7", text(d, R.id.tvAge));
		until("saved user", () -> "2021-3-7 00:00:00".equals(savedChild().getBirthday()));
		UserChild saved = savedChild();
		assertEquals("林新" + n, saved.getChildrenName());
		assertEquals(2, saved.getSex());
	}

	/** A camera picture, cropped, becomes the child's avatar on the server and in the saved user. */
	@Test
	public void changeAvatarWithCamera() throws Exception {
		String phone = newParent();
		String id = newChild(phone, "周" + System.nanoTime() % 10000, "1");
		// Content Uris under the MediaStore authority, such as the camera's output Uri, are served
		// by PhoneMedia, so answerPicture can write the picture behind them.
		Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
		BabyDetailInfoActivity d = detailFromFeed(login(phone, PASS));
		click(d, R.id.llAvatar);
		// Item 1 of the avatar dialog starts ACTION_IMAGE_CAPTURE, which answerPicture asserts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		answerPicture(d, MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera picture then goes to a crop request. Only the cropped bytes are expected on
		// the server, so the camera answer's bytes are discarded.
		byte[] cropped = answerPicture(d, "com.android.camera.action.CROP");
		awaitToast("保存成功");
		String url = child(id).getString("imgUrl");
		assertNotNull(url);
		// The server keeps imgUrl as a key, and the image is served at IMG_URL + key + ".jpg". Its
		// bytes must equal exactly what the crop answer wrote.
		assertArrayEquals(cropped, get(Backend.IMG_URL + url + ".jpg"));
		// Config.userInfo is the in-memory user; savedChild reads the copy on disk.
		assertEquals(url, Config.userInfo.babyInfo.getImgUrl());
		assertEquals(url, savedChild().getImgUrl());
	}

	/** A parent with no child adds one from the feed's cover; it becomes the active child and the class room is joined. */
	@Test
	public void addChildFromFeedCover() throws Exception {
		String phone = newParent(), name = "新宝" + System.nanoTime() % 10000;
		// A parent with no child sees btnComplete on the feed cover.
		click(login(phone, PASS), R.id.btnRecords);
		BabyRecordsActivity feed = next(BabyRecordsActivity.class);
		click(feed, R.id.btnComplete);
		BabyDetailInfoEditActivity e = next(BabyDetailInfoEditActivity.class);
		// The kindergartens load asynchronously; with only one, the screen fills etSchool by
		// itself.
		until("the only kindergarten filled in", () -> "阳光幼儿园".equals(text(e, R.id.etSchool)));
		// Saving with no name typed only shows a toast and creates nothing.
		click(e, R.id.btnRight);
		assertEquals("名字不能为空", toast());

		type(e, R.id.etName, name);
		type(e, R.id.etNick, "宝宝");
		click(e, R.id.rbtnF);
		click(e, R.id.etBirth);
		pickDate(2021, 5, 1);
		click(e, R.id.etClass);
		AlertDialog classes = ShadowAlertDialog.getLatestAlertDialog();
		// Finds the class by its label rather than a fixed index, because the item order comes
		// from the server.
		shadowOf(classes).clickOnItem(Arrays.asList(shadowOf(classes).getItems()).indexOf("中一班"));
		click(e, R.id.ivAvatar);
		// Item 0 of the avatar dialog starts ACTION_PICK here, the gallery path.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		answerPicture(e, Intent.ACTION_PICK);
		byte[] avatar = answerPicture(e, "com.android.camera.action.CROP");
		click(e, R.id.btnRight);
		// The edit screen finishes once the create call has returned, so this is the signal to
		// read the server.
		until("child created", e::isFinishing);

		JSONObject parent = Backend.get().parent(phone);
		assertEquals(1, parent.getJSONArray("children").size());
		JSONObject c = child(parent.getJSONArray("children").getString(0));
		assertEquals(name, c.getString("childrenName"));
		assertEquals("宝宝", c.getString("petName1"));
		assertEquals(2, c.getIntValue("sex"));
		// pickDate(2021, 5, 1) above is 1 June 2021, since the month is 0-based.
		assertEquals("2021-06-01 00:00:00", c.getString("birthday"));
		assertEquals("2", c.getString("classId"));
		assertArrayEquals(avatar, get(Backend.IMG_URL + c.getString("imgUrl") + ".jpg"));
		assertEquals(name, Config.userInfo.babyInfo.getChildrenName());
		assertEquals("class2_2", Config.userInfo.babyInfo.classRoomID);
		assertEquals(name, savedChild().getChildrenName());
		// Scans every broadcast sent since the app started; only the presence of the join action
		// is checked, not how many times it was sent.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> IMXmppService.JOIN_GROUP_BROADCAST.equals(i.getAction())));
	}

	/** The name may not be emptied, and a birthday before 2000 is refused; nothing reaches the server. */
	@Test
	public void refusedEdits() {
		BabyDetailInfoActivity d = detailFromFeed(login(PHONE, PASS));
		click(d, R.id.llName);
		BabyDetMsgEditAvtivity e = next(BabyDetMsgEditAvtivity.class);
		// A single space is refused like an empty field.
		type(e, R.id.et, " ");
		click(e, R.id.btnRight);
		assertEquals("请输入内容", toast());
		click(d, R.id.llAge);
		// (1999, 11, 31) is 31 December 1999, the latest date that the 2000 limit still refuses.
		pickDate(1999, 11, 31);
		assertEquals("生日请选择2000以后", toast());
		assertEquals("王乐乐", child("1").getString("childrenName"));
		assertEquals("2019-05-12 00:00:00", child("1").getString("birthday"));
	}

	// ---------------------------------------------------------------- helpers

	static String text(Activity a, int id) {
		// Throws if the id is missing or isn't a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static JSONObject child(String id) {
		// Reads the Backend's children map directly by id, without a request; null for an unknown
		// id.
		return Backend.get().children.get(id);
	}

	/** The active child of the user saved on the device, as a restart reads it. */
	static UserChild savedChild() {
		// Re-parses the JSON that UserInfoUtils wrote instead of reading Config.userInfo, so the
		// check proves the change was persisted.
		return JSON.parseObject(UserInfoUtils.readLoginfo(app()), UserInfo.class).babyInfo;
	}

	/** Home → 成长记录 → the header's avatar → the child's information. */
	static BabyDetailInfoActivity detailFromFeed(MainActivity home) {
		click(home, R.id.btnRecords);
		// next() takes the feed activity that the click started.
		ListView list = (ListView) next(BabyRecordsActivity.class).findViewById(R.id.list);
		ListAdapter a = list.getAdapter();
		// A ListView with header views wraps its adapter. Unwrapping makes getView(0) build the
		// feed's own first row, which holds llHeadPic, rather than a header.
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		a.getView(0, null, list).findViewById(R.id.llHeadPic).performClick();
		return next(BabyDetailInfoActivity.class);
	}

	static <T extends Activity> ActivityController<T> controller(Class<T> cls) {
		// Takes the intent the app really started, so the activity is built with its extras, and
		// checks it targets cls.
		Intent i = shadowOf(app()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// setup() runs create, start and resume so the screen is shown before the test acts.
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** Opens the text editor from row, saves value, and comes back as the host does (restart, result, resume). */
	static void editText(ActivityController<? extends Activity> dc, int row, String value) {
		click(dc.get(), row);
		BabyDetMsgEditAvtivity e = next(BabyDetMsgEditAvtivity.class);
		// The host is paused and stopped while the editor is in front, so its restart and resume
		// paths run when it comes back.
		dc.pause().stop();
		type(e, R.id.et, value);
		click(e, R.id.btnRight);
		until("saved", e::isFinishing);
		// Order matters: restart, then the result via back, then resume. A result reaches the host
		// after it starts again and before it resumes.
		dc.restart();
		back(dc.get(), e);
		dc.resume();
		// Runs the main-thread work queued by the result and resume, such as refreshing the shown
		// value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the date picker that is showing with y-m(0-based)-d. */
	static void pickDate(int y, int m, int d) {
		// Assumes the latest dialog is the date picker; any other dialog fails the cast.
		DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
		p.updateDate(y, m, d);
		p.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Answers the picture request (camera, gallery or crop) that a started, as the device does: writes a new
	 * picture where the request asks for it (or into a gallery file) and returns RESULT_OK. Returns the bytes.
	 */
	static byte[] answerPicture(Activity a, String action) throws Exception {
		// Consumes the most recent start-for-result, so requests must be answered in the order
		// they were made.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(action, r.intent.getAction());
		// Camera and crop requests name an output Uri in EXTRA_OUTPUT, and the picture is written
		// there. A gallery pick has none, so a temp file is made and returned as the result's
		// data.
		Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File f = out != null ? file(out) : File.createTempFile("gallery", ".jpg");
		byte[] pic = jpeg();
		Files.write(f.toPath(), pic);
		// With an output Uri the result data is null, since the caller reads the Uri it passed.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, out != null ? null : new Intent().setData(Uri.fromFile(f)));
		shadowOf(Looper.getMainLooper()).idle();
		return pic;
	}

	static byte[] jpeg() throws Exception {
		// A 16x12 RGB image with one pixel set from nanoTime. Each call thus gives, almost surely,
		// different bytes, so byte comparisons tell pictures apart.
		BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 4, (int) System.nanoTime());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- the server, as the family set it up earlier

	/** A parent registered earlier (password 123456) with no child; returns the phone. */
	static String newParent() {
		// "137" plus nanoTime mod 10^8, zero-padded to 8 digits, makes an 11-digit number:
		// 5000000123456789 gives "13723456789".
		String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
		// The code reply's msg contains the verification code; stripping non-digits leaves just
		// the code. The three calls follow the registration order: request a code, validate it,
		// register.
		String code = call(null, "/custom/custom!getCode.action", "model.defaultPhone", phone, "codeType", "1").getString("msg")
				.replaceAll("\\D", "");
		call(null, "/custom/custom!validation.action", "defaultPhone", phone, "inputCode", code);
		JSONObject r = call(null, "/custom/custom!register.action", "defaultPhone", phone, "model.password",
				"e14fcd72fc01736928c70c08a0328de5", "relativeType", "1");
		// Fails with the whole reply as the message unless the code is "100".
		assertEquals(r.toString(), "100", r.getString("code"));
		return phone;
	}

	/** The parent's child, added earlier in kindergarten 1, class classId; returns its id. */
	static String newChild(String phone, String name, String classId) {
		// Logs in for a session first. petName1 is the name without its first character, e.g. a
		// five-character name gives its last four; sex, birthday and orgId are fixed.
		JSONObject r = call(session(phone), "/children/children!create.action", "childrenName", name, "petName1", name.substring(1),
				"sex", "1", "birthday", "2021-01-02", "orgId", "1", "classId", classId);
		assertEquals(r.toString(), "100", r.getString("code"));
		// The new child's id is read from the first entry of the reply's data array.
		return r.getJSONArray("data").getJSONObject(0).getString("id");
	}

	static String session(String phone) {
		// Each call logs in anew and returns the session from the reply.
		return call(null, "/ajax_login", "j_username", phone, "j_password", "e14fcd72fc01736928c70c08a0328de5").getString("session");
	}

	static byte[] get(String url) throws Exception {
		// Reads the whole body; the stream is closed even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
