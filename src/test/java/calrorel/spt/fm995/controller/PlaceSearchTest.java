/*
 * Follows a place search from the map. The search menu item on MainController starts
 * SearchLocationByNameController for a result, and a query fills its list from the server. Tapping
 * a row returns that place, after which the map camera centres on it. Robolectric does not pass
 * results between activities, so the test builds the search activity from the recorded intent and
 * feeds its result back with receiveResult.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.model.LocationImpl;
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void mapSearchListsPlacesAndTheTappedOneIsShownOnTheMap() throws Exception {
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		// The request code is what routes the returned place to the map's handling of search
		// results.
		assertEquals(MapInfoController.PLACE_SEARCH_REQUEST_CODE, open.requestCode);

		SearchLocationByNameController search = Robolectric.buildActivity(SearchLocationByNameController.class, open.intent).setup().get();
		((SearchView) search.findViewById(R.id.searchView)).setQuery("แยก", true);
		final ListView results = (ListView) search.findViewById(R.id.listview);
		StubServerRule.waitFor(() -> results.getAdapter() != null);
		assertTrue(results.getAdapter().getCount() > 1);
		// Row 1 is used instead of row 0, so a result that always returned the first place would
		// fail.
		LocationImpl place = (LocationImpl) results.getAdapter().getItem(1);
		assertEquals(place.getLocationName(),
				((TextView) results.getAdapter().getView(1, null, results).findViewById(R.id.place_name_tv)).getText().toString());

		// A fresh row view is clicked, which runs the adapter's click handling and ends the search
		// screen with RESULT_OK.
		results.getAdapter().getView(1, null, results).performClick();
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		LocationImpl returned = (LocationImpl) shadowOf(search).getResultIntent()
				.getSerializableExtra(SearchLocationByNameController.PLACE_SEARCH_EXTRA);
		assertEquals(place.getLocationName(), returned.getLocationName());

		// The search screen's own result intent is delivered back to MainController under the
		// original request.
		shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		LatLng target = MapInfoController.instance.getMaps().getCameraPosition().target;
		// The camera target must match the returned place within 1e-6 degrees in both latitude and
		// longitude.
		assertEquals(place.getLatitude(), target.latitude, 1e-6);
		assertEquals(place.getLongitude(), target.longitude, 1e-6);
	}
}
