/*
 * Drives the registration screen end to end against the stub server held by the rule, first opened
 * for a result from the login screen and then on its own. One shared helper, fill, fills every
 * form field and presses OK, so each call is one submit that differs only in the two password
 * fields. The first test proves that the checks run in order and send nothing, then completes a
 * registration and passes its result back to the login screen. The second points the app at a port
 * that cannot answer and expects the error dialog.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.manager.PrefManager;
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
public class RegisterControllerTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Only the password and confirmation change between calls; the other fields keep the same
	 * valid values, so the toast that follows names the one check that failed.
	 */
	private static void fill(Activity a, String password, String confirm) {
		((EditText) a.findViewById(R.id.username_edt)).setText("somying");
		((EditText) a.findViewById(R.id.password_edt)).setText(password);
		((EditText) a.findViewById(R.id.confirm_password_edt)).setText(confirm);
		((EditText) a.findViewById(R.id.firstname_edt)).setText("สมหญิง");
		((EditText) a.findViewById(R.id.lastname_edt)).setText("รักดี");
		((EditText) a.findViewById(R.id.email_edt)).setText("somying@example.com");
		((EditText) a.findViewById(R.id.tel_edt)).setText("0899999999");
		a.findViewById(R.id.ok_btn).performClick();
	}

	@Test
	public void checksFieldsThenRegistersAndCountsAsLoggedIn() throws Exception {
		// The register screen is opened from the login screen's button so that its result can
		// later be handed back to this same login activity.
		LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
		login.findViewById(R.id.registerButton).performClick();
		Intent open = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterController register = Robolectric.buildActivity(RegisterController.class, open).setup().get();

		fill(register, "", "");
		assertEquals(register.getString(R.string.fm_register_blank), ShadowToast.getTextOfLatestToast());
		// Five characters is one short of the six the length check asks for.
		fill(register, "abcde", "abcde");
		assertEquals(register.getString(R.string.fm_register_password_less_than_six), ShadowToast.getTextOfLatestToast());
		fill(register, "secret1", "secret2");
		assertEquals(register.getString(R.string.fm_register_password_mismatch), ShadowToast.getTextOfLatestToast());
		// None of the three rejected submits may reach the server; only a form that passes every
		// check is sent.
		assertTrue(stub.server().requests().isEmpty());

		fill(register, "secret1", "secret1");
		AlertDialog dialog = StubServerRule.waitForDialog();
		// The exact success text, with the member number, comes from the stub server's
		// registration reply.
		assertEquals("สมัครสมาชิกเรียบร้อย\nรหัสสมาชิก 99500001", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(register.isFinishing());
		assertEquals("somying@example.com", PrefManager.getUser(register).getUserEmail());
		// The stub stores what it received, which shows that the confirmed password, not some
		// other field, was sent.
		assertEquals("secret1", stub.server().member("somying").password);

		// Robolectric does not route results between activities by itself, so the register
		// screen's result code and intent are passed by hand to the login screen that asked for
		// them.
		shadowOf(login).receiveResult(open, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertTrue(PrefManager.isLogin(login));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void aFailedRegisterCallIsShown() throws Exception {
		// Port 1 on the loopback address refuses the connection, so the register call fails and
		// its failure must show as a dialog rather than be dropped.
		Config.setServerUrl("http://127.0.0.1:1");
		RegisterController register = Robolectric.buildActivity(RegisterController.class).setup().get();
		fill(register, "secret1", "secret1");
		AlertDialog dialog = StubServerRule.waitForDialog();
		assertEquals(register.getString(R.string.fm_error), shadowOf(dialog).getMessage().toString());
	}
}
