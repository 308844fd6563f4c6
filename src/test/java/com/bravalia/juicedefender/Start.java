/*
 * main builds a RobolectricTestRunner for this class and filters it down to the method named by
 * the first argument, "app" by default. It runs that method with a notifier whose listener prints
 * any failure trace, then exits with 1 if a failure was seen and 0 otherwise. A name that matches
 * no method makes JUnit's filter throw, so main ends with that exception.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app or the service on Robolectric's host (not a test):
 * "app" starts Launcher as the launcher does, follows it to Main, prints the texts on the screen
 * and writes target/main.png; "service" starts the Service as Main's alarm does and prints the log.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) throws Exception {
		final String what = args.length > 0 ? args[0] : "app";
		RobolectricTestRunner runner = new RobolectricTestRunner(Start.class);
		// Only the method whose name equals the argument is kept.
		runner.filter(new Filter() {
			public boolean shouldRun(Description description) {
				return what.equals(description.getMethodName());
			}

			public String describe() {
				return what;
			}
		});
		RunNotifier notifier = new RunNotifier();
		// A one-element array lets the anonymous listener record a failure that main reads after
		// the run.
		final boolean[] failed = new boolean[1];
		notifier.addListener(new RunListener() {
			public void testFailure(Failure failure) {
				failed[0] = true;
				System.err.println(failure.getTrace());
			}
		});
		runner.run(notifier);
		System.exit(failed[0] ? 1 : 0);
	}

	@Test
	public void app() throws Exception {
		Host.prepare();
		Launcher launcher = Robolectric.buildActivity(Launcher.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The launcher's next started activity gives the intent Main is built with, so Main opens
		// as the launcher asked.
		Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(Main.class, next).setup().get();
		Host.run(500);
		View root = main.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; with the native graphics mode the draw
		// produces real pixels for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		FileOutputStream out = new FileOutputStream("target/main.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/main.png");
	}

	@Test
	public void service() throws Exception {
		Host.prepare();
		long time = System.currentTimeMillis();
		Robolectric.buildService(Service.class, new Intent("com.bravalia.juicedefender.action.SERVICE_USER")
				.putExtra("time", time)).create().startCommand(0, 1);
		Host.run(4000);
		// The log is flushed before the recent 60 entries are read and printed.
		PreferenceDatabase.flushLog();
		System.out.println(PreferenceDatabase.getRecentLog(60, true));
	}

	/**
	 * Walks the tree depth first. An invisible view is skipped with its whole subtree, and each
	 * visible TextView with non-empty text is printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
