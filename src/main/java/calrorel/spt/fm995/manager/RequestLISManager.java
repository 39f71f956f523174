/*
 * Reports the caller's location to the server and then places a phone call. requestLIS fills a
 * RequestLISForm from the stored user's mobile number (or the saved mobile number), the GSM cell
 * id, an index into a fixed MNC table and the given location. It posts that form through the
 * ApiClient from ServiceLocator on an AsyncTaskImpl. When the result arrives it calls the given
 * number, unless this is an emergency request that failed. In that case it first sends the
 * coordinates by SMS and then calls Config.CallCenter(). A single lazily created instance, which
 * has no fields of its own, serves all calls.
 */
package calrorel.spt.fm995.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.Locale;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.form.RequestLISForm;
import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.User;
import calrorel.spt.fm995.response.RequestLISResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLISManager {

    static String TAG = "RequestLISManager";
    private static RequestLISManager instance = null;

    private static RequestLISManager getInstance() {
        if (instance == null) {
            instance = new RequestLISManager();
        }
        return instance;
    }

    /**
     * The client is looked up by the name "apiClient" on every call, not cached.
     */
    private ApiClient getLISService() {
        return ServiceLocator.getInstance().getService("apiClient", ApiClient.class);
    }

    public static void requestLIS(final Context context, final RequestLISType type) {
        // Uses the last known location from UserLocation and Config.CallCenter() ("tel:1255") as
        // the number to dial.
        requestLIS(context, type, UserLocation.getInstance(context).getLastKnownLocation(), Config.CallCenter());
    }

    public static void requestLIS(final Context context, final RequestLISType type, final LocationImpl location, final String phoneNumber) {

        // Reads the same key as PrefManager.getUser. If parsing fails, user stays null and
        // the stored mobile number is used as the id instead.
        String userJson = PreferenceManager.getDefaultSharedPreferences(context).getString(PrefManager.PREF_USER_KEY, "");
        User user = null;
        if (!userJson.equals("")) {
            try {
                user = new User((new JSONObject(userJson)));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        final RequestLISManager manager = RequestLISManager.getInstance();
        RequestLISForm form = new RequestLISForm();
        if (user != null) {
            // The id is the user's mobile number. Without a parsed user it falls back to
            // PrefManager's stored number, which is "" if none was ever saved.
            form.setLisUserId(user.getUserMobile());
        } else {
            form.setLisUserId(PrefManager.getMobileNumber(context));
        }


        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cell = telephonyManager.getCellLocation();
        // A null result or a non-GSM location both leave cellLocation null.
        GsmCellLocation cellLocation = cell instanceof GsmCellLocation ? (GsmCellLocation) cell : null;
        // The line number is read only so it can be logged.
        String myPhoneNumber = telephonyManager.getLine1Number();
        LogUtils.d(TAG, myPhoneNumber);

        // Cell id 1 is sent when no GSM cell location is available (none, or a CDMA network).
        if (cellLocation != null) {
            form.setLisCellId(cellLocation.getCid());
        } else {
            form.setLisCellId(1);
        }

        // Sends the table index from getNetworkCodeIndex, not the raw MNC.
        form.setLisNetworkCodeIndex(manager.getNetworkCodeIndex(context));
        form.setLisLatitude(location.getLatitude());
        form.setLisLongitude(location.getLongitude());

        new AsyncTaskImpl<Void, Void, RequestLISResponse>() {
            @Override
            public RequestLISResponse doInBackgroundImpl(Void... params) {
                try {
                    // Any exception becomes a null result, which the callback treats as a failed
                    // request.
                    return manager.getLISService().requestLISSession(form);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onReceivedResult(RequestLISResponse result) {

                // The call goes out when the request succeeded or when the type is not emergency.
                // So an operator request whose result is null still dials phoneNumber, and only a
                // failed emergency request takes the SMS branch.
                if ((result!= null && result.isOK()) || (type != RequestLISType.kRequestLISTypeEmergency)) {
                    Log.i("_debug", "call out");
                    manager.callout(context, phoneNumber);
                }
                else {
                    // Emergency request failed: send the location by SMS, then call
                    Log.i("_debug", "Force sending via sms");
                    // This branch dials Config.CallCenter(), not the phoneNumber passed to
                    // requestLIS.
                    manager.requestPushSMSController(context, Config.CallCenter(), location);
                }

            }
        }.execute();
    }

    private void callout(final Context context, final String phone) {
        // ACTION_CALL dials at once and needs the CALL_PHONE permission. The string must carry a
        // scheme such as "tel:", which CallCenter() includes.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
        context.startActivity(callIntent);
    }

    /**
     * Searches the table from the front and returns the first match. For example, an MNC of 18 is
     * found at index 3, while a code that is not in the table gives index 0.
     */
    public int getNetworkCodeIndex(Context context) {
        int mnc = getMobileNetworkCode(context);
        int[] mncArray = getMNCArray();
        int position = -1;
        for (int i = 0; i < mncArray.length; i++) {
            if (mncArray[i] == mnc) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            position = 0;
        }
        return position;
    }
    private int[] getMNCArray() {
        return new int[]{-1, 1, 0, 18, 15, 99, 88, -1, -1, -1, -1};
    }

    private int getMobileNetworkCode(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();

        int mcc = 0;
        int mnc = 0;

        // network operator is MCC (3 digits) followed by MNC
        if (networkOperator != null && networkOperator.length() > 3) {
            mcc = Integer.parseInt(networkOperator.substring(0, 3));
            // Takes every digit after the MCC, so both two- and three-digit MNCs parse, and "018"
            // becomes 18.
            mnc = Integer.parseInt(networkOperator.substring(3));
            Log.i(RequestLISManager.class.getName(), "[RequestLISManager] mcc/mnc: " + mcc + "/" + mnc);
        }
        return mnc;
    }

    private void requestPushSMSController(final Context context, final String phoneNumber, final LocationImpl location) {
        try {
            // Formats with the default locale, so some locales write a comma as the decimal
            // separator. The Config default location gives "LIS 13.763924 100.539710".
            String smsBody = String.format(Locale.getDefault(), "LIS %.6f %.6f", location.getLatitude(), location.getLongitude());
            SmsManager smsManager = SmsManager.getDefault();
            // No sent or delivery intents are passed, so the outcome of the SMS is never reported
            // back.
            smsManager.sendTextMessage("0890000000", null, smsBody, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The call is placed even when building or sending the SMS threw.
        callout(context, phoneNumber);
    }

    /**
     * Only kRequestLISTypeEmergency changes what requestLIS does. The other two types always end
     * in a call to the given number.
     */
    public static enum RequestLISType {
        kRequestLISTypeEmergency,
        kRequestLISTypeOperator,
        kRequestLISTypeVoicemail

    }

}
