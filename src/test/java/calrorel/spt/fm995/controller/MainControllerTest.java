/*
 * Drives MainController from PrefManager state alone, with no stub server. A new user gets five
 * tabs and only the login screen. A logged-in user sees the terms screen on every resume until
 * accepting it writes the flag that MainController reads. Logout confirmed in its dialog clears
 * every stored preference and restarts MainController. Selecting a tab sends a screen-view hit to
 * the application's tracker.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import calrorel.spt.fm995.bootstrap.Bootstrap;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.model.LocationImpl;
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
public class MainControllerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void startsOnFiveTabsWithLoginOnTopForANewUser() {
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		assertEquals(5, main.getActionBar().getTabCount());
		// getNextStartedActivity consumes the intent, so the null that follows proves the login
		// screen was the only start.
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginController.class.getName(), login.getComponent().getClassName());
		// a new user is not asked for the terms before logging in
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void termsOpenOnEveryResumeUntilAccepted() {
		PrefManager.setIsLogin(context, true);
		ActivityController<MainController> main = Robolectric.buildActivity(MainController.class).setup();
		// The cast to Activity picks the shadowOf overload that returns a ShadowActivity.
		Intent terms = shadowOf((Activity) main.get()).getNextStartedActivity();
		assertEquals(TermOfServiceController.class.getName(), terms.getComponent().getClassName());
		// The terms screen is started again on resume because acceptance has not been stored yet.
		main.pause().resume();
		assertEquals(TermOfServiceController.class.getName(),
				shadowOf((Activity) main.get()).getNextStartedActivity().getComponent().getClassName());

		TermOfServiceController tos = Robolectric.buildActivity(TermOfServiceController.class, terms).setup().get();
		// Accepting on a separate TermOfServiceController stores the flag, so the next resume of
		// main starts nothing.
		tos.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ok));
		assertTrue(tos.isFinishing());
		main.pause().resume();
		assertNull(shadowOf((Activity) main.get()).getNextStartedActivity());
	}

	@Test
	public void logoutClearsTheUserAndRestarts() {
		PrefManager.setIsLogin(context, true);
		PrefManager.setIsAcceptTermsOfService(context, true);
		// Each preference is filled first so the assertions after logout show that every one was
		// cleared.
		PrefManager.saveUser(context, "{\"id\":\"7\"}");
		PrefManager.setProfilePicPath(context, "/tmp/me.jpg");
		PrefManager.setMobileNumber(context, "0812345678");
		LocationImpl home = new LocationImpl();
		home.setLocationName("Home");
		home.setLatitude(13.7);
		home.setLongitude(100.5);
		home.setGeocoder("Bangkok");
		PrefManager.saveLocation(context, home, 1);

		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(PrefManager.isLogin(context));
		assertFalse(PrefManager.isAcceptTermsOfService(context));
		assertNull(PrefManager.getUser(context));
		// Cleared string preferences read back as empty strings, and slot 1 falls back to the
		// default location name.
		assertEquals("", PrefManager.getProfilePicPath(context));
		assertEquals("", PrefManager.getMobileNumber(context));
		assertEquals(context.getString(R.string.fm_profile_default_location_name),
				PrefManager.getSavedLocation(context, 1).getLocationName());
		// Logout restarts by starting a new MainController and finishing the current one.
		assertEquals(MainController.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void selectingATabSendsItsScreenViewToTheTracker() {
		PrefManager.setIsLogin(context, true);
		PrefManager.setIsAcceptTermsOfService(context, true);
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		main.getActionBar().setSelectedNavigationItem(3);
		ShadowLooper.idleMainLooper();

		Bootstrap app = (Bootstrap) main.getApplication();
		// The last hit comes from the tab switch. Its "&cd" screen-name field is the page's screen
		// name with "-android" appended.
		List<Map<String, String>> hits = app.getTracker(Bootstrap.TrackerName.APP_TRACKER).getHits();
		Map<String, String> hit = hits.get(hits.size() - 1);
		assertEquals(3, main.mViewPager.getCurrentItem());
		assertEquals(main.mAppSectionsPagerAdapter.getSelectedPageScreenName(3) + "-android", hit.get("&cd"));
	}
}
