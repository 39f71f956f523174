/*
 * Parses one news item from a JSON object into a serializable value with read-only getters. Absent
 * or JSON-null keys leave strings null and numbers 0. The image lists are the exception: they are
 * always created, and stay empty instead.
 */
package calrorel.spt.fm995.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String text;
	private String author;
	private String time;
	private String type;

	private ArrayList<String> images;
	private ArrayList<String> imagesThumbnail;

	private float lat;
	private float lng;
	private float distance;

	private String vdo;
	private String vdoThumb;

	/**
	 * isNull is true both for a missing key and for an explicit JSON null, so either case skips
	 * the getter that would otherwise throw.
	 */
	public News(JSONObject jsonObject) throws JSONException {

		if (!jsonObject.isNull("id"))
			this.id = jsonObject.getString("id");
		if (!jsonObject.isNull("text"))
			this.text = jsonObject.getString("text");
		if (!jsonObject.isNull("author"))
			this.author = jsonObject.getString("author");
		if (!jsonObject.isNull("time"))
			this.time = jsonObject.getString("time");
		if (!jsonObject.isNull("type"))
			this.type = jsonObject.getString("type");

		// Created before the check so getImages never returns null; with no "images" key it is
		// simply empty.
		this.images = new ArrayList<String>();
		if (!jsonObject.isNull("images")) {
			JSONArray images = jsonObject.getJSONArray("images");
			for (int i = 0; i < images.length(); i++) {
				this.images.add(images.getString(i));
			}
		}

		// Same rule as images: an empty list, not null, when "images_thumb" is absent.
		this.imagesThumbnail = new ArrayList<String>();
		if (!jsonObject.isNull("images_thumb")) {
			JSONArray images_thumb = jsonObject.getJSONArray("images_thumb");
			for (int i = 0; i < images_thumb.length(); i++) {
				this.imagesThumbnail.add(images_thumb.getString(i));
			}
		}

		// Once "location" is present, "lat" and "lng" are required and getDouble throws
		// JSONException if either is missing; "distance" is optional and stays 0.
		if (!jsonObject.isNull("location")) {
			JSONObject locationObj = jsonObject.getJSONObject("location");
			// JSON doubles are narrowed to float here.
			this.lat = (float) locationObj.getDouble("lat");
			this.lng = (float) locationObj.getDouble("lng");
			if (!locationObj.isNull("distance")) {
				this.distance = (float) locationObj.getDouble("distance");
			}
		}

		if (!jsonObject.isNull("vdo")) {
			this.vdo = jsonObject.getString("vdo");
		}
		if (!jsonObject.isNull("vdo_thumb")) {
			this.vdoThumb = jsonObject.getString("vdo_thumb");
		}
	}

	public String getID() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getAuthor() {
		return author;
	}

	public String getTime() {
		return time;
	}

	public String getType() {
		return type;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public ArrayList<String> getImagesThumbnail() {
		return imagesThumbnail;
	}

	public float getLat() {
		return lat;
	}

	public float getLng() {
		return lng;
	}

	public float getDistance() {
		return distance;
	}

	public String getVdo() {
		return vdo;
	}

	public String getVdoThumb() {
		return vdoThumb;
	}

}
