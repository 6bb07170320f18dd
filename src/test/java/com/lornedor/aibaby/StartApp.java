/*
 * Runs as a single Robolectric test whose output is the screen the app starts on: its activity
 * class, the visible texts and a PNG of the drawn view tree. NATIVE graphics mode lets the drawing
 * produce real pixels.
 */
package com.lornedor.aibaby;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts the servers, then the app as its host does,
 * and prints and saves the screen it comes to. With -Dstart.phone and -Dstart.password that parent logs in
 * first, and the app is started again with the saved user.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		String phone = System.getProperty("start.phone");
		// With a phone given, the login saves the user, and newProcess plus onCreate restart the
		// app so that launch sees that saved user.
		if (phone != null) {
			login(phone, System.getProperty("start.password", PASS));
			newProcess();
			app().onCreate();
		}
		Activity screen = launch();
		// Waits for the first layout, since a zero width would make Bitmap.createBitmap throw.
		until("first layout", () -> screen.getWindow().getDecorView().getWidth() > 0);
		View root = screen.getWindow().getDecorView();
		System.out.println("SCREEN " + screen.getClass().getName());
		print(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The PNG goes to target/ under the working directory, which must already exist for
		// FileOutputStream to open the file.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SCREENSHOT target/start.png");
	}

	private static void print(View v) {
		// A hidden view is skipped together with all its children, so only texts actually on
		// screen are printed; empty texts are left out too.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
