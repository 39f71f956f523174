/*
 * Hosts a Google MapView inside a fragment and keeps the GoogleMap and one user marker for
 * subclasses. A subclass calls setUpMapIfNeeded from its view setup with the layout and saved
 * state; that stores the map, which the camera and marker methods then use. Only
 * showAndMoveToMyLocation checks the map for null, so the others need a successful setup first.
 * The lifecycle overrides pass resume, destroy and low-memory on to the MapView, which needs them
 * to run.
 */
package calrorel.spt.fm995.controller;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fm995.g95route.R;

import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.manager.MarkerOptionsFactory;
import calrorel.spt.fm995.manager.UserLocation;
import calrorel.spt.fm995.model.LocationImpl;

public class BaseMapController extends BaseController
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Taken from the runtime class, so log lines carry the subclass's name.
     */
    String TAG = getClass().getSimpleName();
    /**
     * Stays null unless Play services report SUCCESS during setUpMapIfNeeded.
     */
    private GoogleMap maps;
    /**
     * Holds at most one marker; addLocationMarker removes the old one before adding the next.
     */
    private Marker myMarker;
    private MapView mapView;


    /**
     * Only the SUCCESS branch builds the map; every other status just shows a toast and leaves
     * maps null.
     */
    protected void setUpMapIfNeeded(View v,Bundle savedInstanceState) {

        // Initialises the Maps library so CameraUpdateFactory and marker descriptors can be used
        // before the map is drawn.
        MapsInitializer.initialize(getActivity());

        switch (GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity())) {
            case ConnectionResult.SUCCESS:

                mapView = (MapView)  v.findViewById(R.id.map);
                // A MapView needs its lifecycle forwarded, starting with onCreate and the saved
                // state.
                mapView.onCreate(savedInstanceState);
                if(mapView!=null){
                   maps = mapView.getMap();
                   maps.getUiSettings().setMapToolbarEnabled(false);
                }

                break;

            case ConnectionResult.SERVICE_MISSING:
                Toast.makeText(getActivity(), "SERVICE MISSING",
                        Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Toast.makeText(getActivity(), "UPDATE REQUIRED",
                        Toast.LENGTH_SHORT).show();
                break;
            // Any other status is shown as its numeric code, found by querying availability a
            // second time.
            default:
                Toast.makeText(getActivity(), String.valueOf(GooglePlayServicesUtil
                                .isGooglePlayServicesAvailable(getActivity())),
                        Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Turns on the my-location layer but hides its built-in button, then centres on the last
     * location stored by the UserLocation singleton.
     */
    public void showAndMoveToMyLocation(float zoomlevel) {

        LocationImpl lastlocation =  UserLocation.getInstance(getActivity()).getLastKnownLocation();

        if (maps != null) {
            maps.setMyLocationEnabled(true);
            maps.getUiSettings().setMyLocationButtonEnabled(false);
            moveCameraToLocation(lastlocation, zoomlevel);

        } else {
            Log.d(TAG, "showAndMoveToMyLocation maps = null");
        }

    }

    /**
     * Builds a camera with the given zoom, tilt 0 and bearing 0, and jumps there without
     * animating; location must be non-null.
     */
    public void moveCameraToLocation(LocationImpl location, float zoomlevel) {

        CameraPosition camera = new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()), zoomlevel, 0, 0);

        maps.moveCamera(CameraUpdateFactory
                .newCameraPosition(camera));
    }

    /**
     * Places the user marker at the location and, because animate is true, moves the camera to the
     * default zoom.
     */
    void showProfileLocation(LocationImpl location) {

        maps.getUiSettings().setMyLocationButtonEnabled(false);
        addLocationMarker(getMyMarkerOptionsLocation(location), true);
    }

    protected MarkerOptions getMyMarkerOptionsLocation(LocationImpl location) {
        MarkerOptions markerOptions = MarkerOptionsFactory
                .markerUserLocation(getActivity());

        markerOptions.position(new LatLng(location.getLatitude(), location
                .getLongitude()));

        return markerOptions;
    }

    /**
     * When animate is true the camera jumps (moveCamera) to the marker at
     * Config.DefaultZoomLevel(); the new marker is always draggable.
     */
    protected void addLocationMarker(MarkerOptions marker, boolean animate) {
        if (myMarker != null) {

            myMarker.remove();
        }

        myMarker = maps.addMarker(marker);
        myMarker.setDraggable(true);
        if (animate) {
            CameraPosition camera = new CameraPosition(marker.getPosition(), Config.DefaultZoomLevel(), 0, 0);
            maps.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
    }

    protected GoogleMap getMaps() {
        return maps;
    }


    protected Marker getMyMarker() {
        return myMarker;
    }



    /**
     * The GoogleApiClient callbacks do nothing here; subclasses override them to react.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Resumes the map view before the fragment's own resume runs.
     */
    @Override
    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
        super.onResume();

    }



    /**
     * Turns off the my-location layer before the map view is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            maps.setMyLocationEnabled(false);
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
}
