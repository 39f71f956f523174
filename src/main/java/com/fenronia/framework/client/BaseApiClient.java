/*
 * Base for clients that call a server through Apache HttpClient. It offers a plain GET, a
 * multipart upload of re-encoded JPEG images plus an optional video, a profile picture upload, and
 * a form POST of location points as JSON. Each method builds a new DefaultHttpClient and returns
 * the response body as a string, or null after printing the stack trace when the request fails.
 * The two multipart methods share lastPercent and totalSize with their progress listeners. They
 * reset lastPercent at the start and set totalSize once all parts are added, so overlapping calls
 * on one instance read and write the same two values.
 */
package com.fenronia.framework.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import fm995.g95route.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.response.StatusResponse;
import calrorel.spt.fm995.utils.CustomMultiPartEntity;
import calrorel.spt.fm995.utils.ImageUtils;
import calrorel.spt.fm995.utils.LogUtils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseApiClient {
	/**
	 * Returns the whole response body decoded by EntityUtils, whatever the status code; null only
	 * if an exception is caught.
	 */
	protected String getContent(String requestURL) {
		HttpGet httpRequest = new HttpGet(requestURL);
		String content = null;
		
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			content = EntityUtils.toString(httpResponse.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Sends the images as parts files[0], files[1] and so on, and the video as vdofile[0],
	 * reporting upload progress in whole percents through the given task.
	 */
	protected String postContent(String url, List<String> shareImagePaths,
			String shareVideoPath,
			final AsyncTaskImpl<Void, Integer, StatusResponse> asynctask) {
		String responseBody = null;
		lastPercent = 0;
		
		try {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);

			CustomMultiPartEntity reqEntity = new CustomMultiPartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE,
					new CustomMultiPartEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
							// The percentage is scaled from bytes sent against totalSize, e.g. 512
							// of 2048 bytes gives 0.25 * 100 = 25.
							int currentPercent = (int) (((float) num / totalSize) * 100);

							// Progress is published only when it rises, so each percentage is
							// reported at most once per request and repeats or drops are ignored.
							if (currentPercent > lastPercent) {
								asynctask.publishProgresss(currentPercent);
								lastPercent = currentPercent;
								Log.d("lastPercent", lastPercent + "");
							}
						}
					});

			// Each image is decoded and then re-compressed as JPEG at quality 70; the part's file
			// name is the full source path.
			for (int i = 0; i < shareImagePaths.size(); i++) {
				Bitmap bitmap = ImageUtils.getInstance().getBitmapFromPath(
						shareImagePaths.get(i));

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
				byte[] data = bos.toByteArray();
				ByteArrayBody bab = new ByteArrayBody(data,
						shareImagePaths.get(i));

				reqEntity.addPart("files" + "[" + i + "]" , bab);
			}
			
			// An empty path means no video; the path must not be null, since equals is called on
			// it.
			if (!shareVideoPath.equals("")) {
				FileBody filebodyVideo = new FileBody(new File(shareVideoPath));
				
				LogUtils.d("shareVideoPath", shareVideoPath);
				
				reqEntity.addPart("vdofile[0]", filebodyVideo);
			}
			
			// Read after every part is added, so the listener divides by the full body length.
			totalSize = reqEntity.getContentLength();
			LogUtils.d("totalSize", totalSize + "");
			
			// With no images and no video, the POST is sent with no body at all.
			if (shareImagePaths.size() > 0 || !shareVideoPath.equals("")) {
				httppost.setEntity(reqEntity);
			}

			HttpResponse httpResponse = httpclient.execute(httppost);
			responseBody = EntityUtils.toString(httpResponse.getEntity());
			
			// The status code is only logged; an error response body is returned just like a
			// success.
			LogUtils.d(LoggerTag, "StatusCode: " + httpResponse.getStatusLine().getStatusCode());
			LogUtils.d(LoggerTag, responseBody);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return responseBody;
	}
	
	/**
	 * Uploads one re-encoded JPEG as the part named image. Its listener only logs progress and
	 * publishes nothing, and any exception, not just I/O, yields null.
	 */
	protected String postUpdateProfile(String url, String profilePicPath) {

		String responseBody = null;
		lastPercent = 0;

		try {

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);

			CustomMultiPartEntity reqEntity = new CustomMultiPartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE,
					new CustomMultiPartEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
							int currentPercent = (int) (((float) num / totalSize) * 100);

							if (currentPercent > lastPercent) {
								lastPercent = currentPercent;
								LogUtils.d("lastPercent", lastPercent + "");
							}
						}
					});
			
			// An empty path sends a POST with no body, and totalSize keeps its value from any
			// earlier call.
			if (!profilePicPath.equals("")) {
				Bitmap bitmap = ImageUtils.getInstance().getBitmapFromPath(profilePicPath);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
				byte[] data = bos.toByteArray();
				ByteArrayBody bab = new ByteArrayBody(data, profilePicPath);
				
				reqEntity.addPart("image", bab);
				
				totalSize = reqEntity.getContentLength();
				
				httppost.setEntity(reqEntity);
			}
			
			HttpResponse response = httpClient.execute(httppost);
			responseBody = EntityUtils.toString(response.getEntity());
			
			LogUtils.d(LoggerTag, "StatusCode: " + response.getStatusLine().getStatusCode());
			LogUtils.d(LoggerTag, responseBody);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return responseBody;
	}
	
	/**
	 * Builds {"poi":[...]} with one entry per list element, in order, and posts it as the
	 * URL-encoded UTF-8 form field poi.
	 */
	protected String postUpdatePoi(Context context, String url, ArrayList<LocationImpl> locationList){
		JSONObject locationJObj = new JSONObject();	
		JSONArray locationsJArray = new JSONArray();
		
		try {
			for (int i = 0; i < locationList.size(); i++) {
				LocationImpl location = locationList.get(i);
				// A null element also yields an empty object, so the array length always equals
				// the list size.
				JSONObject poi = new JSONObject();

				// the default location is sent as an empty entry
				if (location != null && !location.getLocationName().equals(context.getString(R.string.fm_profile_default_location_name))) {
					poi.put("name", location.getLocationName());
					poi.put("geocoder", location.getGeocoder());
					poi.put("lat", location.getLatitude());
					poi.put("lng", location.getLongitude());
				}

				locationsJArray.put(poi);
			}
			
			locationJObj.put("poi", locationsJArray);
			LogUtils.d("locationJObj", locationJObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String responseBody = null;
		HttpPost httppost = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient();
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

		try {
			nameValuePair.add(new BasicNameValuePair("poi", locationJObj.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
		
			HttpResponse response = httpClient.execute(httppost);
			responseBody = EntityUtils.toString(response.getEntity());
		
			LogUtils.d(LoggerTag, responseBody);
		
		} catch (Exception e) {
			e.printStackTrace();
		}

		return responseBody;
	}

	/** * Common Variable Begin **/
	private String LoggerTag = "_debug";
	
	/**
	 * Highest percentage reported so far in the current multipart upload.
	 */
	int lastPercent;
	/**
	 * Byte length of the multipart body being sent; used as the divisor for progress.
	 */
	long totalSize;
	/** * Common Variable End **/
	
}
