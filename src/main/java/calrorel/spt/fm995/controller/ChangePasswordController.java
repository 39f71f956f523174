/*
 * Fragment that takes the current, new and confirmed password, checks them locally and sends a
 * change request through the "apiClient" service in a background task. It then shows the server's
 * message in a dialog. EditProfileController calls changePassword through the static instance when
 * its OK item is pressed while this fragment is on top. On success the dialog button resets the
 * host's mode to 0 and pops this fragment off the back stack.
 */
package calrorel.spt.fm995.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import fm995.g95route.R;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.form.ChangePasswordForm;
import calrorel.spt.fm995.model.User;
import calrorel.spt.fm995.response.StatusResponse;
import calrorel.spt.fm995.service.ServiceLocator;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordController extends BaseController {
	/**
	 * Set to the most recently created view of this fragment so the host activity can reach it.
	 */
	public static ChangePasswordController instance;
	AsyncTaskImpl<Void, Void, StatusResponse> changePasswordTask;
	EditText current_edt;
	EditText new_edt;
	EditText confirm_edt;
	/**
	 * Screen name sent to analytics when the view is created.
	 */
	String TAG = "Change-password-screen";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.view_controller_change_password, container, false);
		instance = this;
		current_edt = (EditText) rootView.findViewById(R.id.current_edt);
		new_edt = (EditText) rootView.findViewById(R.id.new_edt);
		confirm_edt = (EditText) rootView.findViewById(R.id.confirm_edt);

		sendDatatoAnalytic(TAG);

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Only an unfinished request is cancelled, so no result callback runs after the fragment
		// is gone.
		if (changePasswordTask != null && !changePasswordTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			changePasswordTask.cancel(true);
			changePasswordTask = null;
		}
		super.onDestroy();
	}

	public void changePassword() throws JSONException {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The user id comes from the JSON stored under "user"; a parse failure throws
		// JSONException to the caller before anything is sent.
		User user = new User(new JSONObject(pref.getString("user", "")));

		final ChangePasswordForm form = new ChangePasswordForm();
		form.setLoginNewPassword(new_edt.getText().toString());
		form.setLoginUsername(user.getUserId());
		form.setCurrentPassword(current_edt.getText().toString());

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Keyboard hidden first so it does not cover the result or validation dialog.
		imm.hideSoftInputFromWindow(new_edt.getWindowToken(), 0);


		// Only input that passes verify is sent; the confirm field itself is not in the form,
		// since verify has already checked that it matches.
		if (verify()) {
			changePasswordTask = new AsyncTaskImpl<Void, Void, StatusResponse>(getActivity()) {
				@Override
				public StatusResponse doInBackgroundImpl(Void... params) {

					StatusResponse response = null;
					try {
						// Any exception from the service lookup or the call leaves the result
						// null, which leads to the generic error dialog.
						response = ServiceLocator.getInstance()
								.getService("apiClient", ApiClient.class)
								.changePassword(form);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return response;
				}

				@Override
				public void onReceivedResult(final StatusResponse result) {

					AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

					if (result != null) {
						ab.setNeutralButton(getResources().getString(R.string.fm_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// On success the host's mode goes back to 0, so its OK item saves
								// the profile again, and this fragment is popped. On failure only
								// the dialog closes and the fields keep their text.
								if (result.isOK()) {
									EditProfileController.instance.currentfragment = 0;
									getActivity().getSupportFragmentManager().popBackStack();
								} else {
									dialog.dismiss();
								}

							}
						});
						ab.setMessage(result.getMessage());
					} else {
						ab.setMessage(getString(R.string.fm_error));
						ab.setNeutralButton(getResources().getString(R.string.fm_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}

					ab.create().show();
				}
			};
			changePasswordTask.execute();
		} else {
			// Shown when local validation fails; the empty listener still lets the button close
			// the dialog.
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setMessage(getString(R.string.fm_change_password_verify_not_pass));
			ab.setNeutralButton(getString(R.string.fm_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			ab.create().show();
		}

	}

	/**
	 * All three fields must be non-empty, the new password at least 6 characters, and new and
	 * confirm exactly equal, case included. For example "abc12" fails on length, and "abc123" with
	 * "ABC123" fails on the match.
	 */
	boolean verify() {
		return (!isEmpty(current_edt) &&
				!isEmpty(new_edt) &&
				!isEmpty(confirm_edt) &&
				(new_edt.getText().length() >= 6) &&
				new_edt.getText().toString().equals(confirm_edt.getText().toString()));
	}

	/**
	 * True only for zero-length text, so a field of spaces counts as filled.
	 */
	private boolean isEmpty(EditText edt) {
		return edt.getText().toString().equalsIgnoreCase("") || edt.getText().length() <= 0;
	}
}
