/*
 * Carries out each ApiClient call in three steps. url() builds the full address with the form's
 * values as an encoded query. A BaseApiClient method (getContent, postContent, postUpdateProfile
 * or postUpdatePoi) makes the request and returns the body, or null on failure. reply() turns that
 * null into an IOException before the matching response class parses the JSON. getLocationName and
 * poiUpdate differ: they report a failed request as null instead of throwing.
 */
package calrorel.spt.fm995.client;

import android.content.Context;

import com.fenronia.framework.client.BaseApiClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.form.ChangePasswordForm;
import calrorel.spt.fm995.form.LoginForm;
import calrorel.spt.fm995.form.NewsBodyForm;
import calrorel.spt.fm995.form.RegisterForm;
import calrorel.spt.fm995.form.RequestLISForm;
import calrorel.spt.fm995.form.ShareForm;
import calrorel.spt.fm995.form.TrafficCameraForm;
import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.User;
import calrorel.spt.fm995.response.GoogleAPISearchPlacesResponse;
import calrorel.spt.fm995.response.LoginResponse;
import calrorel.spt.fm995.response.NewsBodyResponse;
import calrorel.spt.fm995.response.NewsResponse;
import calrorel.spt.fm995.response.RegisterResponse;
import calrorel.spt.fm995.response.RequestLISResponse;
import calrorel.spt.fm995.response.StatusResponse;
import calrorel.spt.fm995.response.TrafficCameraResponse;
import calrorel.spt.fm995.utils.LogUtils;

import org.json.JSONException;

/**
 * Builds each request from its form, sends it to Config.ServerUrl() through BaseApiClient and
 * parses the reply with its response class.
 */
public class ApiClientImpl extends BaseApiClient implements ApiClient {

	/**
	 * Log tag for every reply body that reply() writes to the log.
	 */
	static String TAG = "ApiClientImpl";

	@Override
	public LoginResponse login(Context context, LoginForm form) throws IOException, JSONException {
		// The credentials and the token travel as query parameters of the URL.
		String url = url("/api/login", "username", form.getLoginUsername(),
				"password", form.getLoginPassword(), "token", form.getLoginTokenId());
		return new LoginResponse(context, reply(getContent(url)));
	}

	@Override
	public RegisterResponse register(RegisterForm form) throws IOException, JSONException {
		String url = url("/api/register", "username", form.getUsername(), "password", form.getPassword(),
				"firstname", form.getFirstname(), "lastname", form.getLastname(),
				"email", form.getEmail(), "mobile", form.getMobile());
		return new RegisterResponse(reply(getContent(url)));
	}

	@Override
	public StatusResponse forgetPassword(String email) throws IOException, JSONException {
		return new StatusResponse(reply(getContent(url("/api/forgetpassword", "email", email))));
	}

	@Override
	public StatusResponse changePassword(ChangePasswordForm form) throws IOException, JSONException {
		// The form's username holds the user id (see ChangePasswordController).
		String url = url("/api/changepassword", "user_id", form.getLoginUsername(),
				"current_password", form.getCurrentPassword(), "new_password", form.getLoginNewPassword());
		return new StatusResponse(reply(getContent(url)));
	}

	@Override
	public RegisterResponse updateProfile(User user) throws IOException, JSONException {
		// A profile update is answered in the same shape as a registration, so the reply is parsed
		// as a RegisterResponse.
		String url = url("/api/profile", "user_id", user.getUserId(), "username", user.getUserUsername(),
				"firstname", user.getUserFirstname(), "lastname", user.getUserLastname(),
				"email", user.getUserEmail(), "mobile", user.getUserMobile());
		// An empty image path sends the fields alone.
		return new RegisterResponse(reply(postUpdateProfile(url, user.getUserImage())));
	}

