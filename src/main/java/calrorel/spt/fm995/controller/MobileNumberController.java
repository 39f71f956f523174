/*
 * Lets the user confirm or edit a mobile number. The field is prefilled from PrefManager and,
 * outside the login flow, replaced by the number the telephony service reports. Confirming from
 * the menu saves the number. Outside the login flow it also sends an emergency-type location
 * request with the last known location before the screen closes.
 */
package calrorel.spt.fm995.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import fm995.g95route.R;

import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.manager.RequestLISManager;
import calrorel.spt.fm995.manager.UserLocation;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.utils.ActionBarUtils;
import calrorel.spt.fm995.utils.LogUtils;

public class MobileNumberController extends Activity {
    EditText mobilenumber_edt;
    String TAG = MobileNumberController.class.getSimpleName();
    /**
     * False when the intent has no extras or lacks the flag.
     */
    boolean isFromLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_controller_mobile_number);
        mobilenumber_edt = (EditText) findViewById(R.id.mobile_number_edt);
        mobilenumber_edt.setText(PrefManager.getMobileNumber(this));
        // Puts the cursor after the prefilled text.
        mobilenumber_edt.setSelection(mobilenumber_edt.getText().length());
        TextView information_tv = (TextView) findViewById(R.id.information_tv);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isFromLogin = bundle.getBoolean("isFromLogin", false);
            // In the login flow the action bar has no back button and the telephony lookup is
            // skipped, so only the stored number is shown.
            if (isFromLogin) {
                ActionBarUtils.setupActionBar(TAG, getActionBar());
                information_tv.setText("หมายเลขโทรศัพท์ของเครื่องนี้");
            } else {
                ActionBarUtils.setupActionBarCanBack(TAG, getActionBar());
                getMobileNumber();
            }
        } else {
            // With no extras the screen behaves as if it were not opened from login.
            ActionBarUtils.setupActionBarCanBack(TAG, getActionBar());
            getMobileNumber();
        }
    }

    void getMobileNumber() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String myPhoneNumber = telephonyManager.getLine1Number();
        LogUtils.d(TAG, myPhoneNumber);
        // getLine1Number returns null or an empty string when no number is available. In that case
        // the stored value stays in the field.
        if (myPhoneNumber != null && !myPhoneNumber.equals("")) {
            mobilenumber_edt.setText(myPhoneNumber);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mobile_number, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_ok:
                // The keyboard is hidden before the screen finishes. The text is saved as typed,
                // even when empty, before any request is sent.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mobilenumber_edt.getWindowToken(), 0);
                PrefManager.setMobileNumber(this, mobilenumber_edt.getText().toString());
                if (!isFromLogin) {
                    // The location is updated first so the request carries the freshest last known
                    // location. The number sent is the fm_tel_number string with "81" appended.
                    UserLocation.getInstance(this).updateLocation();
                    LocationImpl location = UserLocation.getInstance(this).getLastKnownLocation();
                    RequestLISManager.requestLIS(this, RequestLISManager.RequestLISType.kRequestLISTypeEmergency, location,
                            getString(R.string.fm_tel_number) + "81");
                }
                finish();
                result = true;
                break;
            default:
                // Other items, such as the action bar back button, go to the superclass.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
