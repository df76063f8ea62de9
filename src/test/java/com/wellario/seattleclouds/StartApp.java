/*
 * Clicks each launcher entry in turn, starts the activity it asks for, and lets the looper run for
 * about half a second. It then prints the page's texts and renders its decor view into a PNG.
 * Host.stop sits in finally, so the ticket server stops even when a page fails.
 */
package com.wellario.seattleclouds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: the ticket server and Bump service stand-ins,
 * then the launcher. Prints what each page shows and saves screenshots under target/.
 * Run alone: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		Host.start();
		try {
			Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
			show("launcher", launcher);
			ListView pages = (ListView) launcher.findViewById(android.R.id.list);
			for (int i = 0; i < pages.getCount(); i++) {
				pages.performItemClick(pages.getChildAt(i), i, i);
				Activity page = Host.startNext();
				// This is a fixed wait of 20 rounds of 25 ms with no condition, so a page that
				// loads more slowly is captured part-way.
				for (int wait = 0; wait < 20; wait++) {
					Thread.sleep(25);
					shadowOf(Looper.getMainLooper()).idle();
				}
				show("page" + (i + 1), page);
			}
		} finally {
			Host.stop();
		}
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " " + Host.texts(root));
		// The root view is measured and laid out at exactly 480 by 800 before drawing, so it fills
		// the bitmap of the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap screenshot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screenshot));
		// FileOutputStream throws if the target directory does not exist.
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
