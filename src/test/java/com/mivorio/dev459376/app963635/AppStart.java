/*
 * Launches the launcher activity under Robolectric with native graphics, prints its action bar
 * title and the URL its WebView holds, then lays the whole window out at 480 by 800 pixels, draws
 * it into a bitmap and writes that as a PNG under target. It asserts nothing and only reports what
 * it saw.
 */
package com.mivorio.dev459376.app963635;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, its host here: launches the launcher screen, prints its title and
 * the page it loads, and saves a picture of the screen to target/launcher.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Website728363 activity = Robolectric.buildActivity(Website728363.class).setup().visible().get();
		WebView webView = activity.findViewById(R.id.webView1);
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		System.out.println("Page:  " + webView.getUrl());

		View root = activity.getWindow().getDecorView();
		// Measuring and laying out with EXACTLY specs gives the decor view the same 480 by 800
		// size as the bitmap, so the draw below covers the whole picture.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/launcher.png");
		// FileOutputStream fails when the parent directory is missing, so target is created first
		// if it does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}
}
