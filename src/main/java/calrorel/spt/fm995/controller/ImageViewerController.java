/*
 * Shows a zoomable image loaded from the "img_url" intent extra. onCreate shows a progress bar and
 * starts GetThread, which runs GetTask and waits up to 45 seconds for it while GetTask fills the
 * shared stream_img field. When the wait ends, GetThread messages its handler, which shows the
 * image, caps zoom at 4x and hides the progress bar, but only if stream_img was set. onPause
 * interrupts the thread if it is still waiting.
 */
package calrorel.spt.fm995.controller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import fm995.g95route.R;

import java.util.concurrent.TimeUnit;

import calrorel.spt.fm995.utils.ImageUtils;
import calrorel.spt.fm995.utils.ToastHelper;
import calrorel.spt.fm995.views.TouchImageView;

public class ImageViewerController extends Activity {

	// Declare Variable
	TouchImageView img;
	ProgressBar loading_pgb;
	GetTask getTask;
	GetThread thread;
	String img_url;
	boolean flag = false;
	boolean isISnotnull;
	Drawable stream_img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_controller_image_viewer);
		Bundle extras = getIntent().getExtras();
		// getExtras is read without a null check, so the launching intent must carry this extra.
		img_url = extras.getString("img_url");
		img = (TouchImageView) findViewById(R.id.imageView);
		loading_pgb = (ProgressBar) findViewById(R.id.loading_pgb);
		loading_pgb.setVisibility(View.VISIBLE);
		thread = new GetThread();
		thread.start();
	}

	@Override
	protected void onPause() {
		if (thread.isAlive()) {
			thread.interrupt();
		}
		super.onPause();
	}

	private class GetTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				stream_img = ImageUtils.ImageOperations(ImageViewerController.this, img_url);
			} catch (Exception e) {
				// A toast needs a looper, which this worker thread has not.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastHelper.show(getApplicationContext(), R.string.fm_error_please_check_your_internet_connection);
					}
				});
				finish();
			}
			return null;
		}
	}

	private class GetThread extends Thread {

		/**
		 * A Handler built without an explicit looper binds to the constructing thread; this field
		 * is set when GetThread is constructed in onCreate, so handleMessage runs on the main
		 * thread and may touch views.
		 */
		private Handler getHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (stream_img != null) {
					img.setImageDrawable(stream_img);
					img.setMaxZoom(4f);
					loading_pgb.setVisibility(View.GONE);
				}
			}
		};

		@Override
		public void run() {
			// Gives this worker thread a looper so the toast in the catch block below can be shown
			// from it.
			Looper.prepare();
			try {
				getTask = new GetTask();
				getTask.execute();
				// get blocks this thread, not the UI, until the load ends or 45000 ms pass; a
				// timeout, or the interrupt from onPause, lands in the catch.
				getTask.get(45000, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				e.printStackTrace();
				ToastHelper.show(getApplicationContext(), R.string.fm_error_please_check_your_internet_connection);
				finish();
			}
			// Sent on both the success and failure paths; the null check in handleMessage keeps a
			// failed load from changing the view.
			getHandler.sendEmptyMessage(0);
		}
	}

}
