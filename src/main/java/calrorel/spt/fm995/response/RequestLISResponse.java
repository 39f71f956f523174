/*
 * Sets isOK from the status field alone, true when it equals ok ignoring case; no other field is
 * read.
 */
package calrorel.spt.fm995.response;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLISResponse extends BaseResponse{
	
	String TAG = "RequestLISResponse";

	// constructor
	public RequestLISResponse(String jsonAsString) throws JSONException {

		JSONObject jsonObject = new JSONObject(jsonAsString);

		if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
			setOK(true);
		} else {
			setOK(false);
		}
	}
	
}
