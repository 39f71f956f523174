/*
 * Tests PersonalizeController, the screen where a saved location slot is placed on a map and
 * named. Each test logs a member in and opens slot 2 from the profile tab of MainController. It
 * picks a point by map click or with the my-location button, then saves. The save helper waits
 * until the screen finishes and the member's poi list on the server holds four entries. Results
 * are checked in PrefManager's saved slot and in the JSON sent to the server. The last test
 * repeats the save while Google Play services are reported missing.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.manager.UserLocation;
import calrorel.spt.fm995.model.LocationImpl;
import fm995.g95route.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalizeControllerTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Opens the second slot from the profile tab. */
	private static PersonalizeController openSlot2(MainController main) {
		main.getActionBar().setSelectedNavigationItem(4);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.location2_ll).performClick();
		// Robolectric only records the started intent, so the PersonalizeController is built from
		// it by hand.
		Intent open = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(PersonalizeController.class, open).setup().get();
	}

	/** Names the slot, saves it and waits until the list reached the server. */
	private static void save(final PersonalizeController personalize, final StubServer.Member member) throws Exception {
		((EditText) personalize.findViewById(R.id.location_name_edt)).setText("ที่ทำงาน");
		personalize.findViewById(R.id.location_save).performClick();
		// Finishing alone can happen before the upload completes; a poi array of length 4 shows
		// that the whole slot list reached the server.
		StubServerRule.waitFor(() -> personalize.isFinishing() && member.poi.length() == 4);
	}

	@Test
	public void savingASlotStoresItsAddressAndSendsTheList() throws Exception {
		final StubServer.Member member = stub.logIn();
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		final PersonalizeController personalize = openSlot2(main);

		// The point is chosen so that reverse geocoding gives an address with a known start, which
		// the assertions below rely on.
		personalize.maps.getOnMapClickListener().onMapClick(new LatLng(13.7462, 100.5347));
		save(personalize, member);

		LocationImpl saved = PrefManager.getSavedLocation(main, 2);
		assertEquals("ที่ทำงาน", saved.getLocationName());
		assertEquals(13.7462, saved.getLatitude(), 1e-4);
		// The geocoder text is passed as the failure message, so a mismatch shows the address
		// actually returned.
		assertTrue(saved.getGeocoder(), saved.getGeocoder().startsWith("สยามพารากอน"));
		JSONArray sent = member.poi;
		// Slot 1 is empty and sent as an object with no keys; slot 2 sits at index 1, so a slot's
		// index is its number minus one.
		assertEquals(0, sent.getJSONObject(0).length());
		assertEquals("ที่ทำงาน", sent.getJSONObject(1).getString("name"));
		assertEquals(saved.getGeocoder(), sent.getJSONObject(1).getString("geocoder"));
		assertTrue(MainController.instance.currentfragment instanceof ProfileController);
	}

	@Test
	public void theMyLocationButtonChoosesTheDevicePlace() throws Exception {
		StubServer.Member member = stub.logIn();
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		PersonalizeController personalize = openSlot2(main);
		personalize.maps.getOnMapClickListener().onMapClick(new LatLng(13.7462, 100.5347));
		// The my-location button replaces the tapped point, so the saved latitude must equal the
		// device's last known one, not 13.7462.
		personalize.findViewById(R.id.myLocation).performClick();
		save(personalize, member);
		LocationImpl here = UserLocation.getInstance(main).getLastKnownLocation();
		assertEquals(here.getLatitude(), PrefManager.getSavedLocation(main, 2).getLatitude(), 1e-6);
	}

	@Test
	public void withoutPlayServicesASlotIsStillSavedAtTheDevicePlace() throws Exception {
		StubServer.Member member = stub.logIn();
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		// setStatus is static and outlives the test, so the finally block puts SUCCESS back even
		// when an assertion fails.
		GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_MISSING);
		try {
			PersonalizeController personalize = openSlot2(main);
			// Opening the slot without Play services shows the status name as a toast, and the
			// screen still works through the my-location button.
			assertEquals("SERVICE MISSING", ShadowToast.getTextOfLatestToast());
			personalize.findViewById(R.id.myLocation).performClick();
			save(personalize, member);
		} finally {
			GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
		}
		LocationImpl here = UserLocation.getInstance(main).getLastKnownLocation();
		assertEquals(here.getLatitude(), PrefManager.getSavedLocation(main, 2).getLatitude(), 1e-6);
	}
}
