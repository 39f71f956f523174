/*
 * The map tab (index 1) loads traffic cameras and news markers in two AsyncTasks. refreshAndWait
 * optionally clicks refresh and then waits until both tasks are FINISHED. Cameras are cached in
 * SQLite through TrafficCameraDataSource, and the server's key is stored in the "cctv_revoke"
 * preference. The stub server sends no cameras when it is given the same key, and changes the key
 * when a camera is added. The tests count cached rows and the markers at a camera's coordinates to
 * show when the cache is kept, refilled, or not written.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.model.TrafficCamera;
import calrorel.spt.fm995.sqlite.TrafficCameraDataSource;
import fm995.g95route.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MapInfoControllerTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * With refresh false this waits for the tasks started when the tab opened. Both task fields
	 * must already be set.
	 */
	private static void refreshAndWait(final MapInfoController map, boolean refresh) throws Exception {
		if (refresh) {
			map.getView().findViewById(R.id.refresh).performClick();
		}
		StubServerRule.waitFor(() -> map.getTrafficCamerasTask.getStatus() == AsyncTask.Status.FINISHED
				&& map.getNewsMarkerTask.getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * Opens a fresh data source, reads every cached camera, and closes it again.
	 */
	private int cachedCameras() {
		TrafficCameraDataSource cache = new TrafficCameraDataSource(app);
		cache.open();
		List<TrafficCamera> cameras = cache.getTrafficCameras();
		cache.close();
		return cameras.size();
	}

	/** Markers at the camera's place: the news item reported there, plus the camera if it works. */
	private static int markersAt(MapInfoController map, StubServer.Camera camera) {
		int count = 0;
		for (Marker marker : map.getMaps().getMarkers()) {
			if (Math.abs(marker.getPosition().latitude - camera.lat) < 1e-5
					&& Math.abs(marker.getPosition().longitude - camera.lng) < 1e-5) {
				count++;
			}
		}
		return count;
	}

	private String storedKey() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString("cctv_revoke", null);
	}

	private ActivityController<MainController> openMapTab() {
		PrefManager.setIsLogin(app, true);
		PrefManager.setIsAcceptTermsOfService(app, true);
		ActivityController<MainController> run = Robolectric.buildActivity(MainController.class).setup();
		run.get().getActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();
		return run;
	}

	@Test
	public void camerasAreCachedUnderTheRevokeKeyAndOnlyWorkingOnesShown() throws Exception {
		openMapTab();
		MapInfoController map = MapInfoController.instance;
		List<StubServer.Camera> cameras = stub.server().cameras();

		refreshAndWait(map, false);
		assertEquals("cctv-1", storedKey());
		assertEquals(4, cachedCameras());
		// Camera 0 shows two markers, its news item and the working camera itself. Camera 3 shows
		// only its news item.
		assertEquals(2, markersAt(map, cameras.get(0)));
		assertEquals(1, markersAt(map, cameras.get(3)));

		// The same key again: the server sends no cameras and the cache is kept as it is.
		refreshAndWait(map, true);
		assertEquals(4, cachedCameras());
		assertEquals(2, markersAt(map, cameras.get(1)));

		// A camera change brings a new key: the cache is emptied and filled again.
		StubServer.Camera added = stub.server().addCamera("BN05", "แยกบางนา", 13.6683, 100.6042, "streaming", true);
		refreshAndWait(map, true);
		assertEquals("cctv-2", storedKey());
		assertEquals(5, cachedCameras());
		assertEquals(2, markersAt(map, added));
	}

	@Test
	public void aCacheThatCannotBeOpenedKeepsTheOldKeySoTheCamerasComeAgain() throws Exception {
		// A directory at the database path makes opening the cache fail, so no key is stored. Once
		// it is deleted, the next refresh fetches and caches all four cameras.
		File db = app.getDatabasePath("trafficcams.db");
		db.mkdirs();
		openMapTab();
		MapInfoController map = MapInfoController.instance;
		refreshAndWait(map, false);
		assertNull(storedKey());

		db.delete();
		refreshAndWait(map, true);
		assertEquals("cctv-1", storedKey());
		assertEquals(4, cachedCameras());
	}

	@Test
	public void withoutPlayServicesTheMapTabShowsTheStatusAndLivesOn() throws Exception {
		// The Play Services status is static, so it is set back to SUCCESS in finally.
		GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_MISSING);
		try {
			ActivityController<MainController> run = openMapTab();
			assertEquals("SERVICE MISSING", ShadowToast.getTextOfLatestToast());
			// Low memory and a full lifecycle must run without a map.
			MapInfoController.instance.onLowMemory();
			run.pause().resume().pause().stop().destroy();
		} finally {
			GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
		}
	}
}
