/*
 * Binds a list of News items to recycled list rows: each row shows the type as its title, a
 * Thai-formatted time, expandable body text with a read-more marker, and either a strip of image
 * thumbnails or one video thumbnail. Rows are inflated once and their child views cached in a
 * NewsHolder tag, so getView on a recycled row only rebinds data. Tapping a thumbnail opens the
 * full image or the video player, and tapping the row passes its position to the news list
 * controller's static instance.
 */
package calrorel.spt.fm995.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvoto.videoplayer.VideoPlayer;

import fm995.g95route.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import calrorel.spt.fm995.controller.ImageViewerController;
import calrorel.spt.fm995.controller.NewsListController;
import calrorel.spt.fm995.model.News;
import calrorel.spt.fm995.views.ExpandableTextView;
import calrorel.spt.fm995.views.ImageFromInternetView;

public class NewsAdapter extends BaseAdapter {
	int NEWS_TEXT_MAXLINES = 5;
	private LayoutInflater mInflater;
	private ArrayList<News> newsList;
	private Context context;
	
	/**
	 * Pixel width and height applied to every image thumbnail's container.
	 */
	int width;
	int height;
	
	public NewsAdapter(Context context, ArrayList<News> newsList, int width, int height){
		// With a null context nothing is stored, so newsList stays null and getCount returns 0,
		// leaving the list empty.
		if (context != null) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.newsList = newsList;
			this.context = context;
			
			this.width = width;
			this.height = height;
		}
	}
	
	public int getCount() {
		return (newsList != null) ? newsList.size() : 0;
	}

	public News getItem(int position) {
		// Returns null for a position at or past the end of the list.
		return (newsList != null && position<newsList.size()) ? newsList.get(position) : null;
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NewsHolder holder;
		// A new row is inflated and its views looked up once; a recycled row takes them back from
		// its tag.
		if (convertView == null) {
			holder = new NewsHolder();
			convertView = mInflater.inflate(R.layout.view_cell_news, null);

			holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
			holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
			holder.textViewText = (ExpandableTextView) convertView.findViewById(R.id.textViewText);
			holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.newsImageContainer);
			holder.newsImageView = (LinearLayout) convertView.findViewById(R.id.newsImageView);
			holder.textViewReadmore = (TextView) convertView.findViewById(R.id.textviewReadmore);

			convertView.setTag(holder);

		} else {
			holder = (NewsHolder) convertView.getTag();
		}

		// Any exception while binding, such as a null item, is printed and the row is returned as
		// it stands.
		try {
			News news = getItem(position);
			holder.textViewTitle.setText(news.getType());
			try {
				holder.textViewTime.setText(getDateToText(news.getTime()));
			} catch (ParseException e) {
				// A time that will not parse is shown as it came, and the bind goes on.
				holder.textViewTime.setText(news.getTime());
			}
			holder.textViewText.setText(news.getText());
			
			if(holder.textViewText.getIsTrim()) holder.textViewReadmore.setVisibility(View.VISIBLE);
			else holder.textViewReadmore.setVisibility(View.GONE);
			
			ArrayList<String> images = news.getImages();
			ArrayList<String> imagesThumb = news.getImagesThumbnail();
			if(images != null && images.size() > 0) {
				holder.newsImageView.setVisibility(View.VISIBLE);
				// Cleared first so a recycled row does not keep the previous item's thumbnails.
				holder.imageContainer.removeAllViews();
				for (int i=0; i < images.size(); i++){
					final String image = images.get(i);
					// Thumbnails pair with images by index. An image without a thumbnail (a
					// missing or shorter thumbnail list) shows the image itself.
					String thumbnail = i < imagesThumb.size() ? imagesThumb.get(i) : image;
					ImageFromInternetView img = new ImageFromInternetView(context, thumbnail, false, ImageView.ScaleType.CENTER_CROP);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
					// Each thumbnail after the first gets a 10dp left margin converted to pixels;
					// at a display density of 2.0 that is 20px.
					if(i > 0) params.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()), 0, 0, 0);
					img.image_container.setLayoutParams(params);
					img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle b = new Bundle();
							// The thumbnail is what is shown, but the click opens the full-size
							// image URL.
							b.putString("img_url", image);
							Intent imageViewer = new Intent(context, ImageViewerController.class);
							imageViewer.putExtras(b);
							context.startActivity(imageViewer);
						}
					});
					holder.imageContainer.addView(img);
				}
			}else{
				holder.newsImageView.setVisibility(View.GONE);
			}
			
			// A video thumbnail replaces any image thumbnails added above, because the container
			// is cleared again; an item with both shows only the video, with no size params set.
			if(news.getVdoThumb() != null){
				holder.newsImageView.setVisibility(View.VISIBLE);
				holder.imageContainer.removeAllViews();
				final String vdoPath = news.getVdo();
				ImageFromInternetView img = new ImageFromInternetView(context, news.getVdoThumb(), true, ImageView.ScaleType.CENTER_CROP);
				img.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context, VideoPlayer.class);
						intent.setData(Uri.parse(vdoPath));
						intent.putExtra("player_video_controller_enable", true); 
				 		context.startActivity(intent);
					}
					
				});
				holder.imageContainer.addView(img);
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Relies on NewsListController.instance being set when the row is clicked; the
					// position is the one bound in this getView call.
					NewsListController.instance.viewNewsInfo(position);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		return convertView;
	}
	
	String getDateToText(String date) throws ParseException{
		// Parses the incoming form in the default locale, then reformats it with the Thai locale,
		// dropping the seconds (14:05:30 becomes 14:05) and writing the month as a full name. A
		// string that does not fit the first pattern throws ParseException, and getView then shows
		// the raw text.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date parsedDate = formatter.parse(date);
		formatter = new SimpleDateFormat("เมื่อ dd MMMM yyyy เวลา HH:mm", new Locale("th"));
		return formatter.format(parsedDate);
	}

	/**
	 * Child views of one row, stored as that row's tag.
	 */
	class NewsHolder {
		TextView textViewTitle;
		TextView textViewTime;
		ExpandableTextView textViewText;
		LinearLayout imageContainer; 
		LinearLayout newsImageView;
		TextView textViewReadmore;
	}

}
