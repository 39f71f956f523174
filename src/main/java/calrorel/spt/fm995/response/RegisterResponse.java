/*
 * Parses a registration reply into a server message, the user object and the user's raw JSON text.
 * The message is required whatever the status. The user is read only when status equals ok,
 * ignoring case; otherwise user and userString stay null and isOK is false.
 */
package calrorel.spt.fm995.response;

import calrorel.spt.fm995.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterResponse extends BaseResponse{
	
	/*
	 * message
	 */
	private String message = "";
	
	/*
	 * userString
	 */
	
	private String userString;
	
	/*
	 * user
	 */
	private User user;
	
	//constructor
	public RegisterResponse(String jsonAsString) throws JSONException{
		JSONObject jsonObject = new JSONObject(jsonAsString);
		message = jsonObject.getString("message");
		
		if(jsonObject.getString("status").equalsIgnoreCase("ok")){
			JSONObject userObject = jsonObject.getJSONObject("user");
			
			User userResponse = new User(userObject);
			if(userResponse != null){
				this.userString = userObject.toString();
				this.user = userResponse;
				setOK(true);
			}
			
		}else{
			setOK(false);
		}
	}
	
	
	//getter
	public User getUser(){
		return user;
	}
	
	public String getUserString(){
		return userString;
	}
	
	public String getMessage(){
		return message;
	}

}
