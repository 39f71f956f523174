/*
 * Registers a new account: it checks the seven form fields on the device and, if they pass, sends
 * a RegisterForm through the "apiClient" service on a background task. A local check that fails
 * stores its message in error_message, and register() shows that message as a toast. The server's
 * reply is shown in a dialog. Only when the reply is OK does that dialog's button save the
 * returned user string under "user" in the default shared preferences and finish with RESULT_OK.
 * Back and the home button finish with RESULT_CANCELED.
 */
package calrorel.spt.fm995.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fm995.g95route.R;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.form.RegisterForm;
import calrorel.spt.fm995.response.RegisterResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.ActionBarUtils;

public class RegisterController extends Activity {

	String TAG = "RegisterController";
	/**
	 * Holds the reason for the last failed local check; verifyInformation sets it on each null
	 * return and register() reads it right after.
	 */
	String error_message = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.view_controller_register);
		((Button) findViewById(R.id.ok_btn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						register();
					}
				});
		// The back affordance this enables is routed through onOptionsItemSelected to
		// onBackPressed.
		ActionBarUtils.setupActionBarCanBack(TAG, getActionBar());
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns a form only when all seven fields are non-empty, both password fields have at least
	 * 6 characters and the two match; otherwise returns null with error_message set. The checks
	 * run in that order, so for password "abc12" and confirm "xyz" the length message wins over
	 * the mismatch message.
	 */
	private RegisterForm verifyInformation() {
		RegisterForm form = null;
		EditText usernameEditText = ((EditText) findViewById(R.id.username_edt));
		EditText passwordEditText = ((EditText) findViewById(R.id.password_edt));
		EditText confirmPasswordEditText = ((EditText) findViewById(R.id.confirm_password_edt));
		EditText firstnameEditText = ((EditText) findViewById(R.id.firstname_edt));
		EditText lastnameEditText = ((EditText) findViewById(R.id.lastname_edt));
		EditText emailEditText = ((EditText) findViewById(R.id.email_edt));
		EditText telEditText = ((EditText) findViewById(R.id.tel_edt));

		if (!isEmpty(usernameEditText) && !isEmpty(passwordEditText)
				&& !isEmpty(confirmPasswordEditText)
				&& !isEmpty(firstnameEditText) && !isEmpty(lastnameEditText)
				&& !isEmpty(emailEditText) && !isEmpty(telEditText)) {

			if (passwordEditText.getText().length() >= 6
					&& confirmPasswordEditText.getText().length() >= 6) {
				if (!passwordEditText
						.getText()
						.toString()
						.equals(confirmPasswordEditText.getText().toString())) {
					Log.d(TAG, "password mismatch");
					error_message = getString(R.string.fm_register_password_mismatch);
					return form;
				}

			} else {
				error_message = getString(R.string.fm_register_password_less_than_six);
				return form;
			}

		} else {
			Log.d(TAG, "some edt null");
			error_message = getString(R.string.fm_register_blank);
			return form;
		}
		// The confirm field is used only for the comparison above and is not copied into the form.
		form = new RegisterForm();
		form.setUsername(usernameEditText.getText().toString());
		form.setPassword(passwordEditText.getText().toString());
		form.setFirstname(firstnameEditText.getText().toString());
		form.setLastname(lastnameEditText.getText().toString());
		form.setEmail(emailEditText.getText().toString());
		form.setMobile(telEditText.getText().toString());
		return form;
	}

	/**
	 * Bad local input stops here with a toast and sends no request.
	 */
	void register() {
		final RegisterForm registerForm = verifyInformation();

		if (registerForm == null) {
			Log.d(TAG, "registerForm = null");
			Toast.makeText(this, error_message, Toast.LENGTH_LONG).show();
		} else {
			new AsyncTaskImpl<Void, Void, RegisterResponse>(this) {

				@Override
				public RegisterResponse doInBackgroundImpl(Void... params) {
					RegisterResponse response;
					try {
						response = ServiceLocator
								.getInstance()
								.getService("apiClient", ApiClient.class)
								.register(registerForm);
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure from the API client becomes a null result, and the dialog
						// then shows the generic error.
						response = null;
					}
					return response;
				}

				@Override
				public void onReceivedResult(final RegisterResponse result) {
					AlertDialog.Builder ab = new AlertDialog.Builder(RegisterController.this);
					ab.setPositiveButton(getString(R.string.fm_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saving and finishing happen only when the button is tapped after a
							// successful reply; on failure the dialog just closes and the filled
							// form stays for a retry.
							if (result != null && result.isOK()) {
								SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RegisterController.this);
								SharedPreferences.Editor edt = pref.edit();
								edt.putString("user", result.getUserString());
								edt.commit();
								Intent returnIntent = new Intent();
								setResult(Activity.RESULT_OK, returnIntent);
								finish();
							}
							dialog.dismiss();
						}
					});
					if (result != null) {
						if (result.isOK()) {
							// A successful reply that carries a TRS number gets an extra line with
							// that number appended to the server message.
							if (result.getUser().getUserTRSNumber() != null){
								ab.setMessage(result.getMessage() + "\nรหัสสมาชิก "+ result.getUser().getUserTRSNumber());
							} else {
								ab.setMessage(result.getMessage());
							}
						} else {
							ab.setMessage(result.getMessage());
							Log.d(TAG, "result message " + result.getMessage());
						}
					} else {
						// A null result means the request threw, so a generic error text replaces
						// the server message.
						ab.setMessage(getString(R.string.fm_error));
					}
					ab.create().show();
				}
			}.execute();
		}
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// RESULT_CANCELED lets the caller tell a backed-out screen apart from a finished
		// registration.
		setResult(Activity.RESULT_CANCELED, returnIntent);
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		// The up arrow takes the same cancel path as the back key.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Both tests are true only for zero-length text, so a field holding only spaces counts as
	 * filled.
	 */
	private boolean isEmpty(EditText edt){
		return edt.getText().toString().equalsIgnoreCase("") || edt.getText().length() <= 0;
	}
}
