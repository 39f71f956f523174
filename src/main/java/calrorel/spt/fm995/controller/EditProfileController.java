/*
 * Activity for editing the signed-in user's profile. It fills name, email, phone and picture from
 * the stored user, lets the picture be chosen through PhotoPicker, and sends the edited profile in
 * a background task. currentfragment records whether the ChangePasswordController fragment is on
 * top (1) or not (0). The home and OK menu items branch on it, either finishing or updating here,
 * or popping the fragment or submitting the password change through
 * ChangePasswordController.instance. A successful update saves the returned user, sets the
 * profile-updated flag and finishes with RESULT_OK.
 */
package calrorel.spt.fm995.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm995.g95route.R;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.model.User;
import calrorel.spt.fm995.response.RegisterResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.ActionBarUtils;
import calrorel.spt.fm995.utils.ImageUtils;
import calrorel.spt.fm995.utils.LogUtils;
import calrorel.spt.fm995.utils.PhotoPicker;
import calrorel.spt.fm995.utils.ToastHelper;
import calrorel.spt.fm995.views.CircleImageView;

public class EditProfileController extends BaseActivityController {

	/**
	 * Preference key whose value update() sends as the user's image path.
	 */
	static String PROFILE_PIC_KEY = "profilepic";
	/**
	 * Set in onCreate so the change-password fragment can reset currentfragment after a successful
	 * change.
	 */
	public static EditProfileController instance;
	/**
	 * 0 while the profile form is in front, 1 while the change-password fragment is on top; chosen
	 * from the back stack on resume.
	 */
	public int currentfragment;

