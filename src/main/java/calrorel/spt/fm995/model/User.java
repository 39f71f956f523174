/*
 * Maps one JSON member object onto string fields in the constructor, each key read through read,
 * so a missing key and a JSON null both leave the field null. The picture field differs: it starts
 * as "" and keeps that value when its key is absent or null.
 */
package calrorel.spt.fm995.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Member built from the server's "user" object, the same JSON that is stored under "user" in the
 * preferences. A null object gives an empty user to fill through the setters.
 */
public class User {

	static final String KEY_ID = "id";
	static final String KEY_USERNAME = "username";
	static final String KEY_FIRSTNAME = "firstname";
	static final String KEY_LASTNAME = "lastname";
	static final String KEY_EMAIL = "email";
	static final String KEY_MOBILE = "mobile";
	static final String KEY_IMAGE = "image";
	static final String KEY_IMAGE_THUMB = "image_thumb";
	static final String KEY_TRS_NUMBER = "trs_number";

	private String userId;
	private String userUsername;
	private String userFirstname;
	private String userLastname;
	private String userEmail;
	private String userMobile;
	/**
	 * "" when the user has no picture; the profile screens compare it with "".
	 */
	private String userImage = "";
	/**
	 * Has no setter: it is filled only from the JSON and stays null without it.
	 */
	private String userImageThumbnail;
	/**
	 * Stays null when the server sends no member number.
	 */
	private String userTRSNumber;

	/**
	 * A null object returns before any field is read, leaving every field null except userImage,
	 * which stays "". A missing key throws no JSONException, because each key is checked with
	 * isNull first.
	 */
	public User(JSONObject object) throws JSONException {
		if (object == null) {
			return;
		}
		userId = read(object, KEY_ID);
		userUsername = read(object, KEY_USERNAME);
		userFirstname = read(object, KEY_FIRSTNAME);
		userLastname = read(object, KEY_LASTNAME);
		userEmail = read(object, KEY_EMAIL);
		userMobile = read(object, KEY_MOBILE);
		// Checked here rather than through read so that an absent or null picture keeps the ""
		// default instead of becoming null.
		if (!object.isNull(KEY_IMAGE)) {
			userImage = object.getString(KEY_IMAGE);
		}
		userImageThumbnail = read(object, KEY_IMAGE_THUMB);
		userTRSNumber = read(object, KEY_TRS_NUMBER);
	}

	private static String read(JSONObject object, String key) throws JSONException {
		// Android's getString coerces values that are not strings to text, so "id": 42 is read as
		// "42".
		return object.isNull(key) ? null : object.getString(key);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserUsername() {
		return userUsername;
	}

	public void setUserUsername(String userUsername) {
		this.userUsername = userUsername;
	}

	public String getUserFirstname() {
		return userFirstname;
	}

	public void setUserFirstname(String userFirstname) {
		this.userFirstname = userFirstname;
	}

	public String getUserLastname() {
		return userLastname;
	}

	public void setUserLastname(String userLastname) {
		this.userLastname = userLastname;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserMobile() {
		return userMobile;
	}

	public void setUserMobile(String userMobile) {
		this.userMobile = userMobile;
	}

	public String getUserImage() {
		return userImage;
	}

	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}

	public String getUserImageThumbnail() {
		return userImageThumbnail;
	}

	public String getUserTRSNumber() {
		return userTRSNumber;
	}

}
