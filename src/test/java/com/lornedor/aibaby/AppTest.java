/*
 * Base class for the app tests. The backend starts once per class, each test is granted the
 * receiver permission, and after each test newProcess finishes every activity, waits for requests
 * in flight and clears the static user, as if the process had ended. The static helpers drive the
 * app the way the host would: launch goes through the launcher activity and its routing, next and
 * awaitNext create whatever activity the app asked for, and until idles the main looper while
 * polling for replies from worker threads. PhoneMedia is a media store provider backed by
 * in-memory SQLite, whose rows' files are reached through the resolver's stream suppliers.
 */
package com.lornedor.aibaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.ui.act.LoginActivity;
import com.lornedor.aibaby.ui.act.MainActivity;

import backend.Backend;
import fwork.AcManager;
import fwork.Prefer;

/** Runs the app as its host does, against the backend replacement and prosody. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * PHONE logs in with PASS in the login tests; PHONE2 is used where only a phone number is
	 * typed.
	 */
	public static final String PHONE = "13800000001", PHONE2 = "13800000002", PASS = "123456";

	@BeforeClass
	public static void servers() {
		// Android's runtime has a handler for uncaught exceptions before the app starts; ACRA hands crashes on to it
		if (Thread.getDefaultUncaughtExceptionHandler() == null)
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
		// Started once, before any test in the class.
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
		awaitReplies();
		// Cleared after the wait, so a reply handled during it cannot leave a user behind.
		Config.userInfo = null;
	}

	/** Waits until no request is on its way, and its reply has been handed to the screen. */
	public static void awaitReplies() {
		// A request counts as in flight while any HtThread is alive; once none is, idling delivers
		// the replies they posted to the main looper.
		until("requests in flight", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof fwork.net008.base.HtThread));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until cond holds, as replies from worker threads arrive (bounded). */
	public static void until(String what, BooleanSupplier cond) {
		// Bounded at 30 s; each round idles, checks and sleeps 20 ms, so e.g. a reply that takes 1
		// s is seen after about 50 rounds.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after idling, so results just posted to the main looper are seen.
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
		// Removes the intent it returns, so each call consumes one start and calls must follow the
		// app's order of starts.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		// Compares class names, so being taken to the wrong screen fails here.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume until it is visible.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Sets the class on the caller's intent, so its extras are kept.
		return Robolectric.buildActivity(cls, intent.setClass(app(), cls)).setup().get();
	}

	/** Waits until the app starts cls, then creates it. */
	public static <T extends Activity> T awaitNext(Class<T> cls) {
		final Intent[] got = new Intent[1];
		// peek leaves the intent queued for next, which consumes it.
		until("start of " + cls.getSimpleName(), () -> (got[0] = shadowOf(app()).peekNextStartedActivity()) != null);
		return next(cls);
	}

	/** The launcher's start, as the host does it: the manifest's MAIN/LAUNCHER activity, its splash time, then the screen it routes to. */
	public static Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// The first activity the manifest declares for MAIN/LAUNCHER.
		ActivityInfo launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
		try {
			// The launcher activity is only run, not returned; its routing decides the screen the
			// test gets.
			Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main.setClassName(app(), launcher.name)).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		final Intent[] got = new Intent[1];
		// Polls because the splash routes only after its delay.
		until("splash routing", () -> (got[0] = shadowOf(app()).peekNextStartedActivity()) != null);
		try {
			return next(Class.forName(got[0].getComponent().getClassName()).asSubclass(Activity.class));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** From the app's start to home, through the login screen. */
	public static MainActivity login(String phone, String pass) {
		// Skips the guide, so launch lands on the login screen.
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
		// Fails with the resource name instead of a NullPointerException.
		assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
		v.performClick();
		// Runs the work posted by the click before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String toast() {
		// Text of the latest toast shown, or null when none has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	public static void awaitToast(String text) {
		until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Hands the result of a finished child screen back to the screen that started it for a result. */
	public static void back(Activity caller, Activity child) {
		// The child's own intent tells the caller which request for a result this answers.
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** A form GET to the backend; the reply, plus "session" from Set-Cookie. */
	static JSONObject call(String session, String path, String... kv) {
		try {
			StringBuilder q = new StringBuilder();
			// kv alternates names and values: e.g. ("a", "1", "b", "x y") gives ?a=1&b=x+y.
			for (int i = 0; i < kv.length; i += 2)
				q.append(i == 0 ? "?" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + Backend.BASE + path + q).openConnection();
			if (session != null)
				c.setRequestProperty("Cookie", "JSESSIONID=" + session);
			// getInputStream throws on error statuses, which surface as a RuntimeException.
			try (InputStream in = c.getInputStream()) {
				JSONObject r = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				String cookie = c.getHeaderField("Set-Cookie");
				if (cookie != null)
					r.put("session", cookie.substring(11, cookie.indexOf(';')));
				return r;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The file behind a picture's address: a file Uri's path, or the media store row's _data. */
	public static File file(Uri uri) {
		// Any scheme other than content is treated as a file path.
		if (!"content".equals(uri.getScheme()))
			return new File(uri.getPath());
		// Reads _data from the first row; the Uri must name an existing row.
		try (Cursor c = app().getContentResolver().query(uri, new String[] { "_data" }, null, null, null)) {
			c.moveToFirst();
			return new File(c.getString(0));
		}
	}

	/**
	 * The phone's media store (MediaStore's provider): image rows in SQLite, each row's file under _data, written and
	 * read through the resolver's streams.
	 */
	public static class PhoneMedia extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so rows last only as long as this provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table images (_id integer primary key autoincrement, _data text, _display_name text, "
					+ "mime_type text, title text, description text, date_added integer, date_modified integer, "
					+ "datetaken integer, is_pending integer default 0, width integer, height integer, orientation integer)");
			return true;
		}

		private static String where(Uri uri, String selection) {
			// Uris of up to three segments, such as /external/images/media, name the whole table;
			// a fourth segment is a row id, ANDed with any selection: e.g. .../media/7 with
			// "title=?" gives "_id=7 and (title=?)".
			if (uri.getPathSegments().size() <= 3)
				return selection;
			return "_id=" + Long.parseLong(uri.getLastPathSegment()) + (selection == null ? "" : " and (" + selection + ")");
		}

		/** A new row; its file is written and read through the resolver */
		private Uri row(ContentValues v) {
			// _data must be set; insert fills it in when it is missing.
			File f = new File(v.getAsString("_data"));
			// The new row's id becomes the Uri's last segment.
			Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insertOrThrow("images", null, v));
			ShadowContentResolver r = shadowOf(getContext().getContentResolver());
			// Opening for output creates the parent directories and replaces the file's contents.
			r.registerOutputStreamSupplier(uri, () -> {
				try {
					f.getParentFile().mkdirs();
					return new FileOutputStream(f);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			// Each read opens the file anew; a file never written makes the supplier throw.
			r.registerInputStreamSupplier(uri, () -> {
				try {
					return new FileInputStream(f);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			return uri;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return db.query("images", projection, where(uri, selection), args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Copied, so adding _data does not change the caller's values.
			ContentValues v = new ContentValues(values);
			if (!v.containsKey("_data"))
				v.put("_data", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						v.getAsString("_display_name") + "_" + System.nanoTime() + ".jpg").getPath());
			return row(v);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("images", values, where(uri, selection), args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("images", where(uri, selection), args);
		}

		/** MediaStore.scanFile: the file's row (made if new) as a content Uri in EXTRA_STREAM */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Uri uri;
			// Looks up an existing row by path, so scanning the same file twice returns the same
			// Uri.
			try (Cursor c = db.query("images", new String[] { "_id" }, "_data=?", new String[] { arg }, null, null, null)) {
				if (c.moveToFirst()) {
					uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
				} else {
					ContentValues v = new ContentValues();
					v.put("_data", arg);
					v.put("_display_name", new File(arg).getName());
					v.put("mime_type", "image/jpeg");
					// Stored in seconds, as the media store keeps its dates.
					v.put("date_modified", System.currentTimeMillis() / 1000);
					uri = row(v);
				}
			}
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public String getType(Uri uri) {
			// Every row is reported as a JPEG.
			return "image/jpeg";
		}
	}
}
