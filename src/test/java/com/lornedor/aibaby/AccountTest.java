/*
 * Runs the account flows end to end against the local backend: launch through the splash screen,
 * the first-run guide, login, registration and password reset with codes read from the server's
 * dialog, feedback, logout, session expiry and crash logging. Each test drives the screens with
 * AppTest's helpers and then checks both what the app stored in its preferences and what the
 * backend holds, reading backend state while synchronized on Backend.get(). Unique phones, emails
 * and texts come from nanoTime so that repeated runs do not collide.
 */
package com.lornedor.aibaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.engine.IMXmppService;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.ui.act.FeedbackActivity;
import com.lornedor.aibaby.ui.act.LogForgetPassActivity;
import com.lornedor.aibaby.ui.act.LoginActivity;
import com.lornedor.aibaby.ui.act.MainActivity;
import com.lornedor.aibaby.ui.act.MainNavActivity;
import com.lornedor.aibaby.ui.act.more.MoreMyAccountActivity;
import com.lornedor.aibaby.ui.act.more.MoreSettingActivity;
import com.lornedor.aibaby.utils.UserInfoUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import fwork.Prefer;
import fwork.utils.DataUtils;
import fwork.utils.FileUtils;

/** Start-up, guide, login, session, register, password reset, feedback, logout, session expiry, crash log. */
public class AccountTest extends AppTest {

	private static Prefer prefs() {
		return Prefer.getInstense(app());
	}

	private static String title(android.app.Activity a) {
		return ((TextView) a.findViewById(R.id.tvTitle)).getText().toString();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static LoginActivity loginScreen() {
		// Marks the guide as seen, so launch routes to the login screen rather than the guide.
		prefs().putBoolean("is_first_o", false);
		return (LoginActivity) launch();
	}

	/** A phone number no parent has yet. */
	private static String newPhone() {
		// Eight zero-padded digits from nanoTime: e.g. nanoTime 123456789012 gives 13956789012.
		return "139" + String.format("%08d", System.nanoTime() % 100000000L);
	}

	/** The latest dialog, once it shows. */
	private static AlertDialog dialog() {
		// The latest dialog may be null, or an earlier one already closed, so both checks must
		// pass.
		until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Steps 0 and 1 of LogForgetPassActivity: the phone, the code the server shows in a dialog, its check. */
	private static void verifyPhone(LogForgetPassActivity a) {
		click(a, R.id.btnGetVerify);
		AlertDialog d = dialog();
		// Strips every non-digit from the message, leaving the code, which must be exactly six
		// digits long.
		String code = shadowOf(d).getMessage().toString().replaceAll("\\D", "");
		assertEquals(6, code.length());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the UI work posted by the button click before the label is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Once the code has been sent, the same button becomes the check button.
		assertEquals("验证", text(a, R.id.btnGetVerify));
		type(a, R.id.etUser, code);
		// The second click on the same button submits the typed code.
		click(a, R.id.btnGetVerify);
		awaitToast("验证成功");
	}

	/** A POST to the backend as a client holding session sid; returns the HTTP status. */
	private static int status(String path, String sid) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/xtg_web" + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Cookie", "JSESSIONID=" + sid);
			// Closing the empty body sends the POST with no parameters.
			c.getOutputStream().close();
			// getResponseCode returns error statuses such as 401 instead of throwing, so callers
			// can compare them.
			int code = c.getResponseCode();
			c.disconnect();
			return code;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Home → settings → my account, waiting for the email row the server sends. */
	private static MoreMyAccountActivity account(MainActivity home, String email) {
		click(home, R.id.btnSetting);
		MoreSettingActivity settings = next(MoreSettingActivity.class);
		click(settings, R.id.btnAccount);
		MoreMyAccountActivity account = next(MoreMyAccountActivity.class);
		// A null email skips the wait, for cases where the server is expected to refuse the call.
		if (email != null)
			until("email from the server", () -> email.equals(text(account, R.id.tvEmail)));
		return account;
	}

	// 1. start-up routing (a saved user → home: stayLoggedIn)
	@Test
	public void startRouting_firstRunShowsGuide_laterLogin() {
		// On the first run the guide flag is unset, so the launcher routes to the guide.
		assertTrue(launch() instanceof MainNavActivity);
		// Clears the statics as a process end would, so the next launch starts fresh.
		newProcess();
		prefs().putBoolean("is_first_o", false);
		assertTrue(launch() instanceof LoginActivity);
	}

	// 2. first-run guide (help mode from settings: SettingsTest#helpAboutCollection)
	@Test
	public void guide_swipeToLastPage_goOpensLogin() {
		MainNavActivity nav = (MainNavActivity) launch();
		// nobody is logged in, yet the guide stays
		assertFalse(nav.isFinishing());
		assertNull(shadowOf(app()).peekNextStartedActivity());
		ViewPager pager = nav.findViewById(R.id.viewPager);
		View go = nav.findViewById(R.id.ivGo);
		assertEquals(View.GONE, nav.findViewById(R.id.inTop).getVisibility());
		// Three guide pages; the go button is shown only on the last one.
		assertEquals(3, pager.getAdapter().getCount());
		assertNotEquals(View.VISIBLE, go.getVisibility());
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(View.VISIBLE, go.getVisibility());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, go.getVisibility());
		click(nav, R.id.ivGo);
		next(LoginActivity.class);
		assertTrue(nav.isFinishing());
		// Leaving the guide records that the first run is over.
		assertFalse(prefs().getBoolean("is_first_o", true));
	}

