/*
 * Drives the parent's profile card under Robolectric: each test logs in as the shared PHONE/PASS
 * parent, opens the card from home, acts on it, then checks both the card's views and the parent's
 * record held by Backend. Text fields all go through the one edit screen, whose finish hands its
 * result back to the card. The avatar comes from an album pick or a camera shot and then a crop
 * intent, which the test answers itself by writing a JPEG to the crop's output URI. Robolectric
 * records the activities the app starts instead of running them, so each step pops the started
 * intent and feeds back a result. Those pops must come in the order the app starts the activities.
 */
package com.lornedor.aibaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.ui.act.MainActivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyMsgDetailActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyMsgEditAvtivity;

import backend.Backend;

/** My profile card (home → 我的资料): view, edit the fields, change the avatar, the children grid, a restart. */
public class ProfileTest extends AppTest {

	/**
	 * Logs in, taps home's profile button and takes the card that opens. The phone row must show
	 * PHONE, which confirms the card belongs to the logged-in parent before any test acts on it.
	 */
	private MoreMyMsgDetailActivity card() {
		MainActivity home = login(PHONE, PASS);
		click(home, R.id.btnMyMsg);
		MoreMyMsgDetailActivity card = next(MoreMyMsgDetailActivity.class);
		assertEquals(PHONE, text(card, R.id.tvPhone));
		return card;
	}

	/** Taps a row of the card, types into the edit screen and saves; the edit screen's result goes back to the card. */
	private static void edit(Activity card, int row, String value) {
		click(card, row);
		MoreMyMsgEditAvtivity e = next(MoreMyMsgEditAvtivity.class);
		type(e, R.id.et, value);
		click(e, R.id.btnRight);
		// Waits until the save ends with the edit screen finishing, and only then passes its
		// result back to the card, so callers can assert on the card's text as soon as edit
		// returns.
		until("saved", e::isFinishing);
		back(card, e);
	}

