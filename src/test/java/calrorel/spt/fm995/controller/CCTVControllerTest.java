/*
 * Drives the real main screen against the stub server and checks each of the three camera kinds it
 * serves. For each kind it finds the camera's marker on the map, taps it, and inspects what the
 * viewer's picture box shows. The animation kind must show a GifDecoderView whose frames change
 * and that survives a pause and resume. The streaming kind must draw changing MJPEG frames and
 * must have requested its stream. The snapshot kind must reload its JPEG, which shows as a new
 * bitmap and as at least two requests. Each section ends with onBackPressed, so the next camera
 * opens from the map again.
 */
package calrorel.spt.fm995.controller;

import static calrorel.spt.fm995.StubServerRule.waitFor;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.bootstrap.Bootstrap;
import calrorel.spt.fm995.external.GifDecoderView;
import calrorel.spt.fm995.external.MjpegView;
import fm995.g95route.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CCTVControllerTest {

	@Rule
	public StubServerRule rule = new StubServerRule();

	/**
	 * Set by the test and read by open(), which needs the activity's fragment manager and tracker.
	 */
	private MainController main;

	@Test
	public void eachCameraKindShowsItsPictureFromTheMap() throws Exception {
		ActivityController<MainController> run = Robolectric.buildActivity(MainController.class).setup();
		main = run.get();
		// Selecting tab 1 brings up the map whose markers open() searches through
		// MapInfoController.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));

		// an animation camera: the file tab plays the server's GIF frame after frame
		CCTVController cctv = open("gif");
		View gif = picture(cctv, false);
		assertTrue(gif instanceof GifDecoderView);
		Bitmap first = ((BitmapDrawable) ((ImageView) gif).getDrawable()).getBitmap();
		assertEquals(320, first.getWidth());
		// Advances the looper clock by 500 ms so the decoder's scheduled frame change runs; the
		// drawn bitmap must then differ from the first one.
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		assertFalse(first.sameAs(((BitmapDrawable) ((ImageView) gif).getDrawable()).getBitmap()));
		// leaving the screen for a moment and coming back shows the animation again
		run.pause().resume();
		assertTrue(picture(cctv, false) instanceof GifDecoderView);
		main.onBackPressed();

		// a streaming camera: its second page draws the MJPEG stream as it comes
		cctv = open("streaming");
		((ViewPager) cctv.getView().findViewById(R.id.pager)).setCurrentItem(1);
		final MjpegView live = (MjpegView) picture(cctv, true);
		// The view has no height until it is laid out, and a view with no height cannot be drawn
		// for comparison.
		waitFor(() -> live.getHeight() > 0);
		Bitmap before = draw(live);
		// Gives the stream real time to deliver more frames before comparing.
		Thread.sleep(600);
		// The view is drawn anew on each round, so the first capture is compared with the latest
		// one.
		waitFor(() -> !before.sameAs(draw(live)));
		main.onBackPressed();
		// The server records request paths, and the stream path carries the camera's id.
		assertTrue(rule.server().requests().contains("/cctv/" + camera("streaming").id + "/mjpeg"));

		// a snapshot camera: the live tab reloads its JPEG
		cctv = open("snapshot");
		((TabHost) cctv.getView().findViewById(R.id.tabhost)).setCurrentTab(1);
		final ImageView snapshot = (ImageView) picture(cctv, true);
		// Waits for the first snapshot; until then the drawable may be absent or not a bitmap.
		waitFor(() -> snapshot.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) snapshot.getDrawable()).getBitmap();
		// Compared by reference, so a reload counts even if the new picture looks the same.
		waitFor(() -> ((BitmapDrawable) snapshot.getDrawable()).getBitmap() != shown);
		String path = "/cctv/" + camera("snapshot").id + "/snapshot.jpg";
		// At least two fetches of the same path show that it was reloaded, not just loaded once.
		assertTrue(Collections.frequency(rule.server().requests(), path) >= 2);
		main.onBackPressed();
	}

	private StubServer.Camera camera(String kind) {
		for (StubServer.Camera camera : rule.server().cameras()) {
			if (camera.kind.equals(kind)) {
				return camera;
			}
		}
		// A kind the server does not list fails the test, with that kind as the message.
		throw new AssertionError(kind);
	}

	/** Taps the camera's marker on the map; the viewer opens over the map with its name. */
	private CCTVController open(String kind) throws Exception {
		StubServer.Camera camera = camera(kind);
		final Marker[] marker = new Marker[1];
		// Markers appear only after the server answers, so the search repeats each looper round
		// until a marker sits on the camera's coordinates and the map has a click listener.
		waitFor(() -> {
			for (Marker m : MapInfoController.instance.getMaps().getMarkers()) {
				// Compared with ==, so the marker must carry exactly the server's coordinates.
				if (m.getPosition().latitude == camera.lat && m.getPosition().longitude == camera.lng) {
					marker[0] = m;
				}
			}
			return marker[0] != null && MapInfoController.instance.getMaps().getOnMarkerClickListener() != null;
		});
		MapInfoController.instance.getMaps().getOnMarkerClickListener().onMarkerClick(marker[0]);
		List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
		// Relies on the viewer being the last fragment in the manager's list.
		CCTVController cctv = (CCTVController) fragments.get(fragments.size() - 1);
		// Lets the new fragment's pages create their views before the title is read.
		ShadowLooper.idleMainLooper();
		TextView title = page(cctv, false).getView().findViewById(R.id.textViewTitle);
		assertEquals(camera.name, title.getText().toString());
		// the viewing is sent to the tracker as a CCTV event labelled with the camera's name
		List<Map<String, String>> hits = ((Bootstrap) main.getApplication()).getTracker(Bootstrap.TrackerName.APP_TRACKER).getHits();
		// &ec and &el are the tracker's keys for event category and event label.
		assertTrue(hits.stream().anyMatch(hit -> "CCTV".equals(hit.get("&ec")) && camera.name.equals(hit.get("&el"))));
		return cctv;
	}

	private static CameraViewerController page(CCTVController cctv, boolean stream) {
		for (Fragment f : cctv.getChildFragmentManager().getFragments()) {
			// The isStream argument tells the two pages apart, and the first page with the wanted
			// value is returned.
			if (f.getArguments().getBoolean("isStream") == stream) {
				return (CameraViewerController) f;
			}
		}
		throw new AssertionError("no page isStream=" + stream);
	}

	/** What the page shows in its picture box, once it is there. */
	private static View picture(CCTVController cctv, boolean stream) throws Exception {
		final ViewGroup box = page(cctv, stream).getView().findViewById(R.id.imageContainer);
		// The box is ready once it has a child and, if that child is an ImageView, the child has a
		// drawable; any other view, such as MjpegView, counts as ready at once.
		waitFor(() -> box.getChildCount() > 0 && (!(box.getChildAt(0) instanceof ImageView)
				|| ((ImageView) box.getChildAt(0)).getDrawable() != null));
		return box.getChildAt(0);
	}

	private static Bitmap draw(View view) {
		// The view must have a non-zero size, which is why the stream section waits for a height
		// first.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
