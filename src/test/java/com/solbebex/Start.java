/*
 * Renders the registration screen and the publish screen to PNG files under target/. RegActivity
 * is opened with a launcher intent, and PublishActivity with the extras a caller passes. Native
 * graphics mode makes the drawing produce real pixels.
 */
package com.solbebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** 宿主：像启动器那样打开注册界面，像调用方那样打开发布界面，各画成 target/ 下的 PNG。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), RegActivity.class);
		// visible() attaches and lays out the decor view; without it the width is 0 and
		// Bitmap.createBitmap throws for a zero size.
		show(Robolectric.buildActivity(RegActivity.class, launcher).setup().visible().get(), "reglayout");
		Intent publish = new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class)
				.putExtra("userid", 1).putExtra("lati", 30.25).putExtra("long", 120.5).putExtra("commid", "1");
		show(Robolectric.buildActivity(PublishActivity.class, publish).setup().visible().get(), "publishlayout");
	}

	private void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target does
		// not exist.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file.getAbsolutePath());
	}
}