	/**
	 * The cast throws ClassCastException if the id names another kind of view. findViewById gives
	 * null, and so a NullPointerException, if the id isn't in the activity's layout.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A real JPEG picture on the device's storage. */
	static File picture(String name) throws Exception {
		File f = new File(app().getExternalFilesDir(null), name);
		// Creates the app's external files folder if it isn't there yet; without it ImageIO.write
		// has nowhere to create the file.
		f.getParentFile().mkdirs();
		// A 64×48 picture with a 20×20 square at (8, 8). TYPE_INT_RGB has no alpha channel, so the
		// JPEG writer accepts it.
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(8, 8, 20, 20);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	/** The system cropper: writes the cropped picture where the app asked (EXTRA_OUTPUT) and returns OK. */
	static void crop(Activity a, File pic) throws Exception {
		// Pops the next intent started for a result, so this must run right after the step that
		// starts the cropper; any earlier pending intent would be taken instead and fail the CROP
		// check.
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The picture is copied into the file behind EXTRA_OUTPUT before the result is delivered,
		// so the file is already there when the app reacts to RESULT_OK. REPLACE_EXISTING lets the
		// copy overwrite a file that already exists.
		java.nio.file.Files.copy(pic.toPath(), new File(out.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void profileCard() throws Exception {
		MoreMyMsgDetailActivity card = card();
		// Both values contain nanoTime, so a value left over from an earlier run can't satisfy the
		// assertions. For example, nanoTime 123456789 % 100000 is 56789, giving the name 名56789.
		String name = "名" + System.nanoTime() % 100000, sign = "签名 " + System.nanoTime();
		// edit two fields: each is saved on the server and shown on the card
		edit(card, R.id.llName, name);
		assertEquals(name, text(card, R.id.tvName));
		edit(card, R.id.llSign, sign);
		assertEquals(sign, text(card, R.id.tvSign));
		// u is fetched once and compared again after the avatar upload, so these checks rely on
		// parent() handing back the very record the server updates.
		JSONObject u = Backend.get().parent(PHONE);
		assertEquals(name, u.getString("name"));
		assertEquals(sign, u.getString("signature"));

		// avatar from the album, then the cropper; uploaded as the file part "head"
		String before = u.getString("imgUrl");
		click(card, R.id.llAvatar);
		// Item 0 of the avatar dialog is the album; avatarFromCamera uses item 1 for the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri chosen = Uri.parse("content://media/external/images/media/7");
		// Delivering RESULT_OK with the chosen URI is what leads the card on to start the cropper,
		// which crop then pops and checks.
		shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		crop(card, picture("album.jpg"));
		// The upload finishes later, so the test polls until Config.userInfo holds an image URL
		// that is neither null nor the old one.
		until("avatar saved", () -> Config.userInfo.getImgUrl() != null && !Config.userInfo.getImgUrl().equals(before));
		// The client's URL must equal the server's, which editParentInfo takes from the saved
		// file.
		assertEquals(u.getString("imgUrl"), Config.userInfo.getImgUrl());

		// the children grid: adding is not offered to this parent (inactiveCount 0), so the child's cell alone
		// (a parent offered adding: ChatTest#addingAChildOfAnotherClassJoinsItsRoom)
		GridView grid = (GridView) card.findViewById(R.id.grid);
		assertEquals(1, grid.getAdapter().getCount());
		// Clicking cell 0 opens the child's detail screen, which receives the child as a
		// serialized UserChild under BASE_INTENT_DATA.
		grid.performItemClick(null, 0, 0);
		assertEquals("1", ((UserChild) next(BabyDetailInfoActivity.class).getIntent().getSerializableExtra("BASE_INTENT_DATA")).getId());

		// a restart keeps the edits: the saved profile, then the card shows them
		String img = Config.userInfo.getImgUrl();
		// newProcess followed by onCreate plays the app being killed and started again, so the
		// assertions below see only what the app saved.
		newProcess();
		app().onCreate();
		assertEquals(name, Config.userInfo.getName());
		assertEquals(sign, Config.userInfo.getSignature());
		assertEquals(img, Config.userInfo.getImgUrl());
		// launch must land on home, since the saved user counts as logged in; the cast fails if
		// any other screen opened.
		MainActivity home = (MainActivity) launch();
		click(home, R.id.btnMyMsg);
		MoreMyMsgDetailActivity again = next(MoreMyMsgDetailActivity.class);
		assertEquals(name, text(again, R.id.tvName));
		assertEquals(sign, text(again, R.id.tvSign));
	}

	/** The camera: takes the photo into the file behind the URI the app gave it. */
	private static File shoot(Intent shot) throws Exception {
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// file(...) maps the camera's EXTRA_OUTPUT URI to a file on disk. The photo is copied
		// there the way a camera app writes it, and that same file is returned so the test can
		// check the crop input and the later deletion.
		File photo = file((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		java.nio.file.Files.copy(picture("camera.jpg").toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return photo;
	}

	@Test
	public void avatarFromCamera() throws Exception {
		// Registers PhoneMedia under MediaStore's authority before the card opens, so media
		// content URIs on the camera path resolve to it in this test.
		Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
		MoreMyMsgDetailActivity card = card();
		// The avatar before any attempt; both cancelled cases must leave the server's URL equal to
		// this.
		String before = Backend.get().parent(PHONE).getString("imgUrl");
		// the camera cancelled: nothing to crop
		click(card, R.id.llAvatar);
		// Item 1 of the avatar dialog is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent shot = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		shadowOf(card).receiveResult(shot, Activity.RESULT_CANCELED, new Intent());
		// peek leaves the intent queued; all that matters here is that the cancel started no crop.
		assertFalse("com.android.camera.action.CROP".equals(shadowOf(card).peekNextStartedActivityForResult().intent.getAction()));

		// a photo taken, the crop cancelled: nothing uploaded
		click(card, R.id.llAvatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shot = shadowOf(card).getNextStartedActivityForResult().intent;
		File photo = shoot(shot);
		// The camera's result carries no data; the next assertion shows the app takes the photo
		// from the file it named in EXTRA_OUTPUT.
		shadowOf(card).receiveResult(shot, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(photo), crop.getData());
		shadowOf(card).receiveResult(crop, Activity.RESULT_CANCELED, new Intent());
		// Checked at once, with no wait: after a cancelled crop nothing was sent, so the URL is
		// still before.
		assertEquals(before, Backend.get().parent(PHONE).getString("imgUrl"));

		// taken and cropped: uploaded, the camera's file removed
		click(card, R.id.llAvatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shot = shadowOf(card).getNextStartedActivityForResult().intent;
		photo = shoot(shot);
		shadowOf(card).receiveResult(shot, Activity.RESULT_OK, new Intent());
		crop(card, photo);
		until("avatar saved", () -> Config.userInfo.getImgUrl() != null && !Config.userInfo.getImgUrl().equals(before));
		assertEquals(Backend.get().parent(PHONE).getString("imgUrl"), Config.userInfo.getImgUrl());
		// Once the upload is saved, the camera's file must be gone, so a taken photo leaves no
		// file behind.
		assertFalse(photo.exists());
	}

	@Test
	public void emptyNameRefused() {
		MoreMyMsgDetailActivity card = card();
		String name = Backend.get().parent(PHONE).getString("name");
		click(card, R.id.llName);
		MoreMyMsgEditAvtivity e = next(MoreMyMsgEditAvtivity.class);
		// The edit screen opens already filled with the current name.
		assertEquals(name, text(e, R.id.et));
		// A value of only spaces counts as empty and is refused the same way as nothing typed.
		type(e, R.id.et, "  ");
		click(e, R.id.btnRight);
		assertEquals("请输入内容", toast());
		// The edit screen stays open so the value can be corrected, and the server's name is left
		// as it was.
		assertFalse(e.isFinishing());
		assertEquals(name, Backend.get().parent(PHONE).getString("name"));
	}

	/** 身份 is chosen from a list; the server gets its code and the sex that goes with it. */
	private static void identity(MoreMyMsgDetailActivity card, int item) {
		click(card, R.id.llId);
		MoreMyMsgEditAvtivity e = next(MoreMyMsgEditAvtivity.class);
		// Tapping the text field opens a list dialog instead of taking typed text; the item index
		// picks the identity.
		click(e, R.id.et);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		click(e, R.id.btnRight);
		until("saved", e::isFinishing);
		back(card, e);
	}

	@Test
	public void identityFromList() {
		MoreMyMsgDetailActivity card = card();
		JSONObject u = Backend.get().parent(PHONE);
		try {
			identity(card, 0);
			// Item 0 is 爸爸. The card shows sex 男, and the server stores relation code "2" as a
			// string with sex 1.
			assertEquals("爸爸", text(card, R.id.tvId));
			assertEquals("男", text(card, R.id.tvSex));
			assertEquals("2", u.getString("relativeType"));
			assertEquals(1, u.getIntValue("sex"));
			identity(card, 1);
			// Item 1 is 妈妈, code "1" and sex 2. u was read before both edits, so it must be the
			// record the server changes.
			assertEquals("妈妈", text(card, R.id.tvId));
			assertEquals("1", u.getString("relativeType"));
			assertEquals(2, u.getIntValue("sex"));
		} finally {
			// Puts the record back to 妈妈, code "1" and sex 2 even when an assertion fails, so the
			// identity change doesn't outlast this test.
			u.put("relativeType", "1");
			u.put("bbNamed", "妈妈");
			u.put("identity", "妈妈");
			u.put("sex", 2);
		}
	}
}
