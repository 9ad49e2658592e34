/*
 * Finds the activity the app's manifest offers for MAIN and LAUNCHER and builds it under
 * Robolectric at a 411 x 891 dp xxhdpi screen. It then draws that activity's decor view into a
 * bitmap, saves it as target/start.png and prints the class and the file's path.
 */
package com.fenrovia.buildngo;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: opens the launcher activity as a phone's launcher finds it and writes a
 * picture of its window. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// setPackage keeps the query to this app's own manifest.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty())
			fail("the manifest names no launcher activity");
		// When several activities match, the first one the package manager returns is used.
		String name = found.get(0).activityInfo.name;
		Class<? extends Activity> launcher;
		try {
			launcher = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			fail(name + " is not in the build yet (pom.xml excludes it)");
			// fail always throws, but the compiler cannot tell; without this return, launcher
			// would not be definitely assigned.
			return;
		}
		// setup runs the activity up to visible, so the decor view is laid out and has a size
		// before its width and height are read.
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + name + "; its window: " + png);
	}
}
