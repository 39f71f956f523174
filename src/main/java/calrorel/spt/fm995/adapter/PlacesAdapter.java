/*
 * Shows a list of LocationImpl places with one name per row, for an activity where the user picks
 * a place. Each row's click listener puts the chosen location into a result intent and finishes
 * the activity, so tapping a row ends the pick.
 */
package calrorel.spt.fm995.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fm995.g95route.R;

import java.util.ArrayList;

import calrorel.spt.fm995.controller.SearchLocationByNameController;
import calrorel.spt.fm995.model.LocationImpl;

/**
 * Rows of a place search. Tapping one hands it back to the activity's caller as
 * PLACE_SEARCH_EXTRA with RESULT_OK and closes the activity.
 */
public class PlacesAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<LocationImpl> locations;
	private LayoutInflater mInflater;

	public PlacesAdapter(Activity activity, ArrayList<LocationImpl> locations) {
		this.activity = activity;
		this.locations = locations;
		this.mInflater = LayoutInflater.from(activity);
	}

	public int getCount() {
		return locations.size();
	}

	public LocationImpl getItem(int position) {
		return locations.get(position);
	}

	/**
	 * The list position doubles as the row id, so an id matches its place only while the list
	 * stays unchanged.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_cell_place, parent, false);
		}
		final LocationImpl location = getItem(position);
		((TextView) convertView.findViewById(R.id.place_name_tv)).setText(location.getLocationName());
		// The listener is set again on every call, because a recycled row must return the location
		// it now shows, not the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra(SearchLocationByNameController.PLACE_SEARCH_EXTRA, location);
				activity.setResult(Activity.RESULT_OK, result);
				activity.finish();
			}
		});
		return convertView;
	}
}
