/*
 * Holds one place as a plain serializable value; the fixed serialVersionUID keeps serialized
 * copies readable as long as the fields stay the same.
 */
package calrorel.spt.fm995.model;

import java.io.Serializable;

/**
 * A named place: name, coordinates and the address text (geocoder) found for it.
 */
public class LocationImpl implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * kLocationPositionTypeData marks a location that came with server data (a camera position).
	 */
	public enum LocationType {
		kLocationPositionTypeData
	}

	private String locationName;
	/**
	 * Coordinates are primitive doubles that default to 0.0, so a location whose coordinates were
	 * never set reads as 0, 0 rather than as missing.
	 */
	private double latitude;
	private double longitude;
	private String geocoder;
	/**
	 * Null until setLocationType is called.
	 */
	private LocationType locationType;

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getGeocoder() {
		return geocoder;
	}

	public void setGeocoder(String geocoder) {
		this.geocoder = geocoder;
	}

	public void setLocationType(LocationType locationType) {
		this.locationType = locationType;
	}

}
