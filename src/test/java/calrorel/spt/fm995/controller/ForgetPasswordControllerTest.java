/*
 * Opens the forget-password screen from the login screen's link and submits two emails. A
 * malformed address is rejected locally with a toast, and no request reaches the stub server. A
 * known address gets a confirmation dialog; its neutral button finishes the activity, and the
 * stub's outbox holds a mail to that address ending with the member's new server-side password.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import fm995.g95route.R;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordControllerTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void badAddressOnlyToastsAndAKnownOneGetsANewPasswordMailed() throws Exception {
		// The member is registered on the stub server so that the address in the second attempt is
		// known.
		stub.server().addMember("somchai", "secret1", "สมชาย", "ใจดี", "somchai@example.com", "0812345678");
		LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
		login.findViewById(R.id.forgetPassword).performClick();
		Intent open = shadowOf(login).getNextStartedActivity();
		ForgetPasswordController forget = Robolectric.buildActivity(ForgetPasswordController.class, open).setup().get();
		EditText email = forget.findViewById(R.id.email_edt);

		email.setText("somchai-at-example");
		shadowOf(forget).clickMenuItem(R.id.menu_ok);
		assertEquals(forget.getString(R.string.fm_email_pattern_mismatch), ShadowToast.getTextOfLatestToast());
		// An empty request list proves the pattern check stopped before any network call.
		assertTrue(stub.server().requests().isEmpty());

		email.setText("somchai@example.com");
		shadowOf(forget).clickMenuItem(R.id.menu_ok);
		AlertDialog dialog = StubServerRule.waitForDialog();
		assertEquals("ส่งรหัสผ่านใหม่ไปที่ somchai@example.com แล้ว", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(forget.isFinishing());
		assertEquals("somchai@example.com", stub.server().outbox().get(0).to);
		// The mail body is compared with the password stored on the server after the reset, which
		// ties the mail to the new password.
		assertTrue(stub.server().outbox().get(0).body.endsWith(stub.server().member("somchai").password));
	}
}
