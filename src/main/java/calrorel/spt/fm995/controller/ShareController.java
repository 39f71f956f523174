/*
 * Builds and uploads a share post of text, photos or one video, tagged with a location, through
 * "apiClient".share. The "sharetype" intent extra sets which attachment kind the screen works
 * with. AttachView draws the previews and the add button, and picker results arrive in
 * onActivityResult, which updates shareImagePaths, shareVideoPath or location and redraws. Sending
 * fills the ShareForm, shows the upload panel and runs the request on a task; a successful reply
 * ends with a dialog that finishes the screen. The running activity is also published in a static
 * field.
 */
package calrorel.spt.fm995.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import fm995.g95route.R;

import java.util.ArrayList;
import java.util.List;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.form.ShareForm;
import calrorel.spt.fm995.manager.UserLocation;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.User;
import calrorel.spt.fm995.response.StatusResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.ActionBarUtils;
import calrorel.spt.fm995.utils.PhotoPicker;
import calrorel.spt.fm995.utils.ToastHelper;
import calrorel.spt.fm995.utils.VideoPicker;
import calrorel.spt.fm995.views.AttachView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareController extends BaseActivityController {

	ShareForm form;

	/**
	 * Set to the newest ShareController in onCreate and not cleared in this class.
	 */
	public static ShareController instance;

	String TAG = "Share-screen";

	public static String SHARE_TYPE_KEY = "sharetype";
	public static String SHARE_TYPE_TEXT = "text";
	public static String SHARE_TYPE_PHOTO = "photo";
	public static String SHARE_TYPE_VIDEO = "video";

	public static String SHARE_PHOTO_PATH = "photopath";
	public static String SHARE_VIDEO_PATH = "videopath";

	/**
	 * Must be present in the launching intent, since onCreate and later methods call equals on it
	 * directly.
	 */
	String shareType;
	List<String> shareImagePaths;
	/**
	 * An empty string means no video is attached; the preview refresh and the back check both test
	 * for it.
	 */
	String shareVideoPath = "";

	EditText message_edt;

	LinearLayout upload_ll;
	ProgressBar upload_pgb;

	LocationImpl location;
	private AttachView attachView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_controller_share);
		instance = this;

		ActionBarUtils.setupActionBarCanBack(TAG, getActionBar());

		shareType = getIntent().getStringExtra(SHARE_TYPE_KEY);
		message_edt = (EditText) findViewById(R.id.editTextMessage);
		upload_ll = (LinearLayout) findViewById(R.id.upload_ll);
		upload_pgb = (ProgressBar) findViewById(R.id.upload_pgb);

		// Starts from the last known device location; choosing a place in the location chooser
		// replaces it.
		location = UserLocation.getInstance(this).getLastKnownLocation();
		form = new ShareForm();
		shareImagePaths = new ArrayList<String>();

		// A photo share is seeded with the path passed in the intent, a video share with its video
		// path, and a text-only share opens the keyboard straight away.
		if (shareType.equals(ShareController.SHARE_TYPE_PHOTO)) {
			String photoPath = getIntent().getStringExtra(SHARE_PHOTO_PATH);
			shareImagePaths.add(photoPath);
		} else if (shareType.equals(ShareController.SHARE_TYPE_VIDEO)) {
			shareVideoPath = getIntent().getStringExtra(SHARE_VIDEO_PATH);
			Log.d(TAG, shareVideoPath);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		sendDatatoAnalytic(TAG);
		bindAttachView();
	}

	/**
	 * The location name is always shown; the preview area is shown only for photo and video
	 * shares.
	 */
	private void bindAttachView() {
		attachView = (AttachView) findViewById(R.id.view_container_attach);
		refreshLocationName();
		if (shareType.equals(SHARE_TYPE_PHOTO)) {
			refreshShareImagePreviewContainer();
		} else if (shareType.equals(SHARE_TYPE_VIDEO)) {
			refreshShareVideoPreviewContainer();
		} else {
			attachView.previewContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the photo strip from shareImagePaths. Each preview gets its list index, which
	 * deleteSelectedImage later receives. The add button is added only while fewer than three
	 * photos are attached: with 2 paths you get previews 0 and 1 plus the button, with 3 no
	 * button. Work is posted to the view so it runs on its message queue in the order added.
	 */
	void refreshShareImagePreviewContainer() {
		attachView.clearPreviewContainer();
		for (int i = 0; i < shareImagePaths.size(); i++) {
			final String path = shareImagePaths.get(i);
            // The loop index is copied into a final local because the Runnable can only capture
            // final values.
            final int position = i;
			attachView.post(new Runnable() {
						@Override
						public void run() {
							attachView.addPreviewImage(SHARE_TYPE_PHOTO, path, position);
						}
					}
			);
		}
		if (shareImagePaths.size() < 3) {
			attachView.post(new Runnable() {
				@Override
				public void run() {
					attachView.addAddImageVideoButton(SHARE_TYPE_PHOTO);
				}
			});

		}
	}

	/**
	 * A video share has one slot: the add button when shareVideoPath is empty, otherwise a single
	 * preview at index 0.
	 */
	void refreshShareVideoPreviewContainer() {
		attachView.clearPreviewContainer();
		attachView.post(new Runnable() {
			@Override
			public void run() {
				if (shareVideoPath.equals("")) {
					attachView.addAddImageVideoButton(SHARE_TYPE_VIDEO);
				} else {
					attachView.addPreviewImage(SHARE_TYPE_VIDEO, shareVideoPath, 0);
				}
			}
		});
	}

	/**
	 * Removing by index shifts later paths down one place, so the strip is rebuilt to give the
	 * previews fresh indices.
	 */
	public void deleteSelectedImage(int postion) {
		shareImagePaths.remove(postion);
		refreshShareImagePreviewContainer();
	}

	public void deleteSelectedVideo() {
		shareVideoPath = "";
		refreshShareVideoPreviewContainer();
	}

	void share() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(message_edt.getWindowToken(), 0);
		upload_ll.setVisibility(View.VISIBLE);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// With no stored user the default "" is not valid JSON; the JSONException is caught
			// and the form's author stays unset.
			User user = new User(new JSONObject(pref.getString("user", "")));
			form.setShareAuthor(user.getUserUsername());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		form.setShareImagePaths(shareImagePaths);
		form.setShareVideoPath(shareVideoPath);

		String message = message_edt.getText().toString();
		// An empty message is not set on the form.
		if(!message.equals("")){
			form.setShareMessage(message);
		}

		form.setShareLocation(location);

		// The task is given the upload progress bar and passes itself to share along with the
		// form.
		new AsyncTaskImpl<Void, Integer, StatusResponse>(upload_pgb, true) {

			@Override
			public StatusResponse doInBackgroundImpl(Void... params) {
				StatusResponse response;
				try {
					response = ServiceLocator.getInstance().getService("apiClient", ApiClient.class).share(form, this);
				} catch (Exception e) {
					e.printStackTrace();
					response = null;
				}
				return response;
			}

			@Override
			public void onReceivedResult(final StatusResponse result) {
				upload_ll.setVisibility(View.GONE);

				// A null result, from any request exception, hides the upload panel and shows the
				// connection error toast.
				if (result != null) {
					AlertDialog.Builder ab = new AlertDialog.Builder(ShareController.this);
					if (result.isOK()) {
						ab.setMessage(getResources().getString(R.string.fm_share_message_ok));
					} else {
						ab.setMessage(result.getMessage());
					}
					ab.setPositiveButton(getResources().getString(R.string.fm_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (result.isOK()) {
								finish();
							}
							dialog.dismiss();
						}
					});
					// The dialog can't be dismissed without the button, so a successful share
					// always goes through finish().
					ab.setCancelable(false);
					ab.create().show();
				} else {
					ToastHelper.show(ShareController.this, R.string.fm_error_please_check_your_internet_connection);
				}
			}
		}.execute();

	}

	void refreshLocationName() {
		attachView.getLocationName(location);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers are ignored. Camera results take the picker's temporary file path
		// instead of reading the returned intent.
		if (resultCode == RESULT_OK) {
			if (requestCode == AttachView.SELECT_LOCATION_REQUEST_CODE) {
				location = (LocationImpl) data.getSerializableExtra(LocationChooserController.CHOOSE_LOCATION_KEY);
				refreshLocationName();
			} else if (requestCode == PhotoPicker.SELECT_PICTURE_REQUEST_CODE) {
				shareImagePaths.add(PhotoPicker.getInstance().getPhotoPath(this, data));
				refreshShareImagePreviewContainer();
			} else if (requestCode == PhotoPicker.TAKE_PICTURE_REQUEST_CODE) {
				shareImagePaths.add(PhotoPicker.getInstance().getTmpDataPath(this));
				refreshShareImagePreviewContainer();
			} else if (requestCode == VideoPicker.SELECT_VIDEO_REQUEST_CODE) {
				shareVideoPath = VideoPicker.getInstance().getVideoPath(this, data);
				refreshShareVideoPreviewContainer();
			} else if (requestCode == VideoPicker.TAKE_VIDEO_REQUEST_CODE) {
				shareVideoPath = VideoPicker.getInstance().getTmpDataPath(this);
				refreshShareVideoPreviewContainer();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_share, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_share_send:
				share();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	public void onBackPressed() {
		// Leaves at once only if nothing would be lost: an empty message and no attachment of the
		// current share type. For example, a photo share with one image asks for confirmation
		// first.
		if (message_edt.getText().toString().equals("")
				&& (!shareType.equals(SHARE_TYPE_PHOTO) || shareImagePaths.size() <= 0)
				&& (!shareType.equals(SHARE_TYPE_VIDEO) || shareVideoPath.equals(""))
				) {
			super.onBackPressed();
		} else {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			// Confirming finishes the screen and drops the draft; the negative button only closes
			// the dialog.
			ab.setMessage("ยกเลิกการแชร์ ?");
			ab.setPositiveButton(getString(R.string.fm_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}

			});
			ab.setNegativeButton(getString(R.string.fm_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ab.create().show();
		}
	}
}
