/*
 * Exercises the settings screens reached from home; each test logs in as the shared parent and
 * checks both the screen and the parent's record on the backend. Message settings are judged by
 * the notification a chat message produces through IMXmppService, by the setting saved on the
 * server, and by what a simulated restart reloads. The update tests change Backend.get().app
 * (version code, download URL) and restore the old value in a finally block. They then follow the
 * dialog, the download notification with id 0 and the install intent. The InfoNotifySetting screen
 * is built from the intent the settings screen started and kept in screen so leave can close it.
 */
package com.lornedor.aibaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.engine.IMXmppService;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.bean.Message;
import com.lornedor.aibaby.ui.act.LogForgetPassActivity;
import com.lornedor.aibaby.ui.act.MainActivity;
import com.lornedor.aibaby.ui.act.MainNavActivity;
import com.lornedor.aibaby.ui.act.more.InfoNotifySetting;
import com.lornedor.aibaby.ui.act.more.MoreAboutActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyAccountActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyCollectionActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyMsgEditAvtivity;
import com.lornedor.aibaby.ui.act.more.MoreSettingActivity;
import com.lornedor.aibaby.ui.adapter.MoreCollectionAdapter;

import backend.Backend;

/** Settings (home → 设置): my account, message settings, update, help, about, the password change's entry. */
public class SettingsTest extends AppTest {

	/**
	 * Opens settings from the given home screen and returns the activity that click started.
	 */
	private static MoreSettingActivity settings(MainActivity home) {
		click(home, R.id.btnSetting);
		return next(MoreSettingActivity.class);
	}

	private static String text(android.app.Activity a, int id) {
		return ProfileTest.text(a, id);
	}

	@Test
	public void myAccount() {
		// Both values carry nanoTime so they differ from anything an earlier run saved. For
		// example, nanoTime 12345678901234 % 1000000000 is 678901234, so the QQ number has at most
		// nine digits.
		String qq = "" + System.nanoTime() % 1000000000L, mail = "m" + System.nanoTime() + "@example.com";
		// The email is set on the server before login, so the account screen can only show it by
		// loading it from there.
		Backend.get().parent(PHONE).put("email", mail);
		MoreSettingActivity set = settings(login(PHONE, PASS));
		click(set, R.id.btnAccount);
		MoreMyAccountActivity acc = next(MoreMyAccountActivity.class);
		assertEquals(PHONE, text(acc, R.id.tvPhone));
		// The account details arrive after the screen opens, hence the wait; the phone, asserted
		// just above, is there at once.
		until("account", () -> mail.equals(text(acc, R.id.tvEmail)));

		click(acc, R.id.llQQ);
		MoreMyMsgEditAvtivity e = next(MoreMyMsgEditAvtivity.class);
		type(e, R.id.et, qq);
		click(e, R.id.btnRight);
		until("saved", e::isFinishing);
		back(acc, e);
		// The new QQ number shows on the account screen and is stored as qq on the parent's
		// record.
		assertEquals(qq, text(acc, R.id.tvQQ));
		assertEquals(qq, Backend.get().parent(PHONE).getString("qq"));
		// the other fields are sent back as they were
		assertEquals(mail, Backend.get().parent(PHONE).getString("email"));
	}

