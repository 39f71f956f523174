/*
 * Exercises the edit-profile screen: the change-password fragment's checks and server replies,
 * picking a gallery photo, saving fields, and where the OK menu item goes after a resume or a home
 * press. answer fills the three password fields of ChangePasswordController.instance's view,
 * presses OK on the edit activity's menu and waits for the resulting dialog. press clicks a dialog
 * button and drains the main looper so the button's effects land before the next assertion. The
 * StubServer.Member from stub.logIn holds the server-side password, mobile and image that the
 * tests read back.
 */
package calrorel.spt.fm995.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import calrorel.spt.fm995.StubServerRule;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.model.User;
import fm995.g95route.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EditProfileControllerTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * This only works while the change-password fragment is shown, since it reads that fragment's
	 * static instance. OK belongs to EditProfileController's menu, which passes it to the fragment
	 * on top.
	 */
	private static AlertDialog answer(EditProfileController edit, String current, String next, String confirm) throws Exception {
		View root = ChangePasswordController.instance.getView();
		((EditText) root.findViewById(R.id.current_edt)).setText(current);
		((EditText) root.findViewById(R.id.new_edt)).setText(next);
		((EditText) root.findViewById(R.id.confirm_edt)).setText(confirm);
		shadowOf(edit).clickMenuItem(R.id.menu_ok);
		return StubServerRule.waitForDialog();
	}

	/**
	 * Idling the main looper lets listeners posted by the button click run before the caller
	 * asserts.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void changesThePasswordThenSavesFieldsAndPicture() throws Exception {
		StubServer.Member member = stub.logIn();
		MainController main = Robolectric.buildActivity(MainController.class).setup().get();
		// Tab index 4 holds editProfile_btn. The intent that button starts is reused to build the
		// edit activity, so its extras reach it.
		main.getActionBar().setSelectedNavigationItem(4);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.editProfile_btn).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		EditProfileController edit = Robolectric.buildActivity(EditProfileController.class, open).setup().get();

		edit.findViewById(R.id.change_password_ll).performClick();
		// A mismatched new and confirm password yields the fm_change_password_verify_not_pass
		// resource message. A wrong current password and a correct one yield the stub server's own
		// Thai messages.
		AlertDialog dialog = answer(edit, "secret1", "newpass1", "newpass2");
		assertEquals(edit.getString(R.string.fm_change_password_verify_not_pass), shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		dialog = answer(edit, "wrong12", "newpass1", "newpass1");
		assertEquals("รหัสผ่านปัจจุบันไม่ถูกต้อง", shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		dialog = answer(edit, "secret1", "newpass1", "newpass1");
		assertEquals("เปลี่ยนรหัสผ่านเรียบร้อย", shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("newpass1", member.password);
		// After a successful change and the neutral button, currentfragment 0 means the edit form
		// is back on top.
		assertEquals(0, edit.currentfragment);

		// A photo picked from the gallery becomes the profile picture.
		edit.findViewById(R.id.profilePic).performClick();
		// Item 0 of the picture dialog starts an activity for result. The intent of that activity
		// is replayed with a file URI below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		// A real 80x60 JPEG is written to the cache directory so the controller can decode the
		// returned file URI.
		File photo = new File(edit.getCacheDir(), "me.jpg");
		Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result is delivered against the original pick intent, so its request code matches
		// what the controller asked for.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		((EditText) edit.findViewById(R.id.tel_edt)).setText("0811111111");
		shadowOf(edit).clickMenuItem(R.id.menu_ok);
		dialog = StubServerRule.waitForDialog();
		assertEquals("บันทึกข้อมูลเรียบร้อย", shadowOf(dialog).getMessage().toString());
		// The positive button finishes the edit activity. The stored user then carries the new
		// mobile, the server's image and a thumbnail URL under the stub server's /media/profile/.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertTrue(PrefManager.isProfileUpdate(edit));
		User saved = PrefManager.getUser(edit);
		assertEquals("0811111111", saved.getUserMobile());
		assertEquals(member.image, saved.getUserImage());
		assertTrue(saved.getUserImageThumbnail().startsWith(stub.server().url() + "/media/profile/"));
		assertEquals("0811111111", member.mobile);
	}

	@Test
	public void okFollowsTheFragmentOnTopAfterAResumeAndAfterLeavingByHome() throws Exception {
		StubServer.Member member = stub.logIn();
		// The edit activity is built directly, without MainController, so the test controls its
		// lifecycle through ActivityController.
		ActivityController<EditProfileController> screen = Robolectric.buildActivity(EditProfileController.class).setup();
		EditProfileController edit = screen.get();

		// screen off and on with change-password on top: OK still changes the password
		edit.findViewById(R.id.change_password_ll).performClick();
		// A pause and resume with change-password on top must leave OK still routed to the
		// password change.
		screen.pause().resume();
		AlertDialog dialog = answer(edit, "secret1", "newpass1", "newpass1");
		assertEquals("เปลี่ยนรหัสผ่านเรียบร้อย", shadowOf(dialog).getMessage().toString());
		assertEquals("newpass1", member.password);
		press(dialog, DialogInterface.BUTTON_NEUTRAL);

		// change-password left by home without a change: home only pops it, and OK saves the profile
		edit.findViewById(R.id.change_password_ll).performClick();
		// Home with change-password on top only pops that fragment. The activity keeps running,
		// and the next OK saves the profile instead.
		shadowOf(edit).clickMenuItem(android.R.id.home);
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.tel_edt)).setText("0822222222");
		shadowOf(edit).clickMenuItem(R.id.menu_ok);
		dialog = StubServerRule.waitForDialog();
		assertEquals("บันทึกข้อมูลเรียบร้อย", shadowOf(dialog).getMessage().toString());
		assertEquals("0822222222", member.mobile);
	}
}
