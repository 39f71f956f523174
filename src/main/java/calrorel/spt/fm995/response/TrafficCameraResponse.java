/*
 * Parses a camera status reply into camera records, the list of active reference ids, an alive
 * count, and a revoke flag with its key. All of it is read only when status equals ok, ignoring
 * case. On any other status both lists stay null and the scalar fields keep their defaults, so
 * isOK should be checked first.
 */
package calrorel.spt.fm995.response;

import java.util.ArrayList;

import calrorel.spt.fm995.model.TrafficCamera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficCameraResponse extends BaseResponse{

	private ArrayList<TrafficCamera> responseCameras;
	private ArrayList<String> responseActiveRefIds;
	private int responseAlive;
	private boolean responseRequestRevoke;
	private String responseRovokeKey;

	public TrafficCameraResponse(String jsonAsString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonAsString);

		if (jsonObject.getString("status").equalsIgnoreCase("ok")) {

			responseCameras = new ArrayList<TrafficCamera>();
			responseActiveRefIds = new ArrayList<String>();

			responseAlive = jsonObject.getInt("alive_num");

			// Only the integer 1 means revoke requested; any other value, such as 0 or 2, gives
			// false.
			responseRequestRevoke = jsonObject.getInt("cctv_revoke") == 1;
			responseRovokeKey = jsonObject.getString("cctv_revoke_key");

			JSONArray activeArray = jsonObject.getJSONArray("alive");
			if (activeArray != null) {
				for (int i=0; i< activeArray.length(); i++){
					String activeRefId = activeArray.getString(i);
					responseActiveRefIds.add(activeRefId);
				}
			}
			
			// alive_num, cctv_revoke, cctv_revoke_key and alive are required and throw when
			// missing, but cctv_data may be absent or null, which leaves an empty camera list.
			if (!jsonObject.isNull("cctv_data")){
				JSONArray cameraArray = jsonObject.getJSONArray("cctv_data");
				if (cameraArray != null) {
					for (int i=0; i< cameraArray.length(); i++){
						TrafficCamera camera = new TrafficCamera(cameraArray.getJSONObject(i));
						responseCameras.add(camera);
					}
				}
			}

			setOK(true);
		} else {
			setOK(false);
		}
	}

	public ArrayList<TrafficCamera> getResponseCameras() {
		return responseCameras;
	}

	public ArrayList<String> getResponseActiveRefIds() {
		return responseActiveRefIds;
	}

	public int getResponseAlive() {
		return responseAlive;
	}

	public boolean isResponseRequestRevoke() {
		return responseRequestRevoke;
	}

	public String getResponseRovokeKey() {
		return responseRovokeKey;
	}

}
