/*
 * Drives the call tab of MainController under Robolectric against the stub server, clicking its
 * buttons and checking three things: the ACTION_CALL intents the activity starts, the LIS requests
 * the stub server records, and the text the shadow SmsManager captures. openCallTabAsUnknownMember
 * stores a logged-in user whose number the server refuses, then switches to the call tab before
 * any click. The second test installs a shadow whose SmsManager.getDefault throws, and checks that
 * the emergency call is still dialled.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.manager.PrefManager;
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
public class CallControllerTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Waits until an activity start is queued, because a call may be started only after the server
	 * answers. getNextStartedActivity then consumes that intent, so each call to this helper sees
	 * the next dial in order.
	 */
	private Intent nextCall(final MainController main) throws Exception {
		StubServerRule.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call;
	}

	// A logged-in member whose number the server does not know: its LIS requests are refused.
	private MainController openCallTabAsUnknownMember() {
		Context app = RuntimeEnvironment.getApplication();
		// The stored mobile "0899999999" is what the test later expects as the LIS request's
		// userId.
		PrefManager.saveUser(app, "{\"id\":\"9\",\"username\":\"nok\",\"mobile\":\"0899999999\"}");
		PrefManager.setIsLogin(app, true);
		PrefManager.setIsAcceptTermsOfService(app, true);
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		// Tab index 3 is the call tab. Idling the main looper runs the pending tab switch, so
		// CallController.instance and its view exist before the test reads them.
		main.getActionBar().setSelectedNavigationItem(3);
		ShadowLooper.idleMainLooper();
		return main;
	}

	@Test
	public void operatorCallsEmergencyFallsBackToSmsAndRoadListDials() throws Exception {
		MainController main = openCallTabAsUnknownMember();
		// CallController.instance is static and is only filled once the call tab has been shown.
		View call = CallController.instance.getView();

		call.findViewById(R.id.call_callcenter).performClick();
		// The call-center button dials fm_tel_number with "82" appended. Its LIS request carries
		// the member's mobile and comes back refused.
		assertEquals(main.getString(R.string.fm_tel_number) + "82", nextCall(main).getData().toString());
		assertEquals("0899999999", stub.server().lisRequests().get(0).userId);
		assertFalse(stub.server().lisRequests().get(0).accepted);

		// The emergency button dials 1255 and makes a second LIS request. The test expects an SMS
		// starting with "LIS " to go to 0890000000.
		call.findViewById(R.id.call_emergency).performClick();
		assertEquals("tel:1255", nextCall(main).getData().toString());
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("0890000000", sms.getDestinationAddress());
		assertTrue(sms.getText().startsWith("LIS "));
		assertEquals(2, stub.server().lisRequests().size());

		call.findViewById(R.id.call_roadlist).performClick();
		ShadowLooper.idleMainLooper();
		ListView roads = main.findViewById(R.id.roadList);
		// populateItems makes the ListView build its child views, without which getChildAt(0)
		// would return null.
		shadowOf(roads).populateItems();
		roads.getChildAt(0).findViewById(R.id.imageButtonCall).performClick();
		// The first road's call button dials fm_tel_number with "11" appended.
		assertEquals(main.getString(R.string.fm_tel_number) + "11", nextCall(main).getData().toString());
	}

	/** A phone that cannot send SMS, e.g. one without SMS support. */
	@Implements(SmsManager.class)
	public static class RefusingSmsManager {
		@Implementation
		protected static SmsManager getDefault() {
			throw new UnsupportedOperationException("SMS is not supported");
		}
	}

	@Test
	@Config(shadows = RefusingSmsManager.class)
	public void onACdmaPhoneThatCannotSendSmsTheEmergencyCallIsStillPlaced() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The CDMA cell location is set before the activity is built, so the LIS request made on
		// the emergency click carries a cellId, which the test expects to be "1".
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new CdmaCellLocation());
		MainController main = openCallTabAsUnknownMember();

		// The call fragment's view is part of the activity's hierarchy, so the button can be found
		// through main.
		main.findViewById(R.id.call_emergency).performClick();
		assertEquals("tel:1255", nextCall(main).getData().toString());
		assertEquals("1", stub.server().lisRequests().get(0).cellId);
	}
}
