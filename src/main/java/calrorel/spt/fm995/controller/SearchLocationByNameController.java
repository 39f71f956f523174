/*
 * Searches places by name: submitting the query runs "apiClient".searchLocationByName on a
 * background task, and the returned locations fill the list through PlacesAdapter. Typing alone
 * starts no search. The latest task is kept in getPlaceTask so that onDestroy can cancel it if it
 * is still unfinished.
 */
package calrorel.spt.fm995.controller;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import fm995.g95route.R;

import java.util.ArrayList;

import calrorel.spt.fm995.adapter.PlacesAdapter;
import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.response.GoogleAPISearchPlacesResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.ActionBarUtils;

public class SearchLocationByNameController extends Activity {
	public static String PLACE_SEARCH_EXTRA = "place_search";
	String TAG = "SearchLocationByNameController";
	/**
	 * Only the task from the most recent submit is held here; each submit replaces the reference.
	 */
	AsyncTaskImpl<Void, Void, GoogleAPISearchPlacesResponse> getPlaceTask;

	ListView listview;
	SearchView searchView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_controller_search_location_by_name);

		listview = (ListView) findViewById(R.id.listview);

		searchView = ((SearchView) this.findViewById(R.id.searchView));

		// Starts with the search field expanded instead of as an icon.
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				Log.d(TAG, query);
				getPlace(query);
				// Clearing focus after submit drops the keyboard so the results list is visible;
				// returning true marks the submit as handled.
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves text changes to the SearchView's default handling, so no
				// request is made per keystroke.
				return false;
			}

		});
		// The close button is looked up by its platform resource name. Its new listener clears the
		// query without submitting it and keeps the field expanded, so the current list is left as
		// it is.
		int searchCloseButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
		ImageView closeButton = (ImageView) searchView.findViewById(searchCloseButtonId);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchView.setQuery("", false);
				searchView.setIconified(false);

			}
		});
		ActionBarUtils.setupActionBarCanBack(TAG, getActionBar());
	}

	void getPlace(final String placeName) {
		getPlaceTask = new AsyncTaskImpl<Void, Void, GoogleAPISearchPlacesResponse>(this) {

			@Override
			public GoogleAPISearchPlacesResponse doInBackgroundImpl(Void... params) {
				GoogleAPISearchPlacesResponse response;
				try {
					response = ServiceLocator.getInstance()
							.getService("apiClient", ApiClient.class)
							.searchLocationByName(placeName);
				} catch (Exception e) {
					e.printStackTrace();
					response = null;
				}
				return response;
			}

			@Override
			public void onReceivedResult(GoogleAPISearchPlacesResponse result) {
				// A null result from a failed request, or a reply that is not OK, leaves the list
				// showing whatever it had before.
				if (result != null && result.isOK()) {
					ArrayList<LocationImpl> locationList = result.getLocation();
					// Each place name is logged under the tag "location " plus its index, e.g.
					// "location 0".
					for (int i = 0; i < locationList.size(); i++) {
						LocationImpl location = locationList.get(i);
						Log.d("location " + i, location.getLocationName());
					}
					listview.setAdapter(new PlacesAdapter(SearchLocationByNameController.this, locationList));
				}
			}
		};
		getPlaceTask.execute();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the running request; a finished task is left alone, and the
		// reference is cleared once cancelled.
		if (getPlaceTask != null && !getPlaceTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			getPlaceTask.cancel(true);
			getPlaceTask = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The up arrow behaves like the back key.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
}