	CircleImageView profilePic_imv;
	LinearLayout upload_ll;
	ProgressBar upload_pgb;
	EditText firstname_edt;
	EditText lastname_edt;
	EditText email_edt;
	EditText tel_edt;
	/**
	 * Loaded once in onCreate; onActivityResult changes its image path, and initUI reads it on
	 * every resume.
	 */
	User user;
	String TAG = "Profile-edit-screen";
	AsyncTaskImpl<Void, Void, RegisterResponse> updateTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.view_controller_edit_profile);
		profilePic_imv = (CircleImageView) findViewById(R.id.profilePic);
		profilePic_imv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PhotoPicker.getInstance().showPickerDialog(EditProfileController.this);
			}
		});
		((LinearLayout) findViewById(R.id.profilepic_btn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PhotoPicker.getInstance().showPickerDialog(EditProfileController.this);
			}
		});
		upload_ll = (LinearLayout) findViewById(R.id.upload_ll);
		upload_pgb = (ProgressBar) findViewById(R.id.upload_pgb);
		firstname_edt = (EditText) findViewById(R.id.firstname_edt);
		lastname_edt = (EditText) findViewById(R.id.lastname_edt);
		email_edt = (EditText) findViewById(R.id.email_edt);
		tel_edt = (EditText) findViewById(R.id.tel_edt);

		((LinearLayout) findViewById(R.id.change_password_ll)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePassword();
			}
		});

		sendDatatoAnalytic(TAG);
		user = PrefManager.getUser(this);
	}

	@Override
	protected void onResume() {
		// Runs on each resume, and onActivityResult runs before onResume. The fields are therefore
		// set from the stored user again, and the picture shows any path just chosen.
		initUI();
		// The mode follows the back stack, so a change-password fragment still on top keeps it 1.
		currentfragment = getSupportFragmentManager().getBackStackEntryCount() > 0 ? 1 : 0;
		ActionBarUtils.setupActionBarCanBack(TAG, getActionBar());
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Cancelled only if still running, so no dialog or toast appears after leaving.
		if (updateTask != null && !updateTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			updateTask.cancel(true);
			updateTask = null;
		}
		super.onPause();
	}

	/**
	 * Writes each field and moves its cursor to the end. The picture is set only when a thumbnail
	 * is present, and nothing changes when no user is stored.
	 */
	public void initUI() {
		if (user != null) {
			firstname_edt.setText(user.getUserFirstname());
			firstname_edt.setSelection(firstname_edt.getText().length());
			lastname_edt.setText(user.getUserLastname());
			lastname_edt.setSelection(lastname_edt.getText().length());
			email_edt.setText(user.getUserEmail());
			email_edt.setSelection(email_edt.getText().length());
			tel_edt.setText(user.getUserMobile());
			tel_edt.setSelection(tel_edt.getText().length());

			if (user.getUserImageThumbnail() != null && !user.getUserImageThumbnail().equals("")) {
				LogUtils.d(TAG, "user.getUserImage()=" + user.getUserImageThumbnail());

				// The decision uses the full image path, not the thumbnail. After a photo is
				// picked, onActivityResult sets a local path, so this takes the local branch even
				// if the thumbnail is still a URL.
				if (user.getUserImage().startsWith("http")) {
					ImageLoader.getInstance().displayImage(user.getUserImageThumbnail(), profilePic_imv, imageLoaderOptions());
				} else {
					profilePic_imv.setImageBitmap(getProfilePic());
				}

			}
		}
	}

	private DisplayImageOptions imageLoaderOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisk(false).build();
	}

	/**
	 * Adds the fragment over the profile layout and pushes it on the back stack, so Back removes
	 * it. executePendingTransactions applies the add now rather than on a later pass of the main
	 * loop.
	 */
	void changePassword() {
		ChangePasswordController changePasswordController = new ChangePasswordController();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.edit_profile_rootview, changePasswordController);
		currentfragment = 1;
		ft.addToBackStack(null);
		ft.commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * An empty path gives the bundled default picture; any other path is decoded by ImageUtils.
	 * The path must be non-null.
	 */
	Bitmap getProfilePic() {
		Bitmap thumbnail;
		String profilePicPath = user.getUserImage();

		if (profilePicPath.equals("")) {
			thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.icon_default_pic);
		} else {
			thumbnail = ImageUtils.getInstance().getImageThumbnail(profilePicPath);
		}

		return thumbnail;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a completed pick is used. A gallery pick takes its path from the returned intent,
		// and a camera shot takes it from the picker's temporary location.
		if (resultCode == RESULT_OK) {
			String photoPath = null;
			if (requestCode == PhotoPicker.SELECT_PICTURE_REQUEST_CODE) {
				photoPath = PhotoPicker.getInstance().getPhotoPath(getApplicationContext(), data);
				PrefManager.setProfilePicPath(this, photoPath);
			} else if (requestCode == PhotoPicker.TAKE_PICTURE_REQUEST_CODE) {
				photoPath = PhotoPicker.getInstance().getTmpDataPath(getApplicationContext());
			}
			PrefManager.setProfilePicPath(this, photoPath);
			user.setUserImage(photoPath);
		}
	}

	@Override
	public void onBackPressed() {
		// Back and home pop the change-password fragment, so the OK item saves the profile again.
		currentfragment = 0;
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
		return true;
	}

	/**
	 * Builds a new User from the stored user's id and username, the four text fields and the image
	 * path saved under PROFILE_PIC_KEY, then sends it in the background. Any exception yields
	 * null.
	 */
	void update() {
		updateTask = new AsyncTaskImpl<Void, Void, RegisterResponse>(this) {
			@Override
			public RegisterResponse doInBackgroundImpl(Void... params) {

				RegisterResponse response = null;
				try {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EditProfileController.this);
					String profilePicPath = pref.getString(PROFILE_PIC_KEY, "");

					User newUser = new User(null);
					newUser.setUserId(user.getUserId());
					newUser.setUserUsername(user.getUserUsername());
					newUser.setUserFirstname(firstname_edt.getText().toString());
					newUser.setUserLastname(lastname_edt.getText().toString());
					newUser.setUserEmail(email_edt.getText().toString());
					newUser.setUserMobile(tel_edt.getText().toString());
					newUser.setUserImage(profilePicPath);
					response = ServiceLocator.getInstance()
							.getService("apiClient", ApiClient.class)
							.updateProfile(newUser);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}

			@Override
			public void onReceivedResult(final RegisterResponse result) {
				// A null result, from any request exception, shows the generic error toast.
				if (result != null) {
					// The returned user replaces the stored one only on success, but the server
					// message is shown either way.
					if (result.isOK()) {
						PrefManager.saveUser(EditProfileController.this, result.getUserString());
					}

					AlertDialog.Builder ab = new AlertDialog.Builder(EditProfileController.this);
					ab.setPositiveButton(getString(R.string.fm_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only success sets RESULT_OK, raises the profile-updated flag and
							// closes the activity; after a failure the edits stay on screen.
							if (result.isOK()) {
								Intent returnIntent = new Intent();
								EditProfileController.this.setResult(RESULT_OK, returnIntent);
								PrefManager.setIsProfileUpdate(EditProfileController.this, true);
								EditProfileController.this.finish();
							}
							dialog.dismiss();
						}
					});
					ab.setMessage(result.getMessage());
					ab.create().show();
				} else {
					ToastHelper.show(EditProfileController.this, R.string.fm_error);
				}
			}
		};
		updateTask.execute();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home in mode 0 closes the activity, and in mode 1 goes through onBackPressed, which pops
		// the fragment and sets mode 0. OK in mode 0 saves the profile, and in mode 1 submits the
		// password form.
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				if (currentfragment == 0) {
					finish();
				} else {
					onBackPressed();
				}

				break;
			case R.id.menu_ok:
				if (currentfragment == 0) {
					update();
				} else {
					try {
						// Relies on the static instance being the fragment now shown; exceptions
						// from it, such as the JSONException, are only logged.
						ChangePasswordController.instance.changePassword();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
}
