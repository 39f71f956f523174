/*
 * Runs a login screen that collects a username and password, sends them to ApiClient on a
 * background task, and reports the outcome to the calling activity as an activity result. A submit
 * tap flows through verifyInformation, which builds a LoginForm or returns null, then login, which
 * starts a LoginTask whose response opens a dialog. On success, tapping OK stores the user, login
 * flag, mobile number and locations in PrefManager, sets RESULT_OK, opens MobileNumberController
 * and finishes. A successful registration started from here also finishes with RESULT_OK, and
 * skipping finishes with RESULT_CANCELED.
 */
package calrorel.spt.fm995.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fm995.g95route.R;

import java.util.ArrayList;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.form.LoginForm;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.response.LoginResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.LogUtils;
import calrorel.spt.fm995.utils.ToastHelper;

public class LoginController extends FragmentActivity {

    /**
     * Holds the most recent task so onDestroy can cancel it; each submit replaces it, so earlier
     * tasks are no longer tracked.
     */
    LoginTask loginTask;
    String TAG = "LoginController";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_controller_login);
        ((Button) findViewById(R.id.submitButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // verifyInformation yields null when either field is blank, and login turns that
                // into a toast instead of a request.
                login(verifyInformation());
            }
        });

        ((TextView)findViewById(R.id.skipLogin)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                // RESULT_CANCELED with an empty intent tells the caller the user chose to continue
                // without logging in.
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        });


        ((Button)findViewById(R.id.registerButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginController.this, RegisterController.class);
                // Request code 1 is the one onActivityResult checks to treat a finished
                // registration as a login.
                startActivityForResult(intent,1);


            }
        });

        ((TextView)findViewById(R.id.forgetPassword)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started without a request code, so this screen stays open and ignores how
                // password recovery ends.
                startActivity(new Intent(LoginController.this,ForgetPasswordController.class));

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only an unfinished task is cancelled; cancel(true) also asks AsyncTask to interrupt the
        // background thread.
        if (loginTask != null && !loginTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            loginTask.cancel(true);
            loginTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other request code or result leaves the screen open; a successful registration sets
        // the login flag here, since no LoginResponse passes through this path.
        if(requestCode==1 && (resultCode == Activity.RESULT_OK)) {
            PrefManager.setIsLogin(this,true);
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Field text is used exactly as typed, without trimming, so a field of spaces counts as
     * filled.
     */
    private LoginForm verifyInformation() {
        LoginForm form;
        EditText usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        if (!isEmpty(usernameEditText) && !isEmpty(passwordEditText)) {
            form = new LoginForm();
            form.setLoginUsername(usernameEditText.getText().toString());
            form.setLoginPassword(passwordEditText.getText().toString());
            form.setLoginTokenId("");
        } else {
            form = null;
        }
        return form;
    }

    private boolean isEmpty(EditText edt) {
        if (edt.getText().toString().equalsIgnoreCase("") || edt.getText().length() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private void login(LoginForm form) {
        // A blank field sends nothing; the user is asked to fill in both.
        if (form == null) {
            ToastHelper.show(this, R.string.fm_register_blank);
            return;
        }
        // A new task is created on every submit because an AsyncTask instance can execute only
        // once.
        loginTask = new LoginTask(form);
        loginTask.execute();
    }

    private class LoginTask extends AsyncTaskImpl<Void, Void, LoginResponse> {
        LoginForm form;

        public LoginTask(LoginForm form) {
            this.form = form;
        }

        @Override
        public LoginResponse doInBackgroundImpl(Void... params) {
            // Any exception from the lookup or the call is printed and turned into a null result.
            try {
                // The client is fetched from ServiceLocator by the name "apiClient" on every run.
                ApiClient apiclient = ServiceLocator.getInstance().getService("apiClient", ApiClient.class);
                return apiclient.login(LoginController.this, form);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onReceivedResult(final LoginResponse result) {
            // Every non-null response shows a dialog with the server message, whether login
            // succeeded or not.
            if (result != null) {
                AlertDialog.Builder ab = new AlertDialog.Builder(LoginController.this);
                ab.setPositiveButton(getString(R.string.fm_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The work waits for the OK tap; on failure the dialog just closes and the
                        // typed fields stay for a retry.
                        if (result.isOK()) {
                            PrefManager.saveUser(LoginController.this, result.getUserString());
                            PrefManager.setIsLogin(LoginController.this,true);
                            // The mobile number is read back from the user string saved just
                            // above, not taken from the response directly.
                            String mobilenumber = PrefManager.getUser(LoginController.this).getUserMobile();
                            PrefManager.setMobileNumber(LoginController.this, mobilenumber);
                              /*
                                Response data from Login service
                                 */
                            ArrayList<LocationImpl> locationList;
                            locationList = result.getLocationList();
                            for (int i = 0; i < locationList.size(); i++) {
                                LocationImpl location = locationList.get(i);
                                // Slots are 1-based, so a list of three locations is saved to
                                // slots 1, 2 and 3.
                                PrefManager.saveLocation(LoginController.this, location, i + 1);
                            }

                            Intent returnIntent = new Intent();
                            // The result is set before finish so the caller receives RESULT_OK
                            // once this screen closes.
                            setResult(Activity.RESULT_OK, returnIntent);

                            Intent mobileNumberIntent = new Intent(LoginController.this, MobileNumberController.class);
                            Bundle b = new Bundle();
                            // isFromLogin true tells MobileNumberController that it was opened
                            // after a login.
                            b.putBoolean("isFromLogin", true);
                            mobileNumberIntent.putExtras(b);
                            startActivity(mobileNumberIntent);

                            finish();
                        }
                        dialog.dismiss();
                    }
                });
                if (result.isOK()) {
                    ab.setMessage(result.getMessage());
                } else {
                    ab.setMessage(result.getMessage());
                }
                AlertDialog ad = ab.create();
                ad.show();

                LogUtils.d(TAG, "result message " + result.getMessage());
            } else {
                // The call threw (network or server error).
                ToastHelper.show(LoginController.this, R.string.fm_error);
            }
        }
    }
}
