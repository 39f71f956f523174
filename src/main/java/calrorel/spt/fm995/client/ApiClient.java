/*
 * Declares every server operation the app performs: login and account changes, place lookup, saved
 * places, sharing, news, traffic cameras and LIS sessions. Each method blocks until the reply has
 * arrived and been parsed, so callers run it inside a background task.
 */
package calrorel.spt.fm995.client;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.form.ChangePasswordForm;
import calrorel.spt.fm995.form.LoginForm;
import calrorel.spt.fm995.form.NewsBodyForm;
import calrorel.spt.fm995.form.RegisterForm;
import calrorel.spt.fm995.form.RequestLISForm;
import calrorel.spt.fm995.form.ShareForm;
import calrorel.spt.fm995.form.TrafficCameraForm;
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

import org.json.JSONException;

/**
 * The app's server calls, looked up as "apiClient". Each throws IOException when no reply came
 * and JSONException when the reply cannot be parsed.
 */
public interface ApiClient {

	/**
	 * The context is passed on to LoginResponse, which is built from the reply.
	 */
	LoginResponse login(Context context, LoginForm form) throws IOException, JSONException;

	RegisterResponse register(RegisterForm form) throws IOException, JSONException;

	StatusResponse forgetPassword(String email) throws IOException, JSONException;

	StatusResponse changePassword(ChangePasswordForm form) throws IOException, JSONException;

	RegisterResponse updateProfile(User user) throws IOException, JSONException;

	/**
	 * Reverse geocoding: the address of the first result, or null when there is none.
	 */
	String getLocationName(Context context, LocationImpl location);

	/**
	 * Forward geocoding of a free-text place name. Unlike getLocationName, a failure here is
	 * thrown rather than turned into null.
	 */
	GoogleAPISearchPlacesResponse searchLocationByName(String placeName) throws IOException, JSONException;

	/**
	 * Sends the saved places of the user; null when no reply came.
	 */
	StatusResponse poiUpdate(Context context, User user, ArrayList<LocationImpl> locationList) throws JSONException;

	/**
	 * The task is handed to the upload so that it can publish progress through publishProgresss
	 * while the images and video are sent.
	 */
	StatusResponse share(ShareForm form, AsyncTaskImpl<Void, Integer, StatusResponse> asynctask) throws IOException, JSONException;

	/**
	 * One page of the feed, starting at offset, holding only items up to the timestamp (ms).
	 */
	NewsResponse getNews(String timestamp, LocationImpl location, int offset) throws IOException, JSONException;

	/**
	 * The news items for the map, fetched with no location and no paging.
	 */
	NewsResponse getNewsMarker() throws IOException, JSONException;

	NewsBodyResponse getNewsBody(NewsBodyForm form) throws IOException, JSONException;

	TrafficCameraResponse getTrafficCamera(TrafficCameraForm form) throws IOException, JSONException;

	/**
	 * Sends the user, the cell and the coordinates from the form and parses the session reply.
	 */
	RequestLISResponse requestLISSession(RequestLISForm form) throws IOException, JSONException;
}
