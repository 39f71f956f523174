/*
 * Lets the user request a password reset by email. The action bar's OK item calls getPassword,
 * which checks the typed address against Android's email pattern and, if it passes, calls the API
 * client's forgetPassword on a background task. The returned StatusResponse message is shown in a
 * dialog whose OK button closes the screen only when the status is OK. A null response, which any
 * exception produces, shows a generic error instead.
 */
package calrorel.spt.fm995.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import fm995.g95route.R;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.response.StatusResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.ActionBarUtils;

public class ForgetPasswordController extends Activity {

	String TAG = "ForgetPasswordController";
	EditText email_edt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_controller_forget_password);
		email_edt = (EditText) findViewById(R.id.email_edt);
		ActionBarUtils.setupActionBarCanBack(TAG, getActionBar());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_forget_password, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// selected starts true so home and OK report the event as handled; any other item is left
		// to the superclass.
		boolean selected = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_ok:
			getPassword();
			break;
		default:
			selected = super.onOptionsItemSelected(item);
		}
		return selected;
	}

	void getPassword() {
		// getEmail returns "" for an empty field, so the first test catches that case; the pattern
		// test then rejects text such as "abc" that has no "@".
		if (getEmail().equals("") || !Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches()) {
			Toast.makeText(this, getString(R.string.fm_email_pattern_mismatch), Toast.LENGTH_LONG).show();
		} else {
			new AsyncTaskImpl<Void, Void, StatusResponse>(this) {

				@Override
				public StatusResponse doInBackgroundImpl(Void... params) {
					StatusResponse response = null;
					try {
						// The field is read again here, inside the background step, so the address
						// sent is what the field holds when the task runs rather than a copy
						// captured before execute.
						response = ServiceLocator.getInstance().getService("apiClient", ApiClient.class)
								.forgetPassword(getEmail());
					} catch (Exception e) {
						// Any failure leaves response null, which onReceivedResult treats as the
						// generic error case.
						e.printStackTrace();
					}
					return response;
				}

				@Override
				public void onReceivedResult(final StatusResponse result) {
					AlertDialog.Builder ab = new AlertDialog.Builder(ForgetPasswordController.this);
					if (result != null) {
						ab.setMessage(result.getMessage());
						ab.setNeutralButton(getResources().getString(R.string.fm_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only a successful status finishes the activity; on failure the
								// dialog just closes so the user can correct the address.
								if (result.isOK()) {
									dialog.dismiss();
									finish();
								} else {
									dialog.dismiss();
								}
							}
						});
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

			}.execute();
		}
	}

	public String getEmail() {
		String email = "";
		if (verify()) {
			email = email_edt.getText().toString();
		}
		return email;
	}

	boolean verify() {
		// Any non-empty text passes, even spaces only; the email pattern in getPassword is what
		// rejects such input.
		if (email_edt.getText().length() > 0) {
			return true;
		}
		return false;
	}
}
