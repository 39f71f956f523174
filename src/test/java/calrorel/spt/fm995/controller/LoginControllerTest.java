/*
 * Drives LoginController against the stub server. A missing password is caught locally: no task, a
 * toast, no request and no dialog. A correct login shows a dialog, and its positive button stores
 * the login flag, the user, the mobile number and the saved places from the member's poi list. It
 * then starts MobileNumberController and finishes. A second test points the server URL at an
 * unreachable port and expects an error toast without logging in.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.manager.PrefManager;
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void emptyPasswordSendsNothingThenLoginStoresUserPlacesAndNumber() throws Exception {
		// The first poi entry fills saved slot 1. The empty second entry leaves slot 2 with the
		// default location name, as asserted later.
		stub.server().addMember("somchai", "secret1", "สมชาย", "ใจดี", "somchai@example.com", "0812345678").poi =
				new JSONArray("[{\"name\":\"บ้าน\",\"geocoder\":\"ถนนพญาไท\",\"lat\":13.76,\"lng\":100.53},{}]");
		final LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
		((EditText) login.findViewById(R.id.usernameEditText)).setText("somchai");
		login.findViewById(R.id.submitButton).performClick();
		// loginTask stays null because the blank check returns before any task is created.
		assertNull(login.loginTask);
		assertEquals(login.getString(R.string.fm_register_blank), ShadowToast.getTextOfLatestToast());
		assertTrue(stub.server().requests().isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((EditText) login.findViewById(R.id.passwordEditText)).setText("secret1");
		login.findViewById(R.id.submitButton).performClick();
		AlertDialog dialog = StubServerRule.waitForDialog();
		assertEquals("เข้าสู่ระบบเรียบร้อย", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(PrefManager.isLogin(login));
		// These are the TRS number and mobile the stub server returns for this member.
		assertEquals("99500001", PrefManager.getUser(login).getUserTRSNumber());
		assertEquals("0812345678", PrefManager.getMobileNumber(login));
		assertEquals("บ้าน", PrefManager.getSavedLocation(login, 1).getLocationName());
		assertEquals(13.76, PrefManager.getSavedLocation(login, 1).getLatitude(), 1e-4);
		assertEquals(login.getString(R.string.fm_profile_default_location_name), PrefManager.getSavedLocation(login, 2).getLocationName());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MobileNumberController.class.getName(), next.getComponent().getClassName());
		// The isFromLogin extra marks the mobile-number screen as opened right after login.
		assertTrue(next.getBooleanExtra("isFromLogin", false));
		assertTrue(login.isFinishing());
	}

	@Test
	public void aFailedLoginCallIsShown() throws Exception {
		// A connection to port 1 on the loopback address fails, which sends the login task down
		// its error path.
		Config.setServerUrl("http://127.0.0.1:1");
		final LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
		((EditText) login.findViewById(R.id.usernameEditText)).setText("somchai");
		((EditText) login.findViewById(R.id.passwordEditText)).setText("secret1");
		login.findViewById(R.id.submitButton).performClick();
		// AsyncTask calls onPostExecute before it sets its status to FINISHED, so once FINISHED is
		// seen the error toast has already been shown.
		StubServerRule.waitFor(() -> ((AsyncTask<?, ?, ?>) login.loginTask).getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(login.getString(R.string.fm_error), ShadowToast.getTextOfLatestToast());
		assertFalse(PrefManager.isLogin(login));
	}
}