	/** The notice a chat message makes, shown through IMXmppService (its sound and prompt honour the settings). */
	private static Notification notice() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Emptying the manager first means getNotification(1) below can only be the notice this
		// call makes, and null means none was shown.
		nm.cancelAll();
		Message m = new Message(1, "m" + System.nanoTime(), "乐乐爸爸", "13800000004_1", "4", "你好", 0, 0);
		IMXmppService.notifyMessage(app(), m, new Friend());
		// the unread count it keeps belongs to the chat screens
		IMXmppService.chatIds.clear();
		IMXmppService.unReadMessage = 0;
		// Id 1 is the chat notice's id. The result is null when the prompt setting kept the notice
		// from showing, which messageSettings relies on.
		return shadowOf(nm).getNotification(1);
	}

	/**
	 * Controller of the open InfoNotifySetting, kept so leave can take that screen through pause,
	 * stop and destroy; each notifySettings call replaces it.
	 */
	private ActivityController<InfoNotifySetting> screen;

	private InfoNotifySetting notifySettings(MoreSettingActivity set) {
		click(set, R.id.btn_info_notify);
		// The started intent isn't run by Robolectric, so the screen is built from that intent and
		// set up (created, started, resumed) here.
		return (screen = Robolectric.buildActivity(InfoNotifySetting.class, shadowOf(app()).getNextStartedActivity()).setup()).get();
	}

	/** Leaves the screen with the top bar's back button: that saves the switches; the host then destroys it. */
	private void leave(String popup, String sound) {
		// The back button is what saves the switches, so it is clicked before the lifecycle is
		// ended.
		click(screen.get(), R.id.btnLeft);
		JSONObject set = Backend.get().parent(PHONE).getJSONObject("setting");
		// The save completes later, so the server's setting is polled until both values match;
		// each is stored as "1" or "0".
		until("setting saved", () -> popup.equals(set.getString("pushPopup")) && sound.equals(set.getString("pushSound")));
		// Ends the screen the way its host would after back, so the next notifySettings builds a
		// fresh one.
		screen.pause().stop().destroy();
	}

	@Test
	public void messageSettings() {
		MoreSettingActivity set = settings(login(PHONE, PASS));
		InfoNotifySetting s = notifySettings(set);
		// switch_main_8 is the prompt switch and switch_main_7 the sound switch.
		CompoundButton prompt = (CompoundButton) s.findViewById(R.id.switch_main_8), sound = (CompoundButton) s.findViewById(R.id.switch_main_7);
		// A new parent starts with both switches on, and the notice then plays the default sound.
		assertTrue(prompt.isChecked() && sound.isChecked());
		assertTrue((notice().defaults & Notification.DEFAULT_SOUND) != 0);
		// prompt off: sound goes off and can't be turned on; no notice is shown
		prompt.performClick();
		assertFalse(sound.isChecked());
		assertFalse(sound.isEnabled());
		leave("0", "0");
		// With prompt off, no notice is posted at all.
		assertNull(notice());

		// prompt back on: sound stays off until turned on; a notice shows, silent
		s = notifySettings(set);
		prompt = (CompoundButton) s.findViewById(R.id.switch_main_8);
		sound = (CompoundButton) s.findViewById(R.id.switch_main_7);
		// The reopened screen shows the saved state: prompt off and sound still disabled.
		assertFalse(prompt.isChecked() || sound.isEnabled());
		prompt.performClick();
		assertTrue(sound.isEnabled());
		assertFalse(sound.isChecked());
		leave("1", "0");
		assertEquals(0, notice().defaults & Notification.DEFAULT_SOUND);

		// the settings survive a restart
		newProcess();
		app().onCreate();
		// After the restart the saved profile is reloaded, so pushSound is already "0" before any
		// screen opens.
		assertEquals("0", Config.userInfo.setting.pushSound);
		s = notifySettings(settings((MainActivity) launch()));
		sound = (CompoundButton) s.findViewById(R.id.switch_main_7);
		assertFalse(sound.isChecked());
		// Turning sound on saves "1" for both values, and the notice plays the default sound
		// again, which leaves the parent as it started.
		sound.performClick();
		leave("1", "1");
		assertTrue((notice().defaults & Notification.DEFAULT_SOUND) != 0);
	}

	/**
	 * The file the update download writes: the app's tmp path plus <package>_update.apk.
	 */
	private static File updateFile() {
		return new File(fwork.utils.FileUtils.getTmpPath(app()), app().getPackageName() + "_update.apk");
	}

	private static Notification download() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 0 is the download's. "文件下载" is its starting text and a text ending in %
		// shows progress, so "45%" keeps the wait going; it ends only at a final text, the done or
		// the failed message.
		until("download finished", () -> shadowOf(nm).getNotification(0) != null
				&& !"文件下载".equals(shadowOf(shadowOf(nm).getNotification(0)).getContentText())
				&& !shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString().endsWith("%"));
		return shadowOf(nm).getNotification(0);
	}

	@Test
	public void checkUpdate() throws Exception {
		MoreSettingActivity set = settings(login(PHONE, PASS));
		JSONObject ver = Backend.get().app;
		int newest = ver.getIntValue("versionCode");
		// Version code 1 on the server is not newer than the app's own, so the check must report
		// that the app is up to date.
		ver.put("versionCode", 1);
		try {
			click(set, R.id.btnUpdate);
			awaitToast("已经是最新版本");
		} finally {
			// Restored even if the toast never comes, since the rest of the test needs the newer
			// version.
			ver.put("versionCode", newest);
		}
		// Up to date means no dialog was shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a newer version: the dialog, then the download with its notification, then the installer
		updateFile().delete();
		click(set, R.id.btnUpdate);
		until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(d).getTitle());
		assertEquals(ver.getString("description"), shadowOf(d).getMessage());
		// Here the negative button is the one that starts the download.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Notification n = download();
		assertEquals("下载完成，点击安装", shadowOf(n).getContentText());
		// The downloaded file must match the apk file the server serves, byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(ver.getString("apk")).toPath()), Files.readAllBytes(updateFile().toPath()));
		// Tapping the finished notice opens the package installer on the downloaded file.
		Intent install = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(updateFile()), install.getData());
		// When the download ends, the app also starts the installer itself, not only through the
		// notice.
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.fromFile(updateFile()), opened.getData());
	}

	@Test
	public void updatePushAndFailedDownload() {
		login(PHONE, PASS);
		JSONObject ver = Backend.get().app;
		String url = ver.getString("url");
		// A URL with no file behind it, unique per run, makes the download fail.
		ver.put("url", "app/gone-" + System.nanoTime() + ".apk");
		try {
			// the versionUpdate push opens home with the message id; home has the settings check for the update
			open(MainActivity.class, new Intent().putExtra("BASE_INTENT_DATA", "msg1").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
			// Home passes on to settings at once, and the check there brings up the same dialog as
			// the update button.
			next(MoreSettingActivity.class);
			until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Notification n = download();
			assertEquals("下载失败，请稍后重试", shadowOf(n).getContentText());
			// A failed download says so in notice 0, and tapping it leads to the settings screen.
			assertEquals(MoreSettingActivity.class.getName(),
					shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		} finally {
			// Puts the real URL back so later downloads succeed.
			ver.put("url", url);
		}
	}

	@Test
	public void helpAboutCollection() {
		MainActivity home = login(PHONE, PASS);
		MoreSettingActivity set = settings(home);
		click(set, R.id.btnHelp);
		MainNavActivity help = next(MainNavActivity.class);
		// Reached from settings, the help pages open with the top bar shown.
		assertEquals(View.VISIBLE, help.findViewById(R.id.inTop).getVisibility());
		assertEquals("帮助", text(help, R.id.tvTitle));
		ViewPager pager = (ViewPager) help.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		// On the last of the three pages the go button stays hidden.
		assertFalse(help.findViewById(R.id.ivGo).getVisibility() == View.VISIBLE);
		// Home's own help button opens the same help screen, titled 帮助.
		click(home, R.id.btnHelp);
		assertEquals("帮助", text(next(MainNavActivity.class), R.id.tvTitle));

		click(set, R.id.btnAbout);
		MoreAboutActivity about = next(MoreAboutActivity.class);
		assertEquals("爱宝贝", text(about, R.id.tvName));
		assertEquals("版本 1.0", text(about, R.id.tvVersion));

		// Collections are opened from home, not from settings.
		click(home, R.id.btnCollection);
		MoreMyCollectionActivity col = next(MoreMyCollectionActivity.class);
		assertTrue(((android.widget.ListView) col.findViewById(R.id.list)).getAdapter() instanceof MoreCollectionAdapter);
		click(col, R.id.btnRight);
		// The right top button must open a popup window, checked through the latest one
		// Robolectric recorded.
		assertTrue(shadowOf(app()).getLatestPopupWindow().isShowing());
	}

	/** Settings → 修改密码 opens the reset screen with the parent's phone filled in; the reset itself is AccountTest's. */
	@Test
	public void changePasswordEntry() {
		click(settings(login(PHONE, PASS)), R.id.btn_forget_pass);
		assertEquals(PHONE, text(next(LogForgetPassActivity.class), R.id.etUser));
	}
}
