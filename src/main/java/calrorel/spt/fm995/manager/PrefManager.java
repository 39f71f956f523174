/*
 * Reads and writes app state in the default SharedPreferences for the given Context. That state
 * covers the login and terms-accepted flags, the mobile number, the user JSON, the screen width,
 * the profile picture path and a profile-update flag. It also holds four saved-location slots,
 * whose keys are the base key with the slot number appended. Every write goes through commit(),
 * which writes synchronously before returning. The keys are package-visible, and RequestLISManager
 * reads PREF_USER_KEY directly rather than calling getUser.
 */
package calrorel.spt.fm995.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fm995.g95route.R;

import java.util.ArrayList;

import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefManager {
    /**
     * These strings are the names values are stored under on the device. Changing any spelling,
     * such as "locaion", makes values already saved under the old name unreadable.
     */
    static String PREF_ISLOGIN_KEY = "isLogin";
    static String PREF_IS_ACCEPT_TERM_OF_SERVICE = "isAccectTermOfService";
    static String PREF_MOBILE_NUMBER = "mobilenumber";

    static String LOCATION_NAME_KEY = "locaion_name";
    static String LOCATION_LAT_KEY = "locaion_lat";
    static String LOCATION_LNG_KEY = "locaion_lng";
    static String LOCATION_GEOCODER_KEY = "locaion_geocoder";

    static String PREF_SCREEN_WIDTH = "screen_width";

    /**
     * Holds the user as a raw JSON string, written by saveUser and parsed by getUser and by
     * RequestLISManager.requestLIS.
     */
    static String PREF_USER_KEY = "user";

    static String PREF_PROFILE_PIC_KEY = "profilepic";

    static String PREF_IS_PROFILE_UPDATE = "isProfileUpdate";

    static SharedPreferences getPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isLogin(Context context) {
        return PrefManager.getPreference(context).getBoolean(PREF_ISLOGIN_KEY, false);
    }

    public static void setIsLogin(Context context, boolean isLogin) {
        PrefManager.getPreference(context).edit().putBoolean(PREF_ISLOGIN_KEY, isLogin).commit();
    }

    public static boolean isAcceptTermsOfService(Context context) {
        return PrefManager.getPreference(context).getBoolean(PREF_IS_ACCEPT_TERM_OF_SERVICE, false);
    }

    public static void setIsAcceptTermsOfService(Context context, boolean isAcceptTermsOfService) {
        PrefManager.getPreference(context).edit().putBoolean(PREF_IS_ACCEPT_TERM_OF_SERVICE, isAcceptTermsOfService).commit();
    }

    public static String getMobileNumber(Context context) {
        return PrefManager.getPreference(context).getString(PREF_MOBILE_NUMBER, "");
    }

    public static void setMobileNumber(Context context, String mobilenumber) {
        PrefManager.getPreference(context).edit().putString(PREF_MOBILE_NUMBER, mobilenumber).commit();
    }

    /**
     * The slot key is the base key plus the position, so position 2 reads "locaion_name2",
     * "locaion_lat2" and so on. An unsaved slot comes back with the default location name from
     * resources, coordinates 0,0 and an empty geocoder.
     */
    public static LocationImpl getSavedLocation(Context context, int position) {
        SharedPreferences pref = PrefManager.getPreference(context);

        LocationImpl location = new LocationImpl();
        location.setLocationName(pref.getString(LOCATION_NAME_KEY + position, context.getString(R.string.fm_profile_default_location_name)));
        location.setLatitude(pref.getFloat(LOCATION_LAT_KEY + position, 0.0f));
        location.setLongitude(pref.getFloat(LOCATION_LNG_KEY + position, 0.0f));
        location.setGeocoder(pref.getString(LOCATION_GEOCODER_KEY + position, ""));

        return location;
    }

    public static ArrayList<LocationImpl> getSavedLocationList(Context context) {
        ArrayList<LocationImpl> locations = new ArrayList<LocationImpl>();
        // Reads slots 1 to 4, so the list always has exactly four entries, with unsaved slots
        // holding the defaults.
        for(int i = 1; i <= 4; i++) {
            LocationImpl location = PrefManager.getSavedLocation(context, i);
            locations.add(location);
        }
        return locations;
    }

    public static void saveLocation(Context context, LocationImpl location, int position) {
        SharedPreferences pref = PrefManager.getPreference(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putString(LOCATION_NAME_KEY + position, location.getLocationName());
        // Coordinates are narrowed to float for storage, so values read back have only float
        // precision.
        edt.putFloat(LOCATION_LAT_KEY + position, (float) location.getLatitude());
        edt.putFloat(LOCATION_LNG_KEY + position, (float)location.getLongitude());
        edt.putString(LOCATION_GEOCODER_KEY + position, location.getGeocoder());
        edt.commit();
    }

    public static void clearSavedLocation(Context context) {
        for(int index = 1; index <= 4; index++) {
            deleteSavedLocation(context, index);
        }
    }

    /**
     * Writes the same defaults that getSavedLocation falls back to rather than removing the keys,
     * so a deleted slot reads back exactly like one that was never saved.
     */
    public static void deleteSavedLocation(Context context, int position) {
        SharedPreferences pref = PrefManager.getPreference(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putString(LOCATION_NAME_KEY + position, context.getString(R.string.fm_profile_default_location_name));
        edt.putFloat(LOCATION_LAT_KEY + position, 0.0f);
        edt.putFloat(LOCATION_LNG_KEY + position, 0.0f);
        edt.putString(LOCATION_GEOCODER_KEY + position, "");
        edt.commit();
    }

    /**
     * Returns null when no user string is stored or when the stored string is not valid JSON. In
     * the second case the JSONException is only printed.
     */
    public static User getUser(Context context) {
        User user = null;
        String userString = PrefManager.getPreference(context).getString(PREF_USER_KEY, "");
        if (!userString.equals("")) {
            try {
                user = new User((new JSONObject(userString)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    /**
     * The string is stored unchecked, so invalid JSON shows up only later, when getUser returns
     * null.
     */
    public static void saveUser(Context context, String userString) {
        PrefManager.getPreference(context).edit().putString(PREF_USER_KEY, userString).commit();
    }

    public static int getScreenWidth(Context context) {
        // Returns 0 when no width has been saved.
        return PrefManager.getPreference(context).getInt(PREF_SCREEN_WIDTH, 0);
    }

    public static void setScreenWidth(Context context, int screenWidth) {
        PrefManager.getPreference(context).edit().putInt(PREF_SCREEN_WIDTH, screenWidth).commit();
    }

    public static void setProfilePicPath(Context context, String profilePicPath) {
        PrefManager.getPreference(context).edit().putString(PREF_PROFILE_PIC_KEY, profilePicPath).commit();
    }

    public static String getProfilePicPath(Context context) {
        return PrefManager.getPreference(context).getString(PREF_PROFILE_PIC_KEY, "");
    }

    public static boolean isProfileUpdate(Context context) {
        return PrefManager.getPreference(context).getBoolean(PREF_IS_PROFILE_UPDATE, false);
    }

    public static void setIsProfileUpdate(Context context, boolean isUpdate) {
        PrefManager.getPreference(context).edit().putBoolean(PREF_IS_PROFILE_UPDATE, isUpdate).commit();
    }
}
