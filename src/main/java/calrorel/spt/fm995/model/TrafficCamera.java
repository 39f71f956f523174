/*
 * Parses a traffic camera entry from JSON into a serializable model. Every key except "refreshjpg"
 * is required, and getInt, getString or getDouble throw JSONException when one is missing. The
 * constructor derives a reference id from the camera fields. It also picks a display type and
 * wraps the coordinates in a LocationImpl tagged as data.
 */
package calrorel.spt.fm995.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficCamera implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant carries an integer code, 1 for gif and 2 for streaming, exposed by
	 * getTypeInteger.
	 */
	public enum TrafficCameraType {
		kTrafficCameraTypeGif(1), kTrafficCameraTypeStreaming(2);

		private int type;

		private TrafficCameraType(int type) {
			this.type = type;
		}

		public int getTypeInteger() {
			return this.type;
		}
	};

	private int cameraId;
	private String cameraName;
	private String cameraThumbnail;
	private String cameraImage;
	private String cameraSource;
	private TrafficCameraType cameraType;
	private String cameraReferenceId;
	private LocationImpl cameraLocation;
	/**
	 * Starts as an empty string and stays empty unless the JSON contains "refreshjpg".
	 */
	public String refreshjpg = "";

	/**
	 * Leaves every field null or 0 except refreshjpg, which is "", so callers must fill it through
	 * the setters.
	 */
	public TrafficCamera() {

	}

	public TrafficCamera(JSONObject object) throws JSONException {
		this.cameraId = object.getInt("id");
		this.cameraName = object.getString("camid");

		// Combines camid and numeric id, e.g. camid "cam7" with id 12 gives "cam7_12".
		this.cameraReferenceId = this.cameraName + "_" + this.cameraId;


		this.cameraThumbnail = object.getString("thumbnail");
		this.cameraImage = object.getString("image");
		this.cameraSource = object.getString("source");

		// Gif only when "type" equals "gif" ignoring case and no "refreshjpg" key exists. "GIF"
		// with refreshjpg present, or any other type, becomes streaming.
		if (object.getString("type").equalsIgnoreCase("gif")
				&& !object.has("refreshjpg")) {
			this.cameraType = TrafficCameraType.kTrafficCameraTypeGif;
		} else {
			this.cameraType = TrafficCameraType.kTrafficCameraTypeStreaming;
		}
		
		if( object.has("refreshjpg") ){
			this.refreshjpg = object.getString("refreshjpg");
		}

		// The location name comes from the "name" key, not "camid", and is marked as a data
		// position rather than the user's own.
		LocationImpl location = new LocationImpl();
		location.setLocationName(object.getString("name"));
		location.setLatitude(object.getDouble("latitude"));
		location.setLongitude(object.getDouble("longitude"));
		location.setLocationType(LocationImpl.LocationType.kLocationPositionTypeData);

		this.cameraLocation = location;
	}

	public int getCameraId() {
		return cameraId;
	}

	public void setCameraId(int cameraId) {
		this.cameraId = cameraId;
	}

	public String getCameraName() {
		return cameraName;
	}

	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
	}

	public String getCameraReferenceId() {
		return cameraReferenceId;
	}

	public void setCameraReferenceId(String cameraReferenceId) {
		this.cameraReferenceId = cameraReferenceId;
	}

	public LocationImpl getCameraLocation() {
		return cameraLocation;
	}

	public void setCameraLocation(LocationImpl cameraLocation) {
		this.cameraLocation = cameraLocation;
	}

	public String getCameraThumbnail() {
		return cameraThumbnail;
	}

	public void setCameraThumbnail(String cameraThumbnail) {
		this.cameraThumbnail = cameraThumbnail;
	}

	public String getCameraImage() {
		return cameraImage;
	}

	public void setCameraImage(String cameraImage) {
		this.cameraImage = cameraImage;
	}

	public TrafficCameraType getCameraType() {
		return cameraType;
	}

	public void setCameraType(TrafficCameraType cameraType) {
		this.cameraType = cameraType;
	}

	public String getCameraSource() {
		return cameraSource;
	}

	public void setCameraSource(String cameraSource) {
		this.cameraSource = cameraSource;
	}

	public String getRefreshjpg() {
		return refreshjpg;
	}

	public void setRefreshjpg(String refreshjpg) {
		this.refreshjpg = refreshjpg;
	}

}
