/*
 * Shows a Google map carrying traffic-camera and news markers, and opens a camera or news detail
 * fragment over the map when one of those markers is tapped. Unless the fragment was opened to
 * show a single news item, onCreateView starts two background fetches. Each result adds markers
 * and records them in marker-to-object maps, and onMarkerClick looks tapped markers up in those
 * maps. The fetched lists are kept so fromSearchLocation can redraw every marker after clearing
 * the map. Detail fragments pushed onto MainController's mapInfoFragmentStack are added again when
 * the view is rebuilt, using the last selected camera or news item.
 */
package calrorel.spt.fm995.controller;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fm995.g95route.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.form.TrafficCameraForm;
import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.manager.MarkerOptionsFactory;
import calrorel.spt.fm995.manager.UserLocation;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.News;
import calrorel.spt.fm995.model.TrafficCamera;
import calrorel.spt.fm995.response.NewsResponse;
import calrorel.spt.fm995.response.TrafficCameraResponse;
import calrorel.spt.fm995.sqlite.TrafficCameraDataSource;
import calrorel.spt.fm995.utils.LogUtils;

public class MapInfoController extends BaseMapController implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener {
    /**
     * Active cameras from the last successful sync, assigned on the background thread. Null until
     * a sync succeeds; fromSearchLocation redraws from it.
     */
    private List<TrafficCamera> cameras;
    /**
     * News list from the last non-null news response; null before that, and kept as it was when a
     * later fetch fails.
     */
    private ArrayList<News> newsList;
    /**
     * Keys are the Marker objects returned by addMarker, which is what onMarkerClick receives.
     * Both maps are cleared whenever the map is cleared, so removed markers no longer resolve to
     * an item.
     */
    private Map<Marker, TrafficCamera> mapCameras;
    private Map<Marker, News> mapNews;
    public static int PLACE_SEARCH_REQUEST_CODE = 666;
    /**
     * Task handles are kept only so onDestroy can cancel unfinished fetches.
     */
    AsyncTaskImpl<Void, Void, NewsResponse> getNewsMarkerTask;
    AsyncTaskImpl<Void, Void, List<TrafficCamera>> getTrafficCamerasTask;
    ProgressBar loading_pgb;
    LinearLayout location_name_ll;
    EditText location_name_edt;
    LocationImpl myLocation;
    /**
     * Both flags come from the fragment arguments and stay false when no arguments are given.
     */
    boolean isFromNewsViewer = false;
    boolean isFromProfile = false;
    /**
     * Set on a marker tap and kept on this fragment instance, so a rebuilt view can reopen the
     * same detail fragment; news holds the item passed in news-viewer mode.
     */
    TrafficCamera selectedCamera;
    News selectedNews, news;
    /**
     * Cleared in onDestroyView. If it is still set when onCreateView runs, the old view is first
     * detached from its parent before a new one is inflated.
     */
    View rootView;
    String TAG = "MapInfoController";
    public static MapInfoController instance;

    /**
     * Key under which the camera revoke key is stored in the default shared preferences.
     */
    String CCTV_REVOKE_KEY = "cctv_revoke";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The static reference is updated each time a view is created, so it follows the most
        // recent one.
        instance = this;
        LogUtils.d(TAG,"onCreateView");
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        rootView = inflater.inflate(R.layout.view_controller_mapinfo, container, false);
        setUpMapIfNeeded(rootView, savedInstanceState);

        if (getArguments() != null) {
            isFromNewsViewer = this.getArguments().getBoolean("isFromNewsViewer", false);
            isFromProfile = this.getArguments().getBoolean("isFromProfile", false);
        }

        // New maps each time, because markers from an earlier view belong to a map that is no
        // longer shown.
        mapNews = new HashMap<Marker, News>();
        mapCameras = new HashMap<Marker, TrafficCamera>();

        // These lookups come before the no-map return, so the progress bar field is set even
        // without a map.
        loading_pgb = (ProgressBar) rootView.findViewById(R.id.loading_pgb);
        location_name_ll = (LinearLayout) rootView.findViewById(R.id.location_name_ll);
        location_name_edt = (EditText) rootView.findViewById(R.id.location_name_edt);
        // Without Play services there is no map: the view stays as it is, with no markers to fetch.
        if (getMaps() == null) {
            return rootView;
        }

