/*
 * Keeps one shared location helper that caches the device position in default shared preferences
 * and fetches fresh fixes from the fused location API. getInstance builds the client and starts
 * connecting. onConnected then requests high-accuracy updates, and the first onLocationChanged
 * saves the fix, removes the updates, disconnects and notifies the listener registered with
 * setLocationListener. updateLocation reconnects or re-requests when a GPS or network provider is
 * enabled. Otherwise it prompts the user and hands the stored position to the listener passed in.
 * setLocation and getLastKnownLocation share the three preference keys, so each saved fix becomes
 * the fallback for later reads.
 */
package calrorel.spt.fm995.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.utils.BHAlert;
import calrorel.spt.fm995.utils.LogUtils;

// Singleton that obtains the user's location through the fused location API
// and persists the last known position in the default shared preferences.
public class UserLocation implements LocationListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Preference keys shared by setLocation (writes) and getLastKnownLocation (reads); renaming
	 * one orphans previously saved values.
	 */
	private static String pref_locationname = "pref_locationname";
	private static String pref_latitude = "pref_latitude";
	private static String pref_longitude = "pref_longitude";

	private static UserLocation instance = null;
	/**
	 * Created once in getInstance and reused for every write in setLocation.
	 */
	private SharedPreferences.Editor editor;
	private Context context;
	private LocationManagerListener locationListener;

	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	
	String TAG = "LocationManager";

	/**
	 * Only the context from the first call is kept; contexts passed later are ignored because the
	 * instance already exists.
	 */
	public static UserLocation getInstance(Context context) {
		if (instance == null) {
			instance = new UserLocation();
			instance.editor = PreferenceManager.getDefaultSharedPreferences(
					context).edit();
			instance.context = context;
			instance.mGoogleApiClient = new GoogleApiClient.Builder(context)
					.addConnectionCallbacks(instance)
					.addOnConnectionFailedListener(instance)
					.addApi(LocationServices.API).build();
			// Connecting is asynchronous; when it succeeds onConnected starts location updates, so
			// merely obtaining the instance begins a location request.
			instance.mGoogleApiClient.connect();
		}
		return instance;
	}

	public void setLocation(LocationImpl location) {
		editor.putString(pref_locationname, location.getLocationName());
		// Stored as floats, so coordinates lose precision beyond float range, and
		// getLastKnownLocation reads them back with getFloat.
		editor.putFloat(pref_latitude, (float) location.getLatitude());
		editor.putFloat(pref_longitude, (float) location.getLongitude());
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Prefers the fused provider's last fix and saves it. Without one, or while the client is not
	 * connected, it returns the stored coordinates, or the Config defaults if none were ever
	 * stored. The name always comes from preferences and is empty if never set.
	 */
	public LocationImpl getLastKnownLocation() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		LocationImpl location = new LocationImpl();

		// getLastLocation needs a connected client, so a disconnected client goes straight to the
		// stored values.
		Location mLastLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient) : null;

		if (mLastLocation != null) {
			LogUtils.e(TAG, "getLastKnownLocation mLastLocation != null");
			location.setLocationName(pref.getString(pref_locationname, ""));
			location.setLatitude(mLastLocation.getLatitude());
			location.setLongitude(mLastLocation.getLongitude());
			// Writing the fresh fix back means the next call without a fix returns these
			// coordinates instead of the Config defaults.
			setLocation(location);

		} else {
			LogUtils.e(TAG, "getLastKnownLocation mLastLocation = null");

			location.setLocationName(pref.getString(pref_locationname, ""));
			location.setLatitude(pref.getFloat(pref_latitude,
					Config.DefaultLatitude()));
			location.setLongitude(pref.getFloat(pref_longitude,
					Config.DefaultLongitude()));
		}

		return location;
	}

	public void updateLocation() {
		this.updateLocation(null);
	}
	
	public void setLocationListener(LocationManagerListener locationListener) {
		Log.d(TAG, "setLocationListener " + locationListener.getClass().getSimpleName());
		this.locationListener = locationListener;
	}

	/**
	 * The argument is only used when no provider is enabled; with providers enabled the result
	 * arrives later through the field set by setLocationListener, not this parameter.
	 */
	public void updateLocation(LocationManagerListener locationListener) {
		if (this.isEnableLocation()) {
			if(mGoogleApiClient.isConnected()){
				Log.i(this.getClass().toString(),
						"[LocationManager] requestUpdateLocation()");
				this.requestLocationUpdates();
			} else {
				Log.i(this.getClass().toString(),
						"[LocationManager] mGoogleApiClient.connect()");
				// onLocationChanged disconnects after each fix, so later calls usually land here;
				// onConnected then issues the request.
				mGoogleApiClient.connect();
			}
		} else {

			BHAlert.requestLocationEnable(context);

			if (locationListener != null) {
				locationListener.onLocationChanged(this.getLastKnownLocation());
			}

		}
	}

	/**
	 * Returns true if either the GPS or the network provider is enabled; a provider whose check
	 * throws counts as disabled.
	 */
	private boolean isEnableLocation() {
		LocationManager lm = null;
		boolean gps_enabled = false, network_enabled = false;
		if (lm == null)
			lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

		// exceptions will be thrown if provider is not permitted.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		return (gps_enabled || network_enabled);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	   	LogUtils.e(this.getClass().toString(),"[LocationManager] Can't connect location client.");
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		LogUtils.e(TAG,"onConnected");
		requestLocationUpdates();
	}


	/**
	 * Built lazily once and reused: updates every 10 s, no faster than every 5 s, at high
	 * accuracy.
	 */
	private LocationRequest createLocationRequest() {
		if (mLocationRequest == null) {
			mLocationRequest = new LocationRequest();
			mLocationRequest.setInterval(10000); //10 sec
			mLocationRequest.setFastestInterval(5000); //5 sec
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}

		return mLocationRequest;
	}
	
	private void requestLocationUpdates() {
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
	              createLocationRequest(), this);
	}

	private void stopLocationUpdates() {
		if(mGoogleApiClient.isConnected()){
			Log.d(TAG,"stopLocationUpdates mGoogleApiClient Connected");
			LocationServices.FusedLocationApi.
					removeLocationUpdates(mGoogleApiClient, this);
		} else {
			Log.d(TAG,"stopLocationUpdates mGoogleApiClient not Connected");
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		LocationImpl saveLocation = new LocationImpl();
		saveLocation.setLocationName("My Location");
		saveLocation.setLatitude(location.getLatitude());
		saveLocation.setLongitude(location.getLongitude());
		this.setLocation(saveLocation);
		
		this.stopLocationUpdates();
		
		if(mGoogleApiClient.isConnected()){
			mGoogleApiClient.disconnect();
		}

		if (locationListener != null) {
			locationListener.onLocationChanged(saveLocation);
		}
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LogUtils.e(TAG,"onConnectionSuspended");
	}

	public interface LocationManagerListener {
		public void onLocationChanged(LocationImpl location);

		public void onLocatoinNameUpdated(String locationname);
	}


}
