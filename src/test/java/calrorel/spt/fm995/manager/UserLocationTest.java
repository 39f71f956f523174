/*
 * Checks UserLocation against Robolectric's location manager with location permissions granted.
 * Each test clears the private static singleton first, so getInstance builds a fresh object for
 * the activity made in setUp. A recording listener collects every location handed to it; the tests
 * look at a GPS fix reaching the listener and the stored last location, the default location and
 * settings prompt when every provider is off, and the last known location before and after a fix.
 */
package calrorel.spt.fm995.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.model.LocationImpl;
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
public class UserLocationTest {

	private Activity activity;
	private ShadowLocationManager locationManager;
	/**
	 * Filled by the listener in the order locations arrive, so its size tells how many times the
	 * listener was called.
	 */
	private final List<LocationImpl> heard = new ArrayList<LocationImpl>();
	private final UserLocation.LocationManagerListener listener = new UserLocation.LocationManagerListener() {
		@Override
		public void onLocationChanged(LocationImpl location) {
			heard.add(location);
		}

		@Override
		public void onLocatoinNameUpdated(String locationname) {
		}
	};

	@Before
	public void setUp() throws Exception {
		// Without clearing the static instance, a later test would get the object built for an
		// earlier test's activity and its location manager.
		Field instance = UserLocation.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
	}

	@Test
	public void aFixIsStoredAsMyLocationAndHandedToTheListener() {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		UserLocation userLocation = UserLocation.getInstance(activity);
		userLocation.setLocationListener(listener);
		// Location updates are requested only after this idle, so a fix simulated before it would
		// not reach the listener.
		shadowOf(Looper.getMainLooper()).idle(); // connected: updates requested

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(13.7466);
		fix.setLongitude(100.5393);
		fix.setTime(System.currentTimeMillis());
		locationManager.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, heard.size());
		// A fix from the device is given the name My Location both in what the listener receives
		// and in what is stored.
		assertEquals("My Location", heard.get(0).getLocationName());
		LocationImpl stored = userLocation.getLastKnownLocation();
		assertEquals("My Location", stored.getLocationName());
		assertEquals(13.7466, stored.getLatitude(), 1e-4);
		assertEquals(100.5393, stored.getLongitude(), 1e-4);
	}

	@Test
	public void withLocationOffTheUserIsAskedAndTheListenerGetsTheDefault() {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both GPS and network off, updateLocation answers the listener at once with the
		// configured default coordinates and also shows the prompt.
		UserLocation.getInstance(activity).updateLocation(listener);

		assertEquals(1, heard.size());
		assertEquals(Config.DefaultLatitude(), heard.get(0).getLatitude(), 1e-4);
		assertEquals(Config.DefaultLongitude(), heard.get(0).getLongitude(), 1e-4);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.fm_views_location_disabled), shadowOf(prompt).getMessage().toString());
		// The prompt's positive button opens the system location settings.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void theLastLocationIsReadBeforeTheClientConnectsAndAfterAFixDisconnectedIt() {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		UserLocation userLocation = UserLocation.getInstance(activity);
		// Before the main looper runs, no fix has been taken, so the last known location is still
		// the configured default.
		assertEquals(Config.DefaultLatitude(), userLocation.getLastKnownLocation().getLatitude(), 1e-4);

		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(13.7466);
		fix.setLongitude(100.5393);
		locationManager.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(13.7466, userLocation.getLastKnownLocation().getLatitude(), 1e-4);
	}
}
