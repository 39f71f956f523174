/*
 * Shows one news item in full: its title, time, text, images and video thumbnail. The News arrives
 * in the fragment arguments. If it already has text, it is rendered at once; otherwise
 * GetNewsBodyTask fetches the body through ApiClient using the item's ID and the last known
 * location, and the first news in the response is rendered. The shown item is also handed to
 * NewsController and, when it exists, to MapInfoController. Tapping an image opens a full-screen
 * image viewer, and tapping the thumbnail opens the video player.
 */
package calrorel.spt.fm995.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvoto.videoplayer.VideoPlayer;

import fm995.g95route.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.form.NewsBodyForm;
import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.manager.UserLocation;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.News;
import calrorel.spt.fm995.response.NewsBodyResponse;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.ToastHelper;
import calrorel.spt.fm995.views.ImageFromInternetView;

public class NewsViewerController extends BaseController {

    String TAG = "News-screen";
    public News news;
    public static String EXTRA_TAG_NEWS = "extra_tag_news";
    TextView textViewTitle;
    TextView textViewTime;
    TextView textViewText;
    LinearLayout newsImageView;
    LinearLayout imageContainer;
    public boolean isFromMap = false;
    ProgressBar loading_pgb;
    GetNewsBodyTask getNewsBodyTask;
    int width, height;
    /**
     * Set in onCreateView; instance() throws before that, and isInstanciated lets callers check
     * first.
     */
    static NewsViewerController instance;

