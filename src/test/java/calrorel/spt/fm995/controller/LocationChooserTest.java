/*
 * Tests LocationChooserController both as launched from the share screen's AttachView and on its
 * own when Play Services is unavailable. The chooser lists the places saved through PrefManager.
 * The first test follows the round trip: attach click, startActivityForResult, choosing a slot, a
 * map tap, OK, and the result fed back so the attach view shows the name and, later, an address.
 * The second test loops over two Play Services statuses and resets the status in finally so later
 * tests see SUCCESS again.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.views.AttachView;
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
public class LocationChooserTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void attachViewOpensTheChooserAndTheChosenPlaceComesBackWithItsAddress() throws Exception {
		LocationImpl home = new LocationImpl();
		home.setLocationName("บ้าน");
		home.setLatitude(13.7314);
		home.setLongitude(100.5414);
		// Only slot 1 is saved, so the chooser's list is expected to hold exactly one entry.
		PrefManager.saveLocation(context, home, 1);
		// ShareController is opened in text mode, and the attach view is taken from that screen.
		Intent text = new Intent(context, ShareController.class)
				.putExtra(ShareController.SHARE_TYPE_KEY, ShareController.SHARE_TYPE_TEXT);
		ShareController share = Robolectric.buildActivity(ShareController.class, text).setup().get();
		final AttachView attach = (AttachView) share.findViewById(R.id.view_container_attach);

		attach.findViewById(R.id.attach_location_ll).performClick();
		ShadowActivity.IntentForResult open = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(AttachView.SELECT_LOCATION_REQUEST_CODE, open.requestCode);
		LocationChooserController chooser = Robolectric.buildActivity(LocationChooserController.class, open.intent).setup().get();

		// the one saved slot is listed; it is chosen, then moved by a tap on the map
		ListView slots = (ListView) chooser.findViewById(R.id.listView);
		assertEquals(1, slots.getAdapter().getCount());
		// getView with a null convertView builds the row, and clicking it makes that slot the
		// chosen place.
		slots.getAdapter().getView(0, null, slots).performClick();
		// The map tap moves the chosen place to new coordinates while its name stays "บ้าน", as
		// the attach view later shows.
		chooser.onMapClick(new LatLng(13.7372, 100.5604));
		chooser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ok));
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent chosen = shadowOf(chooser).getResultIntent();

		// The chooser's result intent is delivered against the original request so the attach view
		// gets it with a matching request code.
		shadowOf(share).receiveResult(open.intent, Activity.RESULT_OK, chosen);
		assertEquals("บ้าน", ((TextView) attach.findViewById(R.id.attach_location_name_tv)).getText().toString());
		final TextView address = (TextView) attach.findViewById(R.id.attach_location_address_tv);
		// The address is filled in asynchronously from the stub server, so the test polls until it
		// appears. It then idles the main looper to run any work still posted.
		StubServerRule.waitFor(() -> address.getText().toString().startsWith("แยกอโศก ถนนสุขุมวิท"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutPlayServicesTheChooserShowsTheStatusAndStillReturnsASavedPlace() throws Exception {
		LocationImpl home = new LocationImpl();
		home.setLocationName("บ้าน");
		PrefManager.saveLocation(context, home, 1);
		// shown[i] is the toast expected for statuses[i]: a name for SERVICE_MISSING and a number
		// for SERVICE_DISABLED.
		String[] shown = { "SERVICE MISSING", "3" };
		int[] statuses = { ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_DISABLED };
		for (int i = 0; i < statuses.length; i++) {
			// The status is static state, so each pass restores SUCCESS in finally even when an
			// assertion fails.
			GooglePlayServicesUtil.setStatus(statuses[i]);
			try {
				ActivityController<LocationChooserController> run = Robolectric.buildActivity(LocationChooserController.class).setup();
				assertEquals(shown[i], ShadowToast.getTextOfLatestToast());
				// A resume, a myLocation click and low memory must all pass without a working map,
				// and a saved slot can still be chosen and returned.
				run.pause().resume();
				run.get().findViewById(R.id.myLocation).performClick();
				ListView slots = (ListView) run.get().findViewById(R.id.listView);
				slots.getAdapter().getView(0, null, slots).performClick();
				run.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_ok));
				LocationImpl chosen = (LocationImpl) shadowOf(run.get()).getResultIntent()
						.getSerializableExtra(LocationChooserController.CHOOSE_LOCATION_KEY);
				assertEquals("บ้าน", chosen.getLocationName());
				run.get().onLowMemory();
				run.pause().stop().destroy();
			} finally {
				GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
			}
		}
	}
}
