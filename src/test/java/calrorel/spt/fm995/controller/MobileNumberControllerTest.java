/*
 * Drives the mobile number screen with Robolectric against the server reached through
 * StubServerRule. The first test types a number and confirms it with the OK menu item. It then
 * checks that the number is stored in PrefManager, that the screen finishes, that a call intent
 * follows, and that the server recorded an accepted request for that number. The second test
 * checks that a blank line number reported by the device leaves a previously stored number in the
 * field.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.manager.PrefManager;
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
public class MobileNumberControllerTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void savesTheNumberSendsAnEmergencyRequestAndCalls() throws Exception {
		// The member is registered first, so the request sent for this number matches an account
		// and the server records it as accepted.
		stub.server().addMember("somchai", "secret1", "สมชาย", "ใจดี", "somchai@example.com", "0812345678");
		final MobileNumberController screen = Robolectric.buildActivity(MobileNumberController.class).setup().get();
		((EditText) screen.findViewById(R.id.mobile_number_edt)).setText("0812345678");
		shadowOf(screen).clickMenuItem(R.id.menu_ok);

		assertEquals("0812345678", PrefManager.getMobileNumber(screen));
		assertTrue(screen.isFinishing());
		// The call intent is started only after asynchronous work, so the test polls for it
		// instead of reading it at once.
		StubServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(screen.getString(R.string.fm_tel_number) + "81", call.getData().toString());
		// The server's recorded request carries the typed number as its user id, which ties the
		// call to this member.
		assertEquals("0812345678", stub.server().lisRequests().get(0).userId);
		assertTrue(stub.server().lisRequests().get(0).accepted);
	}

	@Test
	public void anEmptyDeviceNumberKeepsTheStoredOne() {
		Context app = RuntimeEnvironment.getApplication();
		PrefManager.setMobileNumber(app, "0812345678");
		// The device reports an empty line number, so the field can only get its value from the
		// number saved in preferences just before.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("");
		MobileNumberController screen = Robolectric.buildActivity(MobileNumberController.class).setup().get();
		assertEquals("0812345678", ((EditText) screen.findViewById(R.id.mobile_number_edt)).getText().toString());
	}
}