	// 3. log in
	@Test
	public void login_savesUserAndOpensHome() {
		login(PHONE, PASS);
		assertEquals(PHONE, Config.userInfo.defaultPhone);
		assertEquals("1", Config.userInfo.babyInfo.getId());
		assertEquals(PHONE, prefs().getString("user_phone", ""));
		// The XMPP user name is the phone number joined to the baby id with an underscore.
		assertEquals(PHONE + "_1", UserInfoUtils.readPrefers(app(), "xmpp_username"));
		assertEquals("1", prefs().getString("user_info_baby_id", ""));
		assertEquals("1", prefs().getString("user_info_class_id", ""));
	}

	@Test
	public void login_refusesEmptyFieldsAndWrongPassword() {
		LoginActivity login = loginScreen();
		type(login, R.id.etUser, "");
		type(login, R.id.etPass, PASS);
		click(login, R.id.btnLogin);
		assertEquals("请输入账号", toast());
		type(login, R.id.etUser, PHONE);
		type(login, R.id.etPass, "");
		click(login, R.id.btnLogin);
		assertEquals("请输入密码", toast());
		type(login, R.id.etPass, "654321");
		click(login, R.id.btnLogin);
		awaitToast("用户名或密码错误");
		// A wrong password leaves no user, starts no screen and keeps the login screen open.
		assertNull(Config.userInfo);
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	// 4. stay logged in; 1. a saved user → home
	@Test
	public void stayLoggedIn_sessionGoesWithCalls_restartOpensHome() {
		// A unique email lets account() tell this run's row apart from an older value.
		String email = "p" + System.nanoTime() + "@example.com";
		// Synchronized because the backend's server threads use the same objects.
		synchronized (Backend.get()) {
			Backend.get().parent(PHONE).put("email", email);
		}
		// Seeing the email proves the server accepted the session cookie.
		account(login(PHONE, PASS), email);
		newProcess();
		// Runs the application's onCreate again as a new process would; it must restore the saved
		// user from preferences.
		app().onCreate();
		assertEquals(PHONE, Config.userInfo.defaultPhone);
		assertEquals("1", Config.userInfo.babyInfo.getId());
		MainActivity home = (MainActivity) launch();
		// A second account visit proves the saved session still works after the restart.
		account(home, email);
	}

	// 5. register
	@Test
	public void register_codeInDialog_passwordAndRelation_loggedIn() {
		String phone = newPhone();
		LoginActivity login = loginScreen();
		type(login, R.id.etUser, phone);
		// The register button carries the typed phone onto the form, as checked below.
		click(login, R.id.btnRegist);
		LogForgetPassActivity reg = next(LogForgetPassActivity.class);
		assertEquals("注册", title(reg));
		assertEquals(phone, text(reg, R.id.etUser));
		verifyPhone(reg);
		// The password section appears only after the phone has been verified.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.llSetPass).getVisibility());
		type(reg, R.id.tvPass, "abc123");
		type(reg, R.id.tvPassCon, "abc124");
		click(reg, R.id.btnGetVerify);
		assertEquals("两次密码必须一致", toast());
		type(reg, R.id.tvPassCon, "abc123");
		click(reg, R.id.tvRule);
		// Item 1 of the relation dialog; the backend records it as relativeType "2".
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("爸爸", text(reg, R.id.tvRule));
		click(reg, R.id.btnGetVerify);
		awaitNext(MainActivity.class);
		assertEquals(phone, Config.userInfo.defaultPhone);
		assertEquals(phone, prefs().getString("user_phone", ""));
		JSONObject u = Backend.get().parent(phone);
		// The server keeps the md5 of the password, not the password itself.
		assertEquals(DataUtils.md5("abc123"), u.getString("password"));
		assertEquals("2", u.getString("relativeType"));
		// The device record may arrive after the home screen shows, so the test polls for it.
		until("device recorded", () -> {
			synchronized (Backend.get()) {
				for (JSONObject d : Backend.get().account.devices)
					if (u.getString("id").equals(d.getString("userId")))
						return true;
			}
			return false;
		});
	}

	// 6. forgot password
	@Test
	public void forgotPassword_codeThenNewPassword_loggedIn() {
		String phone = newPhone();
		JSONObject u = new JSONObject();
		synchronized (Backend.get()) {
			// Ten-digit id: 1000000000 plus a remainder below 1000000000 always falls between
			// 1000000000 and 1999999999.
			u.put("id", String.valueOf(1000000000L + System.nanoTime() % 1000000000L));
			u.put("phone", phone);
			u.put("password", DataUtils.md5(PASS));
			u.put("relativeType", "1");
			Backend.get().account.init(u);
			// Registered by id so that the reset flow can find this phone.
			Backend.get().parents.put(u.getString("id"), u);
		}
		LoginActivity login = loginScreen();
		type(login, R.id.etUser, phone);
		click(login, R.id.btnForget);
		LogForgetPassActivity reset = next(LogForgetPassActivity.class);
		assertEquals("找回密码", title(reset));
		verifyPhone(reset);
		// In the reset's last step, etUser takes the new password.
		type(reset, R.id.etUser, "new456");
		type(reset, R.id.etUser_queren, "new456");
		click(reset, R.id.btnGetVerify);
		awaitNext(MainActivity.class);
		assertEquals(phone, Config.userInfo.defaultPhone);
		assertEquals(DataUtils.md5("new456"), u.getString("password"));
	}

	@Test
	public void forgotPassword_wrongCodeRefused() {
		LoginActivity login = loginScreen();
		type(login, R.id.etUser, PHONE2);
		click(login, R.id.btnForget);
		LogForgetPassActivity reset = next(LogForgetPassActivity.class);
		click(reset, R.id.btnGetVerify);
		AlertDialog d = dialog();
		String code = shadowOf(d).getMessage().toString().replaceAll("\\D", "");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A six-digit code that differs from the real one, whatever the real one is.
		type(reset, R.id.etUser, code.equals("000000") ? "111111" : "000000");
		click(reset, R.id.btnGetVerify);
		awaitToast("验证码错误");
		// A failed check keeps the flow at the verification step, with the confirm field still
		// hidden.
		assertEquals("验证", text(reset, R.id.btnGetVerify));
		assertEquals(View.GONE, reset.findViewById(R.id.ll_etUser_queren).getVisibility());
	}

	// 7. feedback
	@Test
	public void feedback_fromLogin_storedByBackend() {
		LoginActivity login = loginScreen();
		type(login, R.id.etUser, PHONE2);
		// Feedback opened from the login screen carries the typed phone into its form.
		click(login, R.id.bt_question);
		FeedbackActivity fb = next(FeedbackActivity.class);
		assertEquals(PHONE2, text(fb, R.id.et_phone));
		click(fb, R.id.bt_commmit);
		// An empty description is refused on the device, before any request.
		assertEquals("问题描述不能为空", toast());
		String content = "反馈" + System.nanoTime();
		type(fb, R.id.et_question, content);
		click(fb, R.id.bt_commmit);
		awaitToast("非常感谢您的反馈，我们会尽快与您联系");
		assertTrue(fb.isFinishing());
		synchronized (Backend.get()) {
			// Finds the entry by its unique content; get throws when it is absent, which fails the
			// test.
			JSONObject f = Backend.get().account.feedback.stream().filter(x -> content.equals(x.getString("content"))).findFirst().get();
			assertEquals(PHONE2, f.getString("phone"));
		}
	}

	// 8. log out
	@Test
	public void logout_afterConfirm_clearsEverythingAndEndsSession() {
		MainActivity home = login(PHONE, PASS);
		String sid = prefs().getString("jsessionId", "");
		// A 200 shows the session is live before logout.
		assertEquals(200, status("/space/space!accountInfo.action", sid));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts a notification so the test can check that logout cancels all of them.
		nm.notify(1, new Notification.Builder(app(), "push").setContentTitle("通知").build());
		click(home, R.id.btnSetting);
		MoreSettingActivity settings = next(MoreSettingActivity.class);
		click(settings, R.id.btnLogout);
		AlertDialog d = dialog();
		assertEquals("确定退出吗？", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		next(LoginActivity.class);
		assertTrue(home.isFinishing() && settings.isFinishing());
		assertNull(Config.userInfo);
		SharedPreferences sp = app().getSharedPreferences("prefer_xml", Context.MODE_PRIVATE);
		// Every one of these keys must be gone, not just emptied.
		for (String k : new String[] { "user_info", "user_info_baby_id", "user_info_class_id", "jsessionId", "xmpp_username", "xmpp_password" })
			assertFalse(k, sp.contains(k));
		// Logout also stops the XMPP service.
		assertEquals(IMXmppService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// The server may end the session only after the screen has moved on, so the test polls
		// until it answers 401.
		until("the server ends the session", () -> status("/space/space!accountInfo.action", sid) == 401);
	}

	// 9. session expiry
	@Test
	public void sessionExpiry_callFromScreen_backToLogin() {
		MainActivity home = login(PHONE, PASS);
		// the server forgets the session
		assertEquals(200, status("/custom/custom!logout.action", prefs().getString("jsessionId", "")));
		// No email to wait for: the server refuses the account call, and the app must answer with
		// the expiry toast and return to login.
		MoreMyAccountActivity account = account(home, null);
		awaitToast("登录过期，请重新登录");
		awaitNext(LoginActivity.class);
		assertTrue(account.isFinishing() && home.isFinishing());
		assertNull(Config.userInfo);
		// The saved login info is cleared as well.
		assertNull(UserInfoUtils.readLoginfo(app()));
	}

	// Crash log (under Robolectric there is no logcat program: ACRA collects "" for LOGCAT)
	@Test
	public void crash_uncaughtException_savedToCreashFile() throws Exception {
		File dir = new File(FileUtils.getLogFilePath(app()) + "/creash/");
		// Files present before the crash are recorded so they are not counted as new.
		List<String> before = dir.list() == null ? new ArrayList<>() : Arrays.asList(dir.list());
		List<File> made = new ArrayList<>();
		List<String> collected = new CopyOnWriteArrayList<>();
		// Records the LOGCAT field of every report ACRA sends.
		ReportSender probe = report -> collected.add(report.get(ReportField.LOGCAT));
		ACRA.getErrorReporter().addReportSender(probe);
		try {
			// Thrown on its own thread so it reaches the default uncaught handler instead of the
			// test thread.
			Thread t = new Thread(() -> {
				throw new IllegalStateException("crash " + System.nanoTime());
			});
			t.start();
			t.join();
			until("crash file", () -> {
				made.clear();
				for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles())
					if (!before.contains(f.getName()))
						made.add(f);
				// Waits for both the file and the report, since they are produced separately.
				return made.size() > 0 && !collected.isEmpty();
			});
		} finally {
			// Removed in finally so the probe cannot linger into later tests.
			ACRA.getErrorReporter().removeReportSender(probe);
		}
		assertEquals(1, made.size());
		File file = made.get(0);
		assertTrue(file.getName(), file.getName().matches("crash_\\d+\\.cr"));
		assertNotNull(collected.get(0));
		// The file holds exactly the LOGCAT text that ACRA collected.
		assertEquals(collected.get(0), new String(Files.readAllBytes(file.toPath())));
	}
}
