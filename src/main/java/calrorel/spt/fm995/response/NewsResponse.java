/*
 * Parses a list of news items from either newslist or newsmap, preferring newslist when both are
 * present. isOK is set true once parsing finishes whatever the content, so an absent list yields
 * an empty result rather than a failure.
 */
package calrorel.spt.fm995.response;

import java.util.ArrayList;

import calrorel.spt.fm995.model.News;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsResponse extends BaseResponse {

	String TAG = "NewsResponse";

	private ArrayList<News> responseNews;
	boolean isEndofQuery = false;
	
	public NewsResponse(String jsonAsString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonAsString);

		responseNews = new ArrayList<News>();
		JSONArray newsArray = null;
		if (!jsonObject.isNull("newslist")) {
			// end_of_query is required only alongside newslist; with newsmap it keeps its default
			// false.
			isEndofQuery = jsonObject.getBoolean("end_of_query");
			newsArray = jsonObject.getJSONArray("newslist");
		}else if(!jsonObject.isNull("newsmap")){
			newsArray = jsonObject.getJSONArray("newsmap");
		}

		if (newsArray != null) {
			for (int i = 0; i < newsArray.length(); i++) {
				News news = new News(newsArray.getJSONObject(i));
				responseNews.add(news);
			}
		}

		setOK(true);
	}

	public ArrayList<News> getResponseNews() {
		return responseNews;
	}
	
	public boolean getIsEndofQuery(){
		return isEndofQuery;
	}
}
