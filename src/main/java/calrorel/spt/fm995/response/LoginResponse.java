/*
 * Parses a login reply inside the constructor into the user, the user's raw JSON text, a server
 * message and a list of saved points of interest. The message field is read first and is required.
 * User and poi are read only when status equals ok, ignoring case, so on any other status the
 * user, the user string and the location list all stay null.
 */
package calrorel.spt.fm995.response;

import android.content.Context;
import android.util.Log;

import fm995.g95route.R;

import java.util.ArrayList;

import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends BaseResponse {

	private String message;
	private String userString;
	private User user;
	private ArrayList<LocationImpl> locationList;

	// constructor
	public LoginResponse(Context context, String jsonAsString)throws JSONException {

		JSONObject jsonObject = new JSONObject(jsonAsString);
		message = jsonObject.getString("message");

		if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
			JSONObject userObject = jsonObject.getJSONObject("user");
			User userResponse = new User(userObject);
			if (userResponse != null) {
				this.userString = userObject.toString();
				this.user = userResponse;
				setOK(true);
			}
			
			locationList = new ArrayList<LocationImpl>();
			
			// An absent or JSON-null poi leaves an empty, non-null list and ends parsing here.
			if (!jsonObject.has("poi") || jsonObject.isNull("poi")){
				return;
			}
			
			JSONArray poiArray = jsonObject.getJSONArray("poi");
			if (poiArray != null){
				Log.d("poiArray",poiArray.toString());
			}
			
			for (int i=0; i<poiArray.length(); i++){
				JSONObject poiObj = poiArray.getJSONObject(i);
				
				LocationImpl location = new LocationImpl();
				// A named entry must also carry lat and lng or getDouble throws; an unnamed entry
				// gets the default name from resources and no coordinates are set.
				if (poiObj.has("name")){
					location.setLocationName(poiObj.getString("name"));
					
					if (poiObj.has("geocoder"))
						location.setGeocoder(poiObj.getString("geocoder"));
					
					location.setLatitude(poiObj.getDouble("lat"));
					location.setLongitude(poiObj.getDouble("lng"));
				}else{
					location.setLocationName(context.getString(R.string.fm_profile_default_location_name));
				}
				
				
				Log.d("poiObj " + i, location.getLocationName());
				locationList.add(location);
			}
			
			
			
			
		} else {
			setOK(false);
		}
	}// Response Login Constructor
	
	//getter
	public User getUser() {
		return user;
	}

	public String getUserString() {
		return userString;
	}

	public String getMessage() {
		return message;
	}
	
	public ArrayList<LocationImpl> getLocationList() {
		return locationList;
	}
	
}
