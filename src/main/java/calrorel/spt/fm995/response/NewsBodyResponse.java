/*
 * Parses one news detail from the newsmapdetail object; isOK is true only when that key is present
 * and not JSON null.
 */
package calrorel.spt.fm995.response;

import java.util.ArrayList;

import calrorel.spt.fm995.model.News;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsBodyResponse extends BaseResponse {

	private ArrayList<News> responseNews;

	public NewsBodyResponse(String jsonAsString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonAsString);

		// Created before the check, so getResponseNews is never null and is empty on failure.
		responseNews = new ArrayList<>();

		if (!jsonObject.isNull("newsmapdetail")) {
			News news = new News(jsonObject.getJSONObject("newsmapdetail"));
			responseNews.add(news);
			setOK(true);
		} else {
			// parse false
			setOK(false);
		}

	}

	public ArrayList<News> getResponseNews() {
		return responseNews;
	}
}
