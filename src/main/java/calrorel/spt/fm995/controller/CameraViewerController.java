/*
 * Shows one traffic camera passed in the fragment arguments: a header with its location name, its
 * distance from the user's last known location and a type description, then its picture in the
 * image container. The "isStream" argument chooses how the picture is loaded. It is either an
 * MJPEG stream through StreamingCameraTask or a snapshot reloaded every two seconds by a
 * background thread. Otherwise GifCameraTask downloads and decodes a GIF and swaps a
 * GifDecoderView into the container. onPause cancels unfinished tasks, clears the flag the reload
 * loop reads and empties the container, and onResume rebuilds everything from the same arguments.
 */
package calrorel.spt.fm995.controller;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm995.g95route.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.external.GifDecoder;
import calrorel.spt.fm995.external.GifDecoderView;
import calrorel.spt.fm995.external.MjpegInputStream;
import calrorel.spt.fm995.external.MjpegView;
import calrorel.spt.fm995.manager.UserLocation;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.TrafficCamera;
import calrorel.spt.fm995.utils.LocationUtils;
import calrorel.spt.fm995.utils.LogUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CameraViewerController extends BaseController {

	/**
	 * Argument key under which the caller stores the TrafficCamera as a Serializable; both
	 * onCreateView and onResume read it back.
	 */
	public static String EXTRA_TAG_CAMERA = "extra_tag_camera";

	/**
	 * Kept so onPause can cancel a download that is still running; replaced each time
	 * prepareCamera starts a new load.
	 */
	GifCameraTask gifCameraTask;
	StreamingCameraTask streamingCameraTask;
	/**
	 * Written on the UI thread and read by the snapshot reload thread on every pass; false from
	 * onPause until the next onResume.
	 */
	boolean isNotPause = true;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.view_cell_camera, container, false);

		// The logging line below dereferences the camera, so this argument must be present even
		// though prepareCamera checks for null.
		TrafficCamera camera = (TrafficCamera) getArguments().getSerializable(EXTRA_TAG_CAMERA);

		LogUtils.d(getTag(), "camera " + camera.getCameraReferenceId() + " " + camera.getCameraType().toString() + " " + camera.getCameraLocation().getLatitude() + "," + camera.getCameraLocation().getLongitude());

		// Defaults to false, so a caller that omits "isStream" gets the GIF path.
		boolean isStream = getArguments().getBoolean("isStream", false);
		prepareCamera(camera, rootView, isStream);

		return rootView;
	}

	@Override
	public void onPause() {
		// Only unfinished tasks are cancelled; cancel(true) may interrupt the background download,
		// and the reference is dropped so a resume starts a new task.
		if (streamingCameraTask != null && !streamingCameraTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			streamingCameraTask.cancel(true);
			streamingCameraTask = null;
		}

		if (gifCameraTask != null && !gifCameraTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			gifCameraTask.cancel(true);
			gifCameraTask = null;
		}
		// The snapshot reload thread checks this flag and its image each pass, so it exits within
		// about two seconds after a pause, even if a resume has started another one.
		isNotPause = false;

		// Emptied so that onResume's prepareCamera adds one fresh viewer instead of stacking a
		// second one beside the old.
		getContainerView(getView()).removeAllViews();

		super.onPause();
	}

	@Override
	public void onResume() {
		// After a pause the emptied container is filled again and the loading started anew.
		if (!isNotPause) {
			isNotPause = true;
			// The root view is not stored, so getView supplies the same inflated layout that
			// onCreateView returned.
			prepareCamera((TrafficCamera) getArguments().getSerializable(EXTRA_TAG_CAMERA), getView(), getArguments().getBoolean("isStream", false));
		}
		super.onResume();
	}

	/**
	 * Fills the title, distance and type description, then picks the loading path. A null camera
	 * leaves the layout untouched and starts no load.
	 */
	private void prepareCamera(final TrafficCamera camera, final View rootView, boolean isStream) {

		if (camera != null) {
			((TextView) rootView.findViewById(R.id.textViewTitle)).setText(camera.getCameraLocation().getLocationName());

			LocationImpl location = UserLocation.getInstance(getActivity()).getLastKnownLocation();
			// Whatever text LocationUtils builds from the two locations is shown unchanged as the
			// subtitle.
			String distanceFormat = LocationUtils.locationDistance(getActivity(), location, camera.getCameraLocation());
			((TextView) rootView.findViewById(R.id.textViewSubTitle)).setText(distanceFormat);

			// Only the GIF type switches to the GIF description; every other camera type keeps the
			// streaming text.
			int descResource = R.string.fm_camera_streaming_desc;
			if (camera.getCameraType() == TrafficCamera.TrafficCameraType.kTrafficCameraTypeGif)
				descResource = R.string.fm_camera_gif_desc;

			((TextView) rootView.findViewById(R.id.textViewDescription)).setText(getResources().getString(descResource));


			TextView description_tv = (TextView) rootView.findViewById(R.id.description);
			// The flag, not the camera type, picks the path. For example, a GIF-type camera opened
			// with isStream true goes to getStreaming and, not being a streaming type, ends in the
			// snapshot loop there.
			if (isStream) {
				getStreaming(camera, rootView);
				description_tv.setText(getString(R.string.cctv_stream_desc));
			} else {
				description_tv.setText(getString(R.string.cctv_gif_desc));
				getGifAnimation(camera, rootView);
			}


		}
	}

	private LinearLayout getContainerView(View rootView) {
		return (LinearLayout) rootView.findViewById(R.id.imageContainer);
	}

	/**
	 * Plays MJPEG only for a streaming-type camera whose refresh URL is empty; any other camera,
	 * such as a streaming one with a non-empty refresh URL, gets the two-second snapshot reload.
	 */
	private void getStreaming(final TrafficCamera camera, View rootView) {
		((ImageView) rootView.findViewById(R.id.imageViewCameraType)).setImageResource(R.drawable.icon_pin_cctv);
		// equals is called on the refresh URL, so it must be non-null here.
		if (camera.getCameraType() == TrafficCamera.TrafficCameraType.kTrafficCameraTypeStreaming && camera.getRefreshjpg().equals("")) {
			MjpegView view = new MjpegView(getActivity().getApplicationContext());
			view.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			getContainerView(rootView).addView(view);
			Log.d(getTag(), "camera.getCameraImage() " + camera.getCameraImage());
			streamingCamera(view, camera.getCameraImage());
		} else {
			// Cleared first so the snapshot image is the only child of the container.
			getContainerView(rootView).removeAllViews();

			((ImageView) rootView.findViewById(R.id.iticlogo_imv)).setVisibility(View.VISIBLE);

			final ImageView refreshjpg_imv = new ImageView(getActivity());
			refreshjpg_imv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			refreshjpg_imv.setBackgroundColor(Color.BLACK);
			refreshjpg_imv.setAdjustViewBounds(true);
			getContainerView(rootView).addView(refreshjpg_imv);
			// Views may only be changed on the main thread, so each reload from the background
			// loop is posted through this handler.
			final Handler mHandler = new Handler(Looper.getMainLooper());

			// Reload the snapshot image every two seconds until the screen is paused or the image
			// is taken out of the container
			Thread reloadThread = new Thread() {
				@Override
				public void run() {
					while (isNotPause && refreshjpg_imv.getParent() != null) {
						mHandler.post(new Runnable() {
							public void run() {

								// The same URL every pass; with caching turned off in
								// thumbnailOptions each load fetches the current snapshot rather
								// than a stored copy.
								ImageLoader.getInstance().displayImage(camera.getRefreshjpg(), refreshjpg_imv, thumbnailOptions());

							}
						});
						// The loop only posts and then sleeps, so a new load is requested about
						// every two seconds regardless of how the previous one went.
						SystemClock.sleep(2000);
					}
				}
			};
			reloadThread.start();
		}
	}

	/**
	 * Memory and disk caches are off so repeated loads of one URL are never answered from a cache.
	 */
	private DisplayImageOptions thumbnailOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisk(false).build();
	}

	private void getGifAnimation(TrafficCamera camera, View rootView) {
		((ImageView) rootView.findViewById(R.id.imageViewCameraType)).setImageResource(R.drawable.icon_pin_cctv_nonstream);

		Log.d(getTag(), "camera.getCameraImage() " + camera.getCameraImage());
		gifCamera(camera.getCameraImage(), rootView);
	}

	private void streamingCamera(MjpegView mjpegView, String url) {
		streamingCameraTask = new StreamingCameraTask(mjpegView, url);
		streamingCameraTask.execute();
	}

	private void gifCamera(String url, View rootView) {
		gifCameraTask = new GifCameraTask(url, rootView);
		gifCameraTask.execute();
	}

	/**
	 * Opens a GET with a 15 second connect and 10 second read timeout and returns the response
	 * body. Any IOException yields null instead, including a malformed URL or an HTTP error status
	 * raised by getInputStream. The caller owns the returned stream.
	 */
	private InputStream getContentInputStream(String url) {
		InputStream is = null;
		HttpURLConnection con = null;
		try {
			URL uri = new URL(url);
			con = (HttpURLConnection) uri.openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.connect();
			is = con.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Downloads and decodes the GIF off the UI thread, then replaces the container contents with
	 * an animated view on the UI thread.
	 */
	private class GifCameraTask extends AsyncTaskImpl<Void, Void, GifDecoder> {

		String url;
		View rootView;

		public GifCameraTask(String url, View rootView) {

			this.url = url;
			this.rootView = rootView;
		}

		@Override
		public GifDecoder doInBackgroundImpl(Void... params) {

			InputStream in = getContentInputStream(url);
			GifDecoder decoder = null;
			// A decoder is built only when the stream opened; a null result leaves the container
			// as it was.
			if (in != null) {
				decoder = new GifDecoder();
				decoder.read(in);
			}
			return decoder;
		}

		@Override
		public void onReceivedResult(GifDecoder result) {

			if (result != null) {
				GifDecoderView view = new GifDecoderView(getActivity().getApplicationContext(), result);
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				// Removed before adding so only the animation remains in the container.
				getContainerView(rootView).removeAllViews();
				getContainerView(rootView).addView(view);
			}
		}
	}

	/**
	 * Opens the MJPEG stream through the Apache HTTP client in the background and hands it to the
	 * MjpegView already placed in the container.
	 */
	private class StreamingCameraTask extends AsyncTaskImpl<Void, Void, MjpegInputStream> {

		MjpegView mjpegView;
		String url;

		public StreamingCameraTask(MjpegView mjpegView, String url) {

			this.mjpegView = mjpegView;
			this.url = url;
		}

		@Override
		public MjpegInputStream doInBackgroundImpl(Void... params) {

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse res;
			try {
				res = httpclient.execute(new HttpGet(URI.create(url)));
				// A 401 status gives null; any other status, including other errors, has its body
				// wrapped as the stream.
				if (res.getStatusLine().getStatusCode() == 401) {
					return null;
				}
				return new MjpegInputStream(res.getEntity().getContent());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Reached after a protocol or I/O failure, so the view is given a null source.
			return null;
		}

		@Override
		public void onReceivedResult(MjpegInputStream result) {

			// The result may be null after a 401 or a failure, and it is passed to setSource as
			// is.
			mjpegView.setSource(result);
			mjpegView.setDisplayMode(MjpegView.SIZE_BEST_FIT);
			mjpegView.showFps(false);
		}
	}

}
