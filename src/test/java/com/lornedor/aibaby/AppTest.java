package com.lornedor.aibaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.ui.act.LoginActivity;
import com.lornedor.aibaby.ui.act.MainActivity;

import backend.Backend;
import fwork.AcManager;
import fwork.Prefer;

/** Runs the app as its host does, against the backend replacement and prosody. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	public static final String PHONE = "13800000001", PHONE2 = "13800000002", PASS = "123456";

	@BeforeClass
	public static void servers() {
		// Android's runtime has a handler for uncaught exceptions before the app starts; ACRA hands crashes on to it
		if (Thread.getDefaultUncaughtExceptionHandler() == null)
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
		Backend.start();
	}

	@Before
	public void host() {
		// the host grants an installed app the permissions its manifest asks for
		shadowOf(app()).grantPermissions(com.lornedor.aibaby.Manifest.permission.RECEIVER);
	}

	@After
	public void newProcess() {
		// statics outlive Robolectric's per-test application: a new process starts without them
		AcManager.clearAndFinsh();
		// requests still on their way (a closing screen saves too) belong to this process, not to the next one
		until("requests in flight", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof fwork.net008.base.HtThread));
		shadowOf(Looper.getMainLooper()).idle();
		Config.userInfo = null;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until cond holds, as replies from worker threads arrive (bounded). */
	public static void until(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Creates and resumes the activity that the app asked to start next, as the host would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> expected) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClass(app(), cls)).setup().get();
	}

	/** Waits until the app starts cls, then creates it. */
	public static <T extends Activity> T awaitNext(Class<T> cls) {
		final Intent[] got = new Intent[1];
		until("start of " + cls.getSimpleName(), () -> (got[0] = shadowOf(app()).peekNextStartedActivity()) != null);
		return next(cls);
	}

	/** The launcher's start, as the host does it: the manifest's MAIN/LAUNCHER activity, its splash time, then the screen it routes to. */
	public static Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ActivityInfo launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
		try {
			Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main.setClassName(app(), launcher.name)).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		final Intent[] got = new Intent[1];
		until("splash routing", () -> (got[0] = shadowOf(app()).peekNextStartedActivity()) != null);
		try {
			return next(Class.forName(got[0].getComponent().getClassName()).asSubclass(Activity.class));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** From the app's start to home, through the login screen. */
	public static MainActivity login(String phone, String pass) {
		Prefer.getInstense(app()).putBoolean("is_first_o", false);
		LoginActivity login = (LoginActivity) launch();
		type(login, R.id.etUser, phone);
		type(login, R.id.etPass, pass);
		click(login, R.id.btnLogin);
		return awaitNext(MainActivity.class);
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void awaitToast(String text) {
		until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Hands the result of a finished child screen back to the screen that started it for a result. */
	public static void back(Activity caller, Activity child) {
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
