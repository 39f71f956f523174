/*
 * Lets the user pick a location on a map and returns it to the calling activity under
 * CHOOSE_LOCATION_KEY when OK is pressed. The list shows saved locations from up to four
 * PrefManager slots. Tapping a row, submitting a search, pressing the my-location controls,
 * tapping the map or dragging the marker all change the shared choosedLocation and, where a map
 * exists, move a single draggable marker. Map work is guarded by maps being non-null, since maps
 * is only set when Play services report success. Background tasks that are still unfinished are
 * cancelled in onDestroy.
 */
package calrorel.spt.fm995.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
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
import java.util.List;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.manager.MarkerOptionsFactory;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.manager.UserLocation;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.response.GoogleAPISearchPlacesResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.ActionBarUtils;

public class LocationChooserController extends BaseActivityController implements GoogleMap.OnMarkerDragListener,
		GoogleMap.OnMapClickListener {

	ArrayList<LocationImpl> userLocations;
	AsyncTaskImpl<Void, Void, String> getCurrentLocationNameTask;
	private ListView listView;
	/**
	 * At most one marker is on the map: addLocationMarker removes this one before adding the next.
	 */
	private Marker myMarker;
	/**
	 * The value returned on OK. It starts as the last known device location and is then replaced,
	 * or edited in place, by each selection path.
	 */
	LocationImpl choosedLocation;
	/**
	 * Result extra key; the caller must read the returned location with this same string.
	 */
	public static String CHOOSE_LOCATION_KEY = "choose_loaction";
	TextView textViewGeocoder;
	AsyncTaskImpl<Void, Void, GoogleAPISearchPlacesResponse> searchTask;

	private class LocationChooserAdapter extends BaseAdapter {

		private LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		/**
		 * Holds the list passed to the constructor, not a copy, so it is the activity's
		 * userLocations list.
		 */
		private List<LocationImpl> userLocations;

		public LocationChooserAdapter(Context context, ArrayList<LocationImpl> locationData) {
			this.userLocations = locationData;
		}

		@Override
		public int getCount() {
			return userLocations.size();
		}

		@Override
		public LocationImpl getItem(int position) {
			return userLocations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LocationHolder holder;

			// A null convertView means a new row: it is inflated once and its TextViews are cached
			// in a holder tag, so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new LocationHolder();
				convertView = mInflater.inflate(R.layout.view_cell_location, null);

				holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
				holder.textViewGeocoder = (TextView) convertView.findViewById(R.id.textViewGeocoder);
				convertView.setTag(holder);
			} else {
				holder = (LocationHolder) convertView.getTag();
			}
			final LocationImpl location = userLocations.get(position);
			holder.textViewTitle.setText(location.getLocationName());
			holder.textViewGeocoder.setText(location.getGeocoder());

			// The listener is set on every bind, so a recycled row selects the location now at its
			// position rather than the one it first showed.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					choosedLocation = location;
					if (maps != null) {
						// Passing the current zoom makes a row tap pan the camera without zooming.
						showProfileLocation(location, maps.getCameraPosition().zoom);
					}
				}
			});
			return convertView;
		}

		class LocationHolder {
			TextView textViewTitle;
			TextView textViewGeocoder;
		}
	}

	MapView mapView;
	GoogleMap maps;
	String TAG = "Checkin-screen";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_controller_location_chooser);
		userLocations = new ArrayList<LocationImpl>();
		// Reads slots 1 to 4; a slot whose name still equals the default profile location name
		// counts as empty, so the list holds between zero and four entries.
		for (int point = 1; point <= 4; point++) {
			LocationImpl item = PrefManager.getSavedLocation(this, point);
			if (!item.getLocationName().equals(getString(R.string.fm_profile_default_location_name))) {
				userLocations.add(item);
			}
		}
		// maps is only assigned inside bindAction (via initMap), so the listeners can only be
		// attached after it, and only when Play services gave a map.
		bindAction(savedInstanceState);
		if (maps != null) {
			maps.setOnMarkerDragListener(this);
			maps.setOnMapClickListener(this);
		}
		sendDatatoAnalytic(TAG);
		ActionBarUtils.setupActionBarCanBack(TAG, getActionBar());
	}

	void getCurrentLocationName() {
		getCurrentLocationNameTask = new AsyncTaskImpl<Void, Void, String>() {

			@Override
			public String doInBackgroundImpl(Void... params) {
				return ServiceLocator.getInstance().getService("apiClient", ApiClient.class)
						.getLocationName(LocationChooserController.this, choosedLocation);
			}

			@Override
			public void onReceivedResult(String result) {
				if (result != null) {
					textViewGeocoder.setText(result);
				} else {
					textViewGeocoder.setText("");
				}
			}
		};
		getCurrentLocationNameTask.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_location_chooser, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_ok:
			Intent returnIntent = new Intent();
			// Whatever choosedLocation holds now is returned, including edits made by map taps and
			// marker drags.
			returnIntent.putExtra(CHOOSE_LOCATION_KEY, choosedLocation);
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		default:
			selected = super.onOptionsItemSelected(item);
		}
		return selected;
	}

	@Override
	public void onResume() {
		// MapView needs the host activity to forward its lifecycle calls, including onPause,
		// onLowMemory and onDestroy below.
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
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
		// Each task that has not finished is cancelled with interruption allowed and its field
		// cleared.
		if (getCurrentLocationNameTask != null && !getCurrentLocationNameTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			getCurrentLocationNameTask.cancel(true);
			getCurrentLocationNameTask = null;
		}
		if (searchTask != null && !searchTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			searchTask.cancel(true);
			searchTask = null;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	private void bindAction(Bundle savedInstanceState) {
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new LocationChooserAdapter(this, userLocations));
		// initMap must run before showAndMoveToMyLocation because it is what sets maps; without a
		// map the device location is still stored in choosedLocation, but no marker is drawn.
		initMap(savedInstanceState);
		showAndMoveToMyLocation(Config.DefaultZoomLevel());

		LinearLayout myLocation = (LinearLayout) findViewById(R.id.myLocation);
		myLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps the current map zoom when a map exists, otherwise falls back to the
				// configured default zoom.
				showAndMoveToMyLocation(maps != null ? maps.getCameraPosition().zoom : Config.DefaultZoomLevel());
			}
		});

		ImageView myLocationImv = (ImageView) findViewById(R.id.myLocationImv);
		myLocationImv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAndMoveToMyLocation(maps != null ? maps.getCameraPosition().zoom : Config.DefaultZoomLevel());
			}
		});

		final SearchView searchView = (SearchView) findViewById(R.id.searchView);
		// Expands the search field at once instead of showing only the search icon.
		searchView.setIconified(false);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				// After a submit the query is cleared and focus dropped, so the next search starts
				// from an empty field.
				searchView.setQuery("", false);
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the default behaviour; a search runs only on
				// submit.
				return false;
			}

		});

		// The close button is found through the platform id "android:id/search_close_btn"; its
		// listener clears the text but keeps the field expanded.
		int searchCloseButtonId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_close_btn", null, null);
		ImageView closeButton = (ImageView) searchView.findViewById(searchCloseButtonId);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchView.setQuery("", false);
				searchView.setIconified(false);
			}
		});
		textViewGeocoder = (TextView) findViewById(R.id.textViewGeocoder);
		textViewGeocoder.setText("");
		// Looks up a name for the device location chosen above; the text is set to the result, or
		// to blank when the result is null.
		getCurrentLocationName();
	}

	void search(final String placeName) {
		searchTask = new AsyncTaskImpl<Void, Void, GoogleAPISearchPlacesResponse>(this) {

			@Override
			public GoogleAPISearchPlacesResponse doInBackgroundImpl(Void... params) {
				GoogleAPISearchPlacesResponse response = null;
				try {
					response = getService().searchLocationByName(placeName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}

			@Override
			public void onReceivedResult(GoogleAPISearchPlacesResponse result) {
				if (result != null && result.isOK()) {
					// Only the first result is used, and its name is replaced with "My Location".
					choosedLocation = result.getLocation().get(0);
					choosedLocation.setLocationName("My Location");
					if (maps != null) {
						showProfileLocation(choosedLocation, maps.getCameraPosition().zoom);
					}
				}
			}
		};
		searchTask.execute();
	}

	void showAndMoveToMyLocation(float zoomlevel) {
		// show user location
		UserLocation.getInstance(this).updateLocation();
		choosedLocation = UserLocation.getInstance(this).getLastKnownLocation();
		if (maps != null) {
			showProfileLocation(choosedLocation, zoomlevel);
		}
	}

	void showProfileLocation(LocationImpl location, float zoomlevel) {
		// Turns off the map's own my-location button, since the layout's myLocation controls do
		// that job.
		maps.getUiSettings().setMyLocationButtonEnabled(false);
		addLocationMarker(getMyMarkerOptionsLocation(location), true, zoomlevel);
	}

	protected void addLocationMarker(MarkerOptions marker, boolean animate, float zoomlevel) {
		if (myMarker != null) {
			myMarker.remove();
		}
		myMarker = maps.addMarker(marker);
		myMarker.setDraggable(true);
		if (animate) {
			// Arguments are target, zoom, tilt 0 and bearing 0, giving a flat, north-up view
			// centred on the marker.
			CameraPosition camera = new CameraPosition(marker.getPosition(), zoomlevel, 0, 0);
			maps.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
		}
	}

	protected MarkerOptions getMyMarkerOptionsLocation(LocationImpl location) {
		// The factory gives the marker's style; only its position is set here from the location's
		// latitude and longitude.
		MarkerOptions markerOptions = MarkerOptionsFactory.markerUserLocationChooser(this);
		markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
		return markerOptions;
	}

	void initMap(Bundle savedInstanceState) {

		MapsInitializer.initialize(this);

		// The Play services status code decides whether a map is created; only SUCCESS sets
		// mapView and maps, and the other cases just show a toast.
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		switch (available) {
		case ConnectionResult.SUCCESS:
			mapView = (MapView) findViewById(R.id.map);
			// mapView.onCreate must get the saved state bundle before getMap is called.
			mapView.onCreate(savedInstanceState);
			if (mapView != null) {
				maps = mapView.getMap();
				maps.getUiSettings().setMapToolbarEnabled(false);
			}
			break;
		case ConnectionResult.SERVICE_MISSING:
			Toast.makeText(this, "SERVICE MISSING", Toast.LENGTH_SHORT).show();
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			Toast.makeText(this, "UPDATE REQUIRED", Toast.LENGTH_SHORT).show();
			break;
		default:
			// For any other status the numeric code is shown, taken from a second
			// isGooglePlayServicesAvailable call.
			Toast.makeText(this, String.valueOf(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)), Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onMapClick(LatLng point) {
		// Edits the current choosedLocation in place, so its name and other fields stay as they
		// were, and then redraws the marker at the current zoom.
		choosedLocation.setLatitude(point.latitude);
		choosedLocation.setLongitude(point.longitude);
		showProfileLocation(choosedLocation, maps.getCameraPosition().zoom);
	}

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		LatLng markerPosition = marker.getPosition();
		// The final drag position is copied into choosedLocation without moving the camera; the
		// other two drag callbacks do nothing.
		choosedLocation.setLatitude(markerPosition.latitude);
		choosedLocation.setLongitude(markerPosition.longitude);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}
}
