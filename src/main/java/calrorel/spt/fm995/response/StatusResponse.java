/*
 * Builds a reply from its JSON text in the constructor; text that is not a JSON object, or lacks
 * "message" or "status", throws JSONException.
 */
package calrorel.spt.fm995.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply that carries only a status and a message.
 */
public class StatusResponse extends BaseResponse {

	private String message;

	public StatusResponse(String jsonAsString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonAsString);
		// Like the other replies: "message" is required and "ok", in any letter case, is success.
		message = jsonObject.getString("message");

		// Any other status, such as "error", marks the reply as failed.
		if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
			setOK(true);
		} else {
			setOK(false);
		}
	}

	public String getMessage() {
		return message;
	}

}
