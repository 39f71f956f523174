/*
 * Builds in code a container holding, from bottom to top, the image, a centred spinner and, for
 * videos, a centred play mark. It then hands the URL to the Universal Image Loader singleton,
 * which fills the image view and reports when it is done. Every outcome, loaded, failed or
 * cancelled, hides the spinner. The placeholder sits in the background until a bitmap arrives and
 * is used as the image for an empty URL or a failure. The loader must be initialised before this
 * view is built, or getInstance().displayImage throws.
 */
package calrorel.spt.fm995.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fm995.g95route.R;

/**
 * An image loaded from a URL through the app's ImageLoader, with a spinner while it loads. A
 * video thumbnail carries a play mark on top. Callers size image_container with
 * RelativeLayout.LayoutParams and set the click listener on this view.
 */
public class ImageFromInternetView extends RelativeLayout {

	public RelativeLayout image_container;
	ImageView imageView;
	ProgressBar loading_pgb;

	public ImageFromInternetView(Context context, String url, boolean isVideo, ImageView.ScaleType scaleType) {
		super(context);

		image_container = new RelativeLayout(context);
		// Until a caller sizes it: 90% of the screen width at 4:3, as the feed does.
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
		// Example: a 1080 px screen gives a width of 972 and a height of 972 * 3 / 4 = 729; the
		// integer division drops any fraction.
		addView(image_container, new RelativeLayout.LayoutParams(width, (width * 3) / 4));

		imageView = new ImageView(context);
		imageView.setScaleType(scaleType);
		// Set as the background, not the image, so it stays behind whatever bitmap the loader puts
		// in.
		imageView.setBackgroundResource(R.drawable.icon_image_placeholder);
		image_container.addView(imageView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		loading_pgb = new ProgressBar(context);
		RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		center.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Added after the image view, so it draws on top of it.
		image_container.addView(loading_pgb, center);

		if (isVideo) {
			ImageView playMark = new ImageView(context);
			playMark.setImageResource(R.drawable.icon_play_video);
			playMark.setContentDescription(getResources().getString(R.string.fm_views_play_video));
			RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			playParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Added last, so the mark draws above both the image and the spinner.
			image_container.addView(playMark, playParams);
		}

		// A null or empty URL gets the showImageForEmptyUri placeholder.
		ImageLoader.getInstance().displayImage(url, imageView, displayOptions(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loading_pgb.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loading_pgb.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				loading_pgb.setVisibility(View.GONE);
			}
		});
	}

	private DisplayImageOptions displayOptions() {
		// Caching in memory and on disk means a row rebuilt for the same URL does not download the
		// image again; the EXIF orientation is applied when decoding.
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_image_placeholder)
				.showImageOnFail(R.drawable.icon_image_placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
	}
}