        ImageView refresh = (ImageView) rootView.findViewById(R.id.refresh);
        // Refresh clears the map, which also removes any search marker, empties both lookup maps,
        // and then starts both fetches again.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMaps().clear();
                mapCameras.clear();
                mapNews.clear();
                getTrafficCameras();
                getNewsMarker();
            }
        });
        ImageView myLocationImg = (ImageView) rootView.findViewById(R.id.myLocation);
        // In profile mode this recentres on the freshly updated last known location. Otherwise it
        // keeps the map's current zoom level.
        myLocationImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFromProfile) {
                    showProfileLocation(getLastKnownLocation());
                } else {
                    showAndMoveToMyLocation(getMaps().getCameraPosition().zoom);
                }
            }
        });

        // News-viewer mode shows one marker, centred at the default zoom, with no fetches, and
        // hides the progress bar and both buttons.
        if (isFromNewsViewer) {
            news = (News) getArguments().getSerializable(NewsViewerController.EXTRA_TAG_NEWS);
            addNewsMarker(news, true);
            loading_pgb.setVisibility(View.GONE);
            refresh.setVisibility(View.GONE);
            myLocationImg.setVisibility(View.GONE);
            sendDatatoAnalytic("Information-position-screen");
        } else {
            showAndMoveToMyLocation(Config.DefaultZoomLevel());
            getTrafficCameras();
            getNewsMarker();

            getMaps().setTrafficEnabled(true);
            // If the top entry of the shared stack is a camera or news viewer, matched by simple
            // class name, it is added again for the last selected item. The false argument keeps
            // the stack from growing a second entry.
            int mapInfoFragmentStackSize = MainController.getInstance().mapInfoFragmentStack.size();
            if (mapInfoFragmentStackSize > 0) {
                Fragment lastFragment = MainController.getInstance().mapInfoFragmentStack.get(mapInfoFragmentStackSize - 1);
                if (lastFragment.getClass().getSimpleName().equals(CCTVController.class.getSimpleName())) {
                    addCCTVCameraFragment(selectedCamera, false);
                } else if (lastFragment.getClass().getSimpleName().equals(NewsViewerController.class.getSimpleName())) {
                    addNewsFragment(selectedNews, false);
                }
            }
        }
        return rootView;
    }

    /**
     * Redraws from the cached lists without any network call: news first, then cameras, then the
     * search marker, with the camera moved to it at the current zoom. The search marker is not
     * placed in either lookup map, so tapping it opens nothing. In profile mode only the profile
     * location is shown.
     */
    public void fromSearchLocation(LocationImpl location) {
        if (!isFromProfile) {
            getMaps().clear();
            mapCameras.clear();
            mapNews.clear();
            if (newsList != null) {
                for (News news : newsList) {
                    addNewsMarker(news, false);
                }
            }
            if (cameras != null) {
                for (TrafficCamera cam : cameras) {
                    addCameraMarker(cam, false);
                }
            }
            addSearchMarker(location, getMaps().getCameraPosition().zoom, true);
            refreshMarkerListener();
        } else {
            showProfileLocation(location);
        }
    }

    /**
     * Registers this fragment as the map's click listener. It is called again after each batch of
     * markers is added.
     */
    void refreshMarkerListener() {
        getMaps().setOnMarkerClickListener(this);
    }

    /**
     * Asks UserLocation to update before reading, so the value returned is the freshest one it
     * holds.
     */
    LocationImpl getLastKnownLocation() {
        UserLocation.getInstance(getActivity()).updateLocation();
        return UserLocation.getInstance(getActivity()).getLastKnownLocation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            rootView = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        // Only tasks that have not finished are cancelled, and their fields are cleared only in
        // that case.
        if (getNewsMarkerTask != null && !getNewsMarkerTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            getNewsMarkerTask.cancel(true);
            getNewsMarkerTask = null;
        }
        if (getTrafficCamerasTask != null && !getTrafficCamerasTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            getTrafficCamerasTask.cancel(true);
            getTrafficCamerasTask = null;
        }
        super.onDestroy();
    }

    private void addCameraMarker(TrafficCamera camera, boolean animate) {
        // The icon is chosen by camera type. When animate is set, the camera jumps to the marker
        // without animation, at the default zoom with zero tilt and bearing.
        MarkerOptions marker = MarkerOptionsFactory.markerTrafficCamera(getActivity().getApplicationContext(), camera.getCameraType());
        marker.position(new LatLng(camera.getCameraLocation().getLatitude(), camera.getCameraLocation().getLongitude()));
        mapCameras.put(getMaps().addMarker(marker), camera);
        if (animate) {
            CameraPosition cameraPosition = new CameraPosition(marker.getPosition(), Config.DefaultZoomLevel(), 0F, 0F);
            getMaps().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void addNewsMarker(News news, boolean animate) {
        // Same flow as addCameraMarker, with the news icon and the news item's lat/lng.
        MarkerOptions marker = MarkerOptionsFactory.markerNews(getActivity());
        marker.position(new LatLng(news.getLat(), news.getLng()));
        mapNews.put(getMaps().addMarker(marker), news);
        if (animate) {
            CameraPosition cameraPosition = new CameraPosition(marker.getPosition(), Config.DefaultZoomLevel(), 0F, 0F);
            getMaps().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void addSearchMarker(LocationImpl location, float zoomlevel, boolean animate) {
        // Not recorded in any lookup map, so onMarkerClick ignores it. The zoom is passed in so
        // the caller can keep the current zoom.
        MarkerOptions marker = MarkerOptionsFactory.markerSearch(getActivity());
        marker.position(new LatLng(location.getLatitude(), location.getLongitude()));
        getMaps().addMarker(marker);
        if (animate) {
            CameraPosition cameraPosition = new CameraPosition(marker.getPosition(), zoomlevel, 0F, 0F);
            getMaps().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The user's own marker is only logged. For other markers the camera map is checked before
        // the news map. executePendingTransactions runs the fragment commit at once, and any
        // exception is printed so the map keeps working. Returning false lets the map apply its
        // default marker-click behaviour.
        if (marker != getMyMarker()) {
            try {
                if (mapCameras.containsKey(marker)) {
                    TrafficCamera camera = mapCameras.get(marker);
                    selectedCamera = camera;
                    addCCTVCameraFragment(camera, true);
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                } else if (mapNews.containsKey(marker)) {
                    News news = mapNews.get(marker);
                    selectedNews = news;
                    addNewsFragment(news, true);
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.d(TAG, "My Marker " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        return false;
    }

    /**
     * The viewer is added on top of the map container, not put in its place, and goes on the back
     * stack so Back removes it. Only user taps push it onto the shared stack; a restore passes
     * false.
     */
    void addCCTVCameraFragment(TrafficCamera camera, boolean isPushToFragmentStack) {
        CCTVController cctvController = new CCTVController();
        Bundle bundle = new Bundle();
        bundle.putSerializable(CameraViewerController.EXTRA_TAG_CAMERA, camera);
        cctvController.setArguments(bundle);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.map_info_root_view, cctvController);
        ft.addToBackStack(null);
        ft.commit();
        if (isPushToFragmentStack) {
            MainController.getInstance().mapInfoFragmentStack.push(cctvController);
        }
    }

    void addNewsFragment(News news, boolean isPushToFragmentStack) {
        NewsViewerController newsViewerController = new NewsViewerController();
        Bundle bundle = new Bundle();
        bundle.putSerializable(NewsViewerController.EXTRA_TAG_NEWS, news);
        // isFromMap tells the news viewer it was opened over the map.
        bundle.putBoolean("isFromMap", true);
        newsViewerController.setArguments(bundle);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.map_info_root_view, newsViewerController);
        ft.addToBackStack(null);
        ft.commit();
        if (isPushToFragmentStack) {
            MainController.getInstance().mapInfoFragmentStack.push(newsViewerController);
        }
    }

    /**
     * Shows the progress bar and hands it to the task. A failed request yields null, which adds no
     * markers and keeps the previous newsList.
     */
    public void getNewsMarker() {
        LogUtils.d(TAG, "getNewsMarker");
        loading_pgb.setVisibility(View.VISIBLE);
        getNewsMarkerTask = new AsyncTaskImpl<Void, Void, NewsResponse>(loading_pgb) {
            @Override
            public NewsResponse doInBackgroundImpl(Void... params) {
                NewsResponse newsMarker = null;
                try {
                    newsMarker = getService().getNewsMarker();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return newsMarker;
            }

            @Override
            public void onReceivedResult(NewsResponse result) {
                if (result != null) {
                    // The list is kept for fromSearchLocation, and its markers are drawn from the
                    // same list.
                    newsList = result.getResponseNews();
                    for (News news : result.getResponseNews()) {
                        addNewsMarker(news, false);
                    }
                    refreshMarkerListener();
                }
            }
        };
        getNewsMarkerTask.execute();
    }

    private void getTrafficCameras() {
        LogUtils.d(TAG, "getTrafficCameras");
        loading_pgb.setVisibility(View.VISIBLE);
        // Syncs cameras using a revoke key. The stored key, or "0" if none is stored, is sent with
        // the request. An OK response replaces the key with the server's value once it is cached.
        getTrafficCamerasTask = new AsyncTaskImpl<Void, Void, List<TrafficCamera>>(loading_pgb) {
            String revoke_key;

            @Override
            public List<TrafficCamera> doInBackgroundImpl(Void... params) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // With no stored key, "0" is sent.
                revoke_key = pref.getString(CCTV_REVOKE_KEY, "0");
                TrafficCameraForm form = new TrafficCameraForm();
                form.setCameraVersion("4");
                form.setCameraRevokeKey(revoke_key);

                try {
                    TrafficCameraResponse response = getService().getTrafficCamera(form);
                    if (response != null && response.isOK()) {
                        // The key from the server is held in the task and saved to preferences
                        // only in onReceivedResult on the UI thread.
                        revoke_key = response.getResponseRovokeKey();
                        LogUtils.d(getTag(), "cctv_revoke_key = " + revoke_key);

                        // The cache is opened, wiped when the server asks for a revoke, then given
                        // this response's cameras. It is then read back filtered to the active ref
                        // ids, so the markers shown are those ids rather than everything cached.
                        TrafficCameraDataSource dataSource = new TrafficCameraDataSource(getActivity());
                        dataSource.open();

                        if (response.isResponseRequestRevoke()) {
                            LogUtils.d(TAG, "dataSource.clean");
                            dataSource.clean();
                        }

                        dataSource.insert(response.getResponseCameras());
                        cameras = dataSource.getActiveTrafficCameras(response.getResponseActiveRefIds());
                        LogUtils.i(MapInfoController.class.getName(), "Read active cameras from database " + cameras.size());
                        dataSource.close();
                        return cameras;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The stored key stays, so the next fetch asks again for what was not cached.
                    revoke_key = null;
                }
                // Any failure returns an empty list, not null, and onReceivedResult still runs: a
                // reply that is not OK saves back the key read from preferences, an exception none.
                return new ArrayList<TrafficCamera>();
            }

            @Override
            public void onReceivedResult(List<TrafficCamera> result) {
                LogUtils.d(TAG, "getTrafficCameras onReceivedResult");
                if (result != null) {
                    Log.d(TAG, "getTrafficCameras onReceivedResult result != null");
                    // The key is null only after an exception, and then the stored key stays
                    // unchanged. commit writes synchronously before the markers are drawn.
                    if (revoke_key != null) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor edt = pref.edit();
                        edt.putString(CCTV_REVOKE_KEY, revoke_key);
                        edt.commit();
                    }
                    for (TrafficCamera cam : result) {
                        addCameraMarker(cam, false);
                    }
                    refreshMarkerListener();
                } else {
                    LogUtils.d(TAG, "getTrafficCameras onReceivedResult result = null");
                }
            }
        };
        getTrafficCamerasTask.execute();
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Copies the dragged marker's final position into myLocation.
        LatLng position = marker.getPosition();
        myLocation.setLatitude(position.latitude);
        myLocation.setLongitude(position.longitude);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }
}
