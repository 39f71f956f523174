/*
 * Builds a vertical block from view_attach: a tappable location row and a container of attachment
 * cells. getLocationName writes the location's own name or a default label at once, then fetches
 * an address on a background task and reveals the address line only if one comes back. Only one
 * such task is kept, and it is cancelled on a new call or when the view leaves the window. Cells
 * are only ever appended, so showing a new set means clearPreviewContainer followed by adds in
 * display order. Deleting and picking are handed to ShareController and the pickers.
 */
package calrorel.spt.fm995.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm995.g95route.R;

import calrorel.spt.fm995.asynctask.AsyncTaskImpl;
import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.controller.LocationChooserController;
import calrorel.spt.fm995.controller.ShareController;
import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.service.ServiceLocator;
import calrorel.spt.fm995.utils.ImageUtils;
import calrorel.spt.fm995.utils.PhotoPicker;
import calrorel.spt.fm995.utils.VideoPicker;

/**
 * The location row and the attachment previews of the share and call screens. Tapping the
 * location opens LocationChooserController; its result comes back to the activity with
 * SELECT_LOCATION_REQUEST_CODE.
 */
public class AttachView extends LinearLayout {

	public static final int SELECT_LOCATION_REQUEST_CODE = 300;

	/**
	 * Holds the preview cells and the add button in the order they were added.
	 */
	public LinearLayout previewContainer;
	TextView locationName_tv;
	TextView locationAddress_tv;
	/**
	 * The address lookup in flight, or null when none is running.
	 */
	AsyncTaskImpl<Void, Void, String> locationNameTask;

	public AttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_attach, this, true);
		previewContainer = (LinearLayout) findViewById(R.id.attach_preview_container);
		locationName_tv = (TextView) findViewById(R.id.attach_location_name_tv);
		locationAddress_tv = (TextView) findViewById(R.id.attach_location_address_tv);

		findViewById(R.id.attach_location_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity unwraps the context, because startActivityForResult needs the
				// Activity itself.
				Activity activity = getActivity();
				activity.startActivityForResult(new Intent(activity, LocationChooserController.class),
						SELECT_LOCATION_REQUEST_CODE);
			}
		});
	}

	/**
	 * Shows the location's name at once, then the address the server finds for it, when it finds
	 * one. A newer call replaces a lookup still running.
	 */
	public void getLocationName(final LocationImpl location) {
		String name = location.getLocationName();
		// A null or empty name falls back to the lbl_my_location text.
		locationName_tv.setText((name == null || name.equals("")) ? getResources().getString(R.string.lbl_my_location) : name);
		// The previous address is hidden until the new lookup answers, so an old address never
		// sits under a new name.
		locationAddress_tv.setVisibility(View.GONE);

		// Must come before the assignment below, since cancelLocationNameTask sets
		// locationNameTask to null.
		cancelLocationNameTask();
		locationNameTask = new AsyncTaskImpl<Void, Void, String>() {
			@Override
			public String doInBackgroundImpl(Void... params) {
				// Runs on the background thread; only onReceivedResult touches the text views.
				return ServiceLocator.getInstance().getService("apiClient", ApiClient.class)
						.getLocationName(getContext(), location);
			}

			@Override
			public void onReceivedResult(String address) {
				// Null or empty means no address, and the line stays hidden from the GONE above.
				if (address != null && !address.equals("")) {
					locationAddress_tv.setText(address);
					locationAddress_tv.setVisibility(View.VISIBLE);
				}
			}
		};
		locationNameTask.execute();
	}

	public void clearPreviewContainer() {
		previewContainer.removeAllViews();
	}

	/**
	 * Adds the thumbnail of a photo or video with a delete mark; deleting tells ShareController
	 * which one (the photo's position, or the video).
	 */
	public void addPreviewImage(final String type, String path, final int position) {
		View cell = LayoutInflater.from(getContext()).inflate(R.layout.view_attach_preview, previewContainer, false);
		ImageView thumbnail_imv = (ImageView) cell.findViewById(R.id.attach_preview_imv);
		// Any type other than SHARE_TYPE_VIDEO, null included, is handled as a photo.
		boolean isVideo = ShareController.SHARE_TYPE_VIDEO.equals(type);

		Bitmap thumbnail = null;
		if (isVideo) {
			// Without a path no thumbnail is made and the video placeholder is used below; the
			// play mark shows either way.
			if (path != null) {
				thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			}
			cell.findViewById(R.id.attach_preview_play).setVisibility(View.VISIBLE);
		} else {
			// A null bitmap from here also falls back to the image placeholder.
			thumbnail = ImageUtils.getInstance().getImageThumbnail(path);
		}
		if (thumbnail != null) {
			thumbnail_imv.setImageBitmap(thumbnail);
		} else {
			thumbnail_imv.setImageResource(isVideo ? R.drawable.icon_video_placeholder : R.drawable.icon_image_placeholder);
		}

		// A final copy so the anonymous listener can capture it.
		final boolean deleteVideo = isVideo;
		cell.findViewById(R.id.attach_preview_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deleteVideo) {
					// deleteSelectedVideo takes no position; a photo is deleted by the position
					// captured when its cell was added.
					ShareController.instance.deleteSelectedVideo();
				} else {
					ShareController.instance.deleteSelectedImage(position);
				}
			}
		});
		previewContainer.addView(cell);
	}

	/**
	 * Adds the button that opens the photo or the video picker.
	 */
	public void addAddImageVideoButton(final String type) {
		View cell = LayoutInflater.from(getContext()).inflate(R.layout.view_attach_add, previewContainer, false);
		final boolean isVideo = ShareController.SHARE_TYPE_VIDEO.equals(type);
		((TextView) cell).setText(isVideo ? R.string.fm_views_add_video : R.string.fm_views_add_photo);
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isVideo) {
					VideoPicker.getInstance().showPickerDialog(getActivity());
				} else {
					PhotoPicker.getInstance().showPickerDialog(getActivity());
				}
			}
		});
		previewContainer.addView(cell);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels any running lookup before the superclass detaches the view.
		cancelLocationNameTask();
		super.onDetachedFromWindow();
	}

	private void cancelLocationNameTask() {
		// A finished task is only dropped, not cancelled; cancel(true) also interrupts a
		// background thread that is still running.
		if (locationNameTask != null && !locationNameTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			locationNameTask.cancel(true);
		}
		locationNameTask = null;
	}

	/** The activity this view is shown in (its context may be wrapped). */
	Activity getActivity() {
		Context context = getContext();
		// Peels ContextWrapper layers until an Activity appears; with no Activity in the chain the
		// cast throws ClassCastException, or yields null if a base context is null.
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return (Activity) context;
	}
}