	@Override
	public String getLocationName(Context context, LocationImpl location) {
		// Reverse geocoding uses the same /maps/geocode path as searchLocationByName, but sends
		// latlng instead of address. E.g. 13.7563, 100.5018 is sent as
		// latlng=13.756300%2C100.501800, because URLEncoder encodes the comma.
		String url = url("/maps/geocode", "latlng", coordinate(location.getLatitude()) + ","
				+ coordinate(location.getLongitude()));
		String content = getContent(url);
		// reply() is not used here, so a failed request returns null instead of throwing. A parse
		// error is also caught below, so the caller only ever gets an address or null.
		if (content == null) {
			return null;
		}
		try {
			GoogleAPISearchPlacesResponse response = new GoogleAPISearchPlacesResponse(content);
			// Only the first result is used, and only when the response reports OK.
			if (response.isOK() && response.getLocation().size() > 0) {
				return response.getLocation().get(0).getLocationName();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public GoogleAPISearchPlacesResponse searchLocationByName(String placeName) throws IOException, JSONException {
		return new GoogleAPISearchPlacesResponse(reply(getContent(url("/maps/geocode", "address", placeName))));
	}

	@Override
	public StatusResponse poiUpdate(Context context, User user, ArrayList<LocationImpl> locationList) throws JSONException {
		// reply() is not used here either: a missing body becomes a null response, while bad JSON
		// still throws.
		String content = postUpdatePoi(context, url("/api/poi", "user_id", user.getUserId()), locationList);
		return (content == null) ? null : new StatusResponse(content);
	}

	@Override
	public StatusResponse share(ShareForm form, AsyncTaskImpl<Void, Integer, StatusResponse> asynctask) throws IOException, JSONException {
		LocationImpl location = form.getShareLocation();
		String url;
		// Without a location the share carries only the author and the message. With one it also
		// sends the place name and both coordinates.
		if (location != null) {
			url = url("/api/share", "author", form.getShareAuthor(), "message", form.getShareMessage(),
					"location_name", location.getLocationName(),
					"lat", coordinate(location.getLatitude()), "lng", coordinate(location.getLongitude()));
		} else {
			url = url("/api/share", "author", form.getShareAuthor(), "message", form.getShareMessage());
		}
		// The image paths, the video path and the task all go to postContent, which can report
		// upload progress through the task.
		return new StatusResponse(reply(postContent(url, form.getShareImagePaths(), form.getShareVideoPath(), asynctask)));
	}

	@Override
	public NewsResponse getNews(String timestamp, LocationImpl location, int offset) throws IOException, JSONException {
		// The timestamp is sent exactly as given. The location must not be null, because its
		// coordinates are read unconditionally.
		String url = url("/api/news", "timestamp", timestamp, "offset", Integer.toString(offset),
				"lat", coordinate(location.getLatitude()), "lng", coordinate(location.getLongitude()));
		return new NewsResponse(reply(getContent(url)));
	}

	@Override
	public NewsResponse getNewsMarker() throws IOException, JSONException {
		return new NewsResponse(reply(getContent(url("/api/newsmap"))));
	}

	@Override
	public NewsBodyResponse getNewsBody(NewsBodyForm form) throws IOException, JSONException {
		// The location is optional here, unlike in getNews.
		LocationImpl location = form.getNewsLocation();
		String url;
		if (location != null) {
			url = url("/api/newsmapdetail", "id", form.getNewsId(),
					"lat", coordinate(location.getLatitude()), "lng", coordinate(location.getLongitude()));
		} else {
			url = url("/api/newsmapdetail", "id", form.getNewsId());
		}
		return new NewsBodyResponse(reply(getContent(url)));
	}

	@Override
	public TrafficCameraResponse getTrafficCamera(TrafficCameraForm form) throws IOException, JSONException {
		String url = url("/api/cctv", "version", form.getCameraVersion(), "revoke_key", form.getCameraRevokeKey());
		return new TrafficCameraResponse(reply(getContent(url)));
	}

	@Override
	public RequestLISResponse requestLISSession(RequestLISForm form) throws IOException, JSONException {
		String url = url("/api/lis", "user_id", form.getLisUserId(),
				"cell_id", Integer.toString(form.getLisCellId()),
				"mnc_index", Integer.toString(form.getLisNetworkCodeIndex()),
				"lat", coordinate(form.getLisLatitude()), "lng", coordinate(form.getLisLongitude()));
		return new RequestLISResponse(reply(getContent(url)));
	}

	/**
	 * Server URL of the path with the given name/value pairs as a UTF-8 query; null values are
	 * sent empty.
	 */
	static String url(String path, String... namesAndValues) {
		// Example: url("/api/forgetpassword", "email", "a b@c") gives ServerUrl() +
		// "/api/forgetpassword?email=a+b%40c". Names are appended unencoded, so they must already
		// be plain query names.
		StringBuilder url = new StringBuilder(Config.ServerUrl()).append(path);
		try {
			// Pairs are read two at a time. A trailing name without a value is dropped, and with
			// no pairs no '?' is added.
			for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
				url.append(i == 0 ? '?' : '&').append(namesAndValues[i]).append('=');
				String value = namesAndValues[i + 1];
				url.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
		return url.toString();
	}

	static String coordinate(double value) {
		// Six decimals with Locale.US: 100.5 becomes "100.500000", and the decimal separator stays
		// a point even where the device locale would use a comma.
		return String.format(Locale.US, "%.6f", value);
	}

	/**
	 * BaseApiClient gives null when the request failed; that is reported as an IOException.
	 */
	static String reply(String content) throws IOException {
		if (content == null) {
			throw new IOException("No reply from " + Config.ServerUrl());
		}
		// Every successful reply body is logged before it is parsed.
		LogUtils.d(TAG, content);
		return content;
	}
}