    public NewsViewerController() {
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static NewsViewerController instance() {
        if (instance == null) {
            throw new RuntimeException("NewsViewerController not instantiated yet");
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.view_controller_news_info, container, false);
        instance = this;
        textViewTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
        textViewTime = (TextView) rootView.findViewById(R.id.textViewTime);
        textViewText = (TextView) rootView.findViewById(R.id.textViewText);
        imageContainer = (LinearLayout) rootView.findViewById(R.id.newsImageContainer);
        newsImageView = (LinearLayout) rootView.findViewById(R.id.newsImageView);

        loading_pgb = (ProgressBar) rootView.findViewById(R.id.loading_pgb);

        news = (News) getArguments().getSerializable(EXTRA_TAG_NEWS);
        // Registered with NewsController using the object taken from the arguments.
        NewsController.instance().setSelectedNews(news);
        // A missing flag counts as false.
        isFromMap = getArguments().getBoolean("isFromMap", false);
        width = (int) (PrefManager.getScreenWidth(getActivity()) * 0.90);
        height = (width * 3) / 4;
        // When the text is null, the body is requested by news ID and location, and rendering
        // waits for the result.
        if (news.getText() != null) {
            prepareNews(news);
            MainController.instance.invalidateOptionsMenu();
        } else {
            NewsBodyForm newsBodyForm = new NewsBodyForm();
            newsBodyForm.setNewsId(news.getID());
            LocationImpl location = UserLocation.getInstance(getActivity()).getLastKnownLocation();
            newsBodyForm.setNewsLocation(location);
            getNewsBody(newsBodyForm);
        }

        sendDatatoAnalytic(TAG);

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (getNewsBodyTask != null && !getNewsBodyTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            getNewsBodyTask.cancel(true);
            getNewsBodyTask = null;
        }
        super.onDestroy();
    }

    void getNewsBody(NewsBodyForm newsBodyForm) {
        // The spinner stays visible until onReceivedResult hides it, on success or failure.
        loading_pgb.setVisibility(View.VISIBLE);
        getNewsBodyTask = new GetNewsBodyTask(newsBodyForm);
        getNewsBodyTask.execute();
    }

    private class GetNewsBodyTask extends AsyncTaskImpl<Void, Void, NewsBodyResponse> {
        final NewsBodyForm newsBodyForm;

        public GetNewsBodyTask(NewsBodyForm newsBodyForm) {
            this.newsBodyForm = newsBodyForm;
        }

        @Override
        public NewsBodyResponse doInBackgroundImpl(Void... params) {
            NewsBodyResponse newsBody = null;
            try {

            	// ApiClient is looked up by name from the ServiceLocator on the background thread;
            	// any exception leaves newsBody null.
            	ApiClient apiClient = ServiceLocator.getInstance().getService("apiClient", ApiClient.class);
            	newsBody = apiClient
                        .getNewsBody(newsBodyForm);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return newsBody;
        }

        @Override
        public void onReceivedResult(NewsBodyResponse result) {
            if (result != null) {
                // Only the first news in the response is used, and it replaces the field, so later
                // use of news sees the fetched item.
                news = result.getResponseNews().get(0);
                prepareNews(news);
            } else {
                ToastHelper.show(getActivity(),
                        R.string.fm_error_please_check_your_internet_connection);
            }
            loading_pgb.setVisibility(View.GONE);
        }
    }

    private void prepareNews(News news) {
    	if (news == null) {
    		Log.d(TAG, "news == null");
    	} else {
	        // The title view shows the news type field.
	        textViewTitle.setText(news.getType());
	
	        // A time the parser rejects leaves the time view as it was.
	        try {
				textViewTime.setText(getDateToText(news.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
	
			// Keeps the map screen's selection in step when that screen exists.
			if (MapInfoController.instance != null)
				MapInfoController.instance.selectedNews = news;
	
			textViewText.setText(news.getText());
            ArrayList<String> images = news.getImages();
	
			if (images != null && images.size() > 0) {
				newsImageView.setVisibility(View.VISIBLE);
				// Old views are cleared first so a second render does not stack images.
				imageContainer.removeAllViews();
	
				for (int i = 0; i < images.size(); i++) {
					final int position = i;
					final String imgPath = images.get(i);
	
					ImageFromInternetView img = new ImageFromInternetView(getActivity(),
							imgPath, false, ImageView.ScaleType.FIT_CENTER);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							width, height);
					// Every image after the first gets a 10 dp left margin; all images use the 90%
					// width and 4:3 height set in onCreateView.
					if (position > 0) {
						params.setMargins((int) TypedValue.applyDimension(
	                            TypedValue.COMPLEX_UNIT_DIP, 10, 
	                            getActivity().getResources().getDisplayMetrics()), 0, 0, 0);
					}
					img.image_container.setLayoutParams(params);
	
					// imgPath is a final copy made per loop pass, so each click opens its own URL.
					img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							Bundle b = new Bundle();
							b.putString("img_url", imgPath);
							Intent imageViewer = new Intent(getActivity(), ImageViewerController.class);
							imageViewer.putExtras(b);
							startActivity(imageViewer);
							}
					});
	
					imageContainer.addView(img);
				}
			} else {
				newsImageView.setVisibility(View.GONE);
			}
	
	        // A video thumbnail replaces any images: the container is cleared, only the thumbnail
	        // is added, and the section is shown even when there are no images.
	        if (news.getVdoThumb() != null) {
	        	newsImageView.setVisibility(View.VISIBLE);
	        	imageContainer.removeAllViews();
	
	        	ImageFromInternetView img = new ImageFromInternetView(getActivity(),
	        			news.getVdoThumb(), true, ImageView.ScaleType.FIT_CENTER);
	                  
	        	img.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	    				getVideoViewer(news.getVdo());
	        		}
	        	});
	                  
	        	imageContainer.addView(img);
	        }
	        loading_pgb.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Parses the server's yyyy-MM-dd HH:mm:ss text in the default locale, then formats it with
     * Thai month names in the Thai locale; a ParseException goes to the caller.
     */
    String getDateToText(String date) throws ParseException {
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = formatter.parse(date);  
		
		SimpleDateFormat formatter1 = new SimpleDateFormat("เมื่อ dd MMMM yyyy เวลา HH:mm", new Locale("th"));  
		return formatter1.format(d);
    }
    
    /**
     * Opens VideoPlayer with the video URL as intent data and the player_video_controller_enable
     * extra set to true.
     */
    private void getVideoViewer(String videoPath) {
		Intent intent = new Intent(getActivity(), VideoPlayer.class);
		intent.setData(Uri.parse(videoPath));
		intent.putExtra("player_video_controller_enable", true);
		startActivity(intent);
	}

}
