/*
 * Lets the user pick a place on a Google map and store it in one of the numbered location slots.
 * onCreate reads the slot's location and number from the intent extras; when the name equals the
 * default placeholder string it starts from the device's last known location instead. myLocation
 * is the shared state: map taps, marker drags, the my-location button and a search result all
 * overwrite it and redraw the single draggable marker. Saving copies it with the typed name into
 * preferences. A background task then adds a looked-up place name, sends the whole saved list to
 * the server, and finishes the screen.
 */
package calrorel.spt.fm995.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fm995.g95route.R;

import java.util.ArrayList;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.manager.MarkerOptionsFactory;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.manager.UserLocation;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.User;
import calrorel.spt.fm995.response.StatusResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.ActionBarUtils;
import calrorel.spt.fm995.utils.LogUtils;

import org.json.JSONException;

public class PersonalizeController extends BaseActivityController implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener{
	String TAG = "Personalize-screen";
	GoogleMap maps;
	MapView mapView;
	ProgressBar loading_pgb;	
	User user;
	EditText location_name_edt;
	LinearLayout location_name_ll;
	LocationImpl myLocation;
    /** Draggable marker of the chosen location. */
    private Marker myMarker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_controller_mapinfo);
		initMap(savedInstanceState);
		loading_pgb = (ProgressBar) findViewById(R.id.loading_pgb);
		location_name_ll = (LinearLayout)findViewById(R.id.location_name_ll);
		location_name_edt = (EditText)findViewById(R.id.location_name_edt);
		((ImageView)findViewById(R.id.refresh)).setVisibility(View.GONE);
		location_name_ll.setVisibility(View.VISIBLE);
		Bundle bundle = this.getIntent().getExtras();
		// Both extras must be present, as ProfileController.goToMap supplies them; the position is
		// the 1-based slot number later passed to PrefManager.saveLocation.
		final LocationImpl location = (LocationImpl) bundle.getSerializable(ProfileController.EXTRA_LOCATION_TAG);
		final int position = bundle.getInt(ProfileController.EXTRA_LOCATION_POSITION);
		
		/* Show my marker OR saved location.*/
		if (location.getLocationName().equals(getString(R.string.fm_profile_default_location_name))) {
			myLocation = getLastKnownLocation();
		}else{
			myLocation = location;
			location_name_edt.setText(location.getLocationName());
		}
		// maps stays null when Google Play services are unavailable; the marker is then skipped,
		// but myLocation is still set so saving works.
		if (maps != null) {
			showProfileLocation(myLocation, Config.DefaultZoomLevel());
		}
	    ((TextView)findViewById(R.id.location_save)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving runs first; the keyboard is then closed through the edit text's window
				// token.
				saveLocation(position);
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(location_name_edt.getWindowToken(), 0);
			}
		});
	    
	    ((ImageView)findViewById(R.id.myLocation)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The device's place becomes the one saved. Keeps the user's current zoom instead of
				// resetting to the default level.
				myLocation = getLastKnownLocation();
				if (maps != null) {
					showProfileLocation(myLocation, maps.getCameraPosition().zoom);
				}
			}
		});
	    
	    // The progress bar is hidden at once; nothing else in this screen shows it again.
	    loading_pgb.setVisibility(View.GONE);
	    if (maps != null) {
	        // The tap and drag handlers dereference maps without a check, so they are registered
	        // only when a map exists.
	        maps.setOnMarkerDragListener(this);
	        maps.setOnMapClickListener(this);
	    }
	    
	    ActionBarUtils.setupActionBarCanBack(TAG, getActionBar());
	    sendDatatoAnalytic(TAG);
	}
	
	/**
	 * Hides the map's built-in my-location button, because the layout's own myLocation image fills
	 * that role, then replaces the marker and moves the camera to it.
	 */
	void showProfileLocation(final LocationImpl location, final float zoomlevel) {
		maps.getUiSettings().setMyLocationButtonEnabled(false);
        MarkerOptions marker = getMyMarkerOptionsLocation(location);
        addLocationMarker(marker, true, zoomlevel);
    }
	
	/**
	 * Removing the old marker first keeps exactly one marker, held in myMarker, on the map. When
	 * animate is false the camera stays put; every caller in this screen passes true.
	 */
	protected void addLocationMarker(final MarkerOptions marker, final boolean animate, final float zoomlevel) {
        if (myMarker != null) {
            myMarker.remove();
        }
        myMarker = maps.addMarker(marker);
        myMarker.setDraggable(true);
        
        if (animate) {
            // Tilt and bearing are fixed at 0, so each move also resets any rotation or tilt the
            // user applied.
            CameraPosition camera = new CameraPosition(marker.getPosition(), zoomlevel, 0, 0);
            maps.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
    }
	
	protected MarkerOptions getMyMarkerOptionsLocation(LocationImpl location) {
        MarkerOptions markerOptions = MarkerOptionsFactory.markerUserLocation(this);
        markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
        return markerOptions;
    }
	
	/**
	 * Asks UserLocation to refresh first, then returns whatever it holds as the last known
	 * location.
	 */
	LocationImpl getLastKnownLocation(){
		UserLocation.getInstance(this).updateLocation();
		return UserLocation.getInstance(this).getLastKnownLocation();
	}
	
	/**
	 * A new object is filled instead of saving myLocation itself, so later taps or drags cannot
	 * change what is being stored. It is written to preferences before the network work, so the
	 * slot is kept even if the upload fails.
	 */
	void saveLocation(final int position){
		final LocationImpl location = new LocationImpl();
		location.setLocationName(location_name_edt.getText().toString());
		location.setLatitude(myLocation.getLatitude());
		location.setLongitude(myLocation.getLongitude());
		PrefManager.saveLocation(this, location , position);
		// The user loaded here is read by the background task for the upload.
		user = PrefManager.getUser(this);
		new AsyncTaskImpl<Void ,Void, StatusResponse>(this) {

			@Override
			public StatusResponse doInBackgroundImpl(Void... params) {
				// Runs on the background thread on the coordinates saved above, which a later tap
				// or drag does not change.
				String geoCoder = ServiceLocator.getInstance().getService("apiClient", ApiClient.class)
				.getLocationName(PersonalizeController.this, location);
				// When the lookup returns null, the copy saved above stays without a geocoder
				// value.
				if (geoCoder!=null) {
					LogUtils.d(PersonalizeController.this.TAG, geoCoder);
					location.setGeocoder(geoCoder);
					PrefManager.saveLocation(PersonalizeController.this, location , position);
				}
				StatusResponse response = null;
				// The whole saved list is sent, not only the slot just edited.
				ArrayList<LocationImpl> locationList = PrefManager.getSavedLocationList(PersonalizeController.this);
				try {
					response = ServiceLocator.getInstance().getService("apiClient", ApiClient.class).poiUpdate(PersonalizeController.this, PersonalizeController.this.user, locationList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return response;
			}

			@Override
			public void onReceivedResult(StatusResponse result) {
				// Runs whatever the result, including null after a JSONException. It closes this
				// screen, sets a new ProfileController as MainController's current fragment and
				// rebuilds its options menu.
				PersonalizeController.this.finish();
				MainController.instance.currentfragment = new ProfileController();
				MainController.instance.invalidateOptionsMenu();
			}
		}.execute();
	}
	
	void initMap(final Bundle savedInstanceState){
		MapsInitializer.initialize(this);
		// Only SUCCESS creates the map; every other code shows a toast and leaves maps null, which
		// the null checks elsewhere guard against.
		int googlePlay = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		switch (googlePlay) {
		case ConnectionResult.SUCCESS:
			mapView = (MapView) findViewById(R.id.map);
			// MapView needs its onCreate, with the saved state, before getMap, and the lifecycle
			// methods below forward the activity's remaining callbacks to it.
			mapView.onCreate(savedInstanceState);
			if (mapView!=null) {
				maps = mapView.getMap();
				maps.getUiSettings().setMapToolbarEnabled(false);
			}
			break;
		case ConnectionResult.SERVICE_MISSING:
			Toast.makeText(this, "SERVICE MISSING", Toast.LENGTH_SHORT).show();	
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			Toast.makeText(this,"UPDATE REQUIRED", Toast.LENGTH_SHORT).show();
			break;
		default:
			// Unknown results show the raw numeric code, asked for a second time.
			Toast.makeText(this, String.valueOf(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)), Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	@Override
	public void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_personalize, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_search:
			// The search screen's answer arrives in onActivityResult under MapInfoController's
			// request code.
			startActivityForResult(new Intent(this,SearchLocationByNameController.class), MapInfoController.PLACE_SEARCH_REQUEST_CODE);
			break;
		case android.R.id.home:onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with that request code is used. The returned LocationImpl replaces
		// myLocation, but the name typed in the edit text is still what gets saved.
		if (resultCode==RESULT_OK) {
			if (requestCode == MapInfoController.PLACE_SEARCH_REQUEST_CODE) {
				myLocation = (LocationImpl) data.getSerializableExtra(SearchLocationByNameController.PLACE_SEARCH_EXTRA);
				if (maps != null) {
					showProfileLocation(myLocation, maps.getCameraPosition().zoom);
				}
			}
			
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		LatLng position = marker.getPosition();
		// Copies the marker's final position into myLocation, then redraws: the marker is
		// recreated at the same point and the camera recentres on it at the current zoom.
		myLocation.setLatitude(position.latitude);
		myLocation.setLongitude(position.longitude);
		showProfileLocation(myLocation, maps.getCameraPosition().zoom);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		
	}

	@Override
	public void onMapClick(LatLng point) {
		// A tap moves the saved point and the marker to the tapped spot.
		myLocation.setLatitude(point.latitude);
		myLocation.setLongitude(point.longitude);
		showProfileLocation(myLocation, maps.getCameraPosition().zoom);
	}
}
