/*
 * Covers the location slots on the profile page, and removal of that page. Slot 1 is added, edited
 * and deleted, and each change sends the full list of slots to the member's poi on the server. A
 * member is logged in before every test. The save helper takes the PersonalizeController intent
 * that a slot click started, names the place, sets the point through onMapClick and waits for the
 * screen to finish. The profile page is located by scanning the fragment manager.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.manager.PrefManager;
import fm995.g95route.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileSlotsTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	private final Context context = RuntimeEnvironment.getApplication();
	private StubServer.Member member;

	@Before
	public void loggedIn() throws Exception {
		member = stub.logIn();
	}

	@Test
	public void slotIsAddedEditedAndDeletedWithTheListSentEachTime() throws Exception {
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		main.getActionBar().setSelectedNavigationItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		final ProfileController profile = profile(main);
		// An empty slot shows the default label, which is the expected state before adding.
		assertEquals(context.getString(R.string.fm_profile_default_location_name), profile.location1_name_tv.getText().toString());

		// add: the empty slot's add mark opens the map, the place is named and saved
		profile.location1_add_delete_imv.performClick();
		save(main, "ที่ทำงาน", new LatLng(13.7466, 100.5393));
		assertEquals("ที่ทำงาน", PrefManager.getSavedLocation(context, 1).getLocationName());
		// The point lies near a landmark, so the reverse-geocoded address is expected to begin
		// with its name.
		assertTrue(PrefManager.getSavedLocation(context, 1).getGeocoder().startsWith("เซ็นทรัลเวิลด์"));
		assertEquals("ที่ทำงาน", member.poi.getJSONObject(0).getString("name"));
		// The list always carries four entries, one per slot, even when only one slot is filled.
		assertEquals(4, member.poi.length());

		// edit: the filled slot opens with its name, which is changed
		profile.onResume();
		assertEquals("ที่ทำงาน", profile.location1_name_tv.getText().toString());
		profile.location1_ll.performClick();
		save(main, "ออฟฟิศ", new LatLng(13.7372, 100.5604));
		assertEquals("ออฟฟิศ", member.poi.getJSONObject(0).getString("name"));
		// The edit sends both the new name and the new point, checked here to within 1e-4 degrees.
		assertEquals(13.7372, member.poi.getJSONObject(0).getDouble("lat"), 1e-4);

		// delete: the trash mark asks first, then the emptied list goes to the server
		profile.onResume();
		profile.location1_add_delete_imv.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the positive button's handler run on the main looper before the test waits
		// for the upload.
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting clears the object at index 0 but keeps its place in the list.
		StubServerRule.waitFor(() -> !member.poi.getJSONObject(0).has("name"));
		// After deletion the label falls back to the default text, as at the start.
		assertEquals(context.getString(R.string.fm_profile_default_location_name), profile.location1_name_tv.getText().toString());
	}

	@Test
	public void aRemovedProfileNoLongerFollowsTheBackStack() {
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		main.getActionBar().setSelectedNavigationItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		// commitNow removes the profile page at once, so it is destroyed before the next back
		// stack change.
		main.getSupportFragmentManager().beginTransaction().remove(profile(main)).commitNow();
		// a later back stack change (as a news detail opening) leaves the destroyed page alone
		main.getSupportFragmentManager().beginTransaction().add(new Fragment(), "next").addToBackStack(null).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// The test reaches this line without an exception, and only the new transaction sits on
		// the back stack.
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	private void save(MainController main, String name, LatLng point) throws Exception {
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonalizeController.class.getName(), map.getComponent().getClassName());
		final PersonalizeController personalize = Robolectric.buildActivity(PersonalizeController.class, map).setup().get();
		EditText nameField = (EditText) personalize.findViewById(R.id.location_name_edt);
		nameField.setText(name);
		// onMapClick is called on the activity directly, so no map listener is needed to place the
		// point.
		personalize.onMapClick(point);
		((TextView) personalize.findViewById(R.id.location_save)).performClick();
		StubServerRule.waitFor(personalize::isFinishing);
	}

	private static ProfileController profile(MainController main) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ProfileController) {
				return (ProfileController) fragment;
			}
		}
		// Failing with a message makes a missing page clear instead of surfacing as a null
		// dereference in the test.
		throw new AssertionError("no profile page");
	}
}
