/*
 * Runs as a JUnit test under Robolectric with native graphics, so views render real pixels. It
 * starts the stub server on port 0, points Config at it, grants every permission the manifest
 * requests, and finds the launcher activity through the package manager rather than by name. It
 * then follows up to three screens. For each it lets the main looper run for about two seconds,
 * saves the decor view as a PNG, and builds whichever activity that screen started next, stopping
 * early when none was started.
 */
package calrorel.spt.fm995;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import calrorel.spt.fm995.internal.Config;
import stubs.server.StubServer;

/**
 * Starts the app in its host, as Android would: the launcher activity from the merged manifest,
 * with the manifest's permissions granted and the stand-in backend running on this machine. Each
 * screen that comes up is written as a PNG under target/screens. Not a test: run it with
 * `mvn -q test-compile exec:exec` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		StubServer server = new StubServer(0).start();
		// Must happen before any activity is built, so the app's first requests go to this server.
		Config.setServerUrl(server.url());
		// the device's clock shows the real time, as a phone's would
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Robolectric denies permissions unless they are granted, so granting the whole requested
		// list lets permission checks pass.
		shadowOf(app).grantPermissions(info.requestedPermissions);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo launcher = pm.resolveActivity(launch, 0);
		// setClassName makes the intent explicit, naming the launcher activity that was resolved.
		launch.setClassName(app, launcher.activityInfo.name);

		Activity screen = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		// At most three screens are saved, with names starting 0-, 1- and 2- followed by the
		// activity's simple name.
		for (int i = 0; i < 3 && screen != null; i++) {
			settle();
			save(screen, i + "-" + screen.getClass().getSimpleName());
			// getNextStartedActivity takes the oldest intent this screen started, so only the
			// first activity it started is followed.
			Intent next = shadowOf(screen).getNextStartedActivity();
			// An intent without a component, such as an implicit one, ends the walk.
			screen = next == null || next.getComponent() == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		server.stop();
	}

	private static void settle() throws InterruptedException {
		// Twenty rounds of 100 ms of real sleep plus 100 ms of looper time, so background threads
		// get real time to answer while posted results and delayed main-thread work run.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A decor view with zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
