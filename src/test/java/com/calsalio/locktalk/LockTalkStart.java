/*
 * Runs the app from its launcher through LockTalkHost until it settles on a screen, prints that
 * screen's class, and writes a PNG of its window. save draws the window's decor view into an
 * ARGB_8888 bitmap of the view's current size, so the view must already be laid out, since
 * createBitmap throws on a zero width or height.
 */
package com.calsalio.locktalk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric from its launcher, follows the screens it opens, and
 * saves the one it ends on as target/screen.png.  mvn -q test -Dtest=LockTalkStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockTalkStart {

	@Test
	public void start() throws Exception {
		Activity screen = new LockTalkHost().start();
		System.out.println("LockTalk ended on " + screen.getClass().getSimpleName());
		save(screen, new File("target/screen.png"));
	}

	static void save(Activity screen, File file) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must already
		// exist there. The stream is closed even when compress fails.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + file.getAbsolutePath());
	}
}
