/*
 * Formats the straight-line distance between two LocationImpl points as a kilometre string, using
 * Android's Location.distanceTo.
 */
package calrorel.spt.fm995.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import fm995.g95route.R;

import calrorel.spt.fm995.model.LocationImpl;

public class LocationUtils {

	/**
	 * Returns "-" if either point is null. distanceTo gives metres, so 2500 m becomes 2.5 before
	 * being formatted with the fm_unit_kilometer string resource.
	 */
	@SuppressLint("DefaultLocale")
	public static String locationDistance(Context context,
			LocationImpl locationA,
			LocationImpl locationB) {
		String distanceString = "-";
		if (locationA != null && locationB != null) {
			Location loc1 = new Location("a");
			loc1.setLatitude(locationA.getLatitude());
			loc1.setLongitude(locationA.getLongitude());

			Location loc2 = new Location("b");
			loc2.setLatitude(locationB.getLatitude());
			loc2.setLongitude(locationB.getLongitude());

			float distance = loc1.distanceTo(loc2) / 1000;
			distanceString = String.format(context.getResources().getString(
					R.string.fm_unit_kilometer), distance);
		}
		return distanceString;
	}

}
