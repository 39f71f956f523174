/*
 * Parses a place-search JSON string into a list of locations, each named by the result's formatted
 * address and placed at the coordinates from geometry.location. The whole parse runs in the
 * constructor, so callers read getLocation and isOK afterwards. Malformed JSON, or a missing
 * results array or status, throws JSONException.
 */
package calrorel.spt.fm995.response;

import java.util.ArrayList;

import calrorel.spt.fm995.model.LocationImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAPISearchPlacesResponse extends BaseResponse {
	
	String message;
	ArrayList<LocationImpl> locationlist = new ArrayList<LocationImpl>();
	
	
	// constructor
	public GoogleAPISearchPlacesResponse(String jsonAsString) throws JSONException {

		JSONObject jsonObject = new JSONObject(jsonAsString);
		JSONArray resultArray = jsonObject.getJSONArray("results");

		
		if (resultArray != null) {
			for (int i = 0; i < resultArray.length(); i++) {
				LocationImpl location = new LocationImpl();
				JSONObject resultObj = resultArray.getJSONObject(i);
				if (resultObj
						.has("formatted_address")) {
					location.setLocationName(resultObj
							.getString("formatted_address"));
				}
				
				if (resultObj.has("geometry")){
					JSONObject geometryObj = resultObj.getJSONObject("geometry");
					
					if (geometryObj.has("location")){
						JSONObject locationObj = geometryObj.getJSONObject("location");
						if (locationObj != null){
							double tmp_lat = locationObj.getDouble("lat");
							double tmp_lon = locationObj.getDouble("lng");
							
							location.setLatitude(tmp_lat);
							location.setLongitude(tmp_lon);
							
							// A result is added only when geometry.location exists, so results
							// without coordinates are skipped even if they carry an address; lat
							// and lng must both be present or getDouble throws.
							locationlist.add(location);
						}
					}
				}
					
			}
		}

		if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
			setOK(true);
		} else {
			setOK(false);
		}
	}

	public String getMessage() {
		return message;
	}


	public ArrayList<LocationImpl> getLocation() {
		return locationlist;
	}
	
	
	
}
