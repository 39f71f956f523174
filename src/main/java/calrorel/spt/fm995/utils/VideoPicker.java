/*
 * Offers a two-item dialog that either opens the gallery's video list or starts the camera's video
 * capture, each through startActivityForResult on the given activity. For capture it first makes a
 * timestamped file, hands its path to PhotoPicker under this class's own key, and tells the camera
 * to write there; getTmpDataPath later reads that path back with the same key. For a gallery pick,
 * getVideoPath turns the returned content URI into a file path.
 */
package calrorel.spt.fm995.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import fm995.g95route.R;

import java.io.File;

/**
 * Lets the user pick a video from the gallery or record one with the camera. The result comes
 * back to the activity's onActivityResult with SELECT_VIDEO_REQUEST_CODE or TAKE_VIDEO_REQUEST_CODE.
 */
public class VideoPicker {

	/**
	 * These codes differ from AttachView's location code 300, so one onActivityResult can tell all
	 * three results apart.
	 */
	public static final int SELECT_VIDEO_REQUEST_CODE = 200;
	public static final int TAKE_VIDEO_REQUEST_CODE = 201;

	private static final String PREF_TMP_PATH = "video_picker_tmp_path";

	private static VideoPicker instance;

	public static VideoPicker getInstance() {
		if (instance == null) {
			instance = new VideoPicker();
		}
		return instance;
	}

	public void showPickerDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.fm_views_video_picker_title)
				.setItems(new CharSequence[] { activity.getString(R.string.fm_views_pick_video),
						activity.getString(R.string.fm_views_take_video) }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is the gallery pick; any other index starts the camera.
						if (which == 0) {
							Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
							activity.startActivityForResult(pick, SELECT_VIDEO_REQUEST_CODE);
						} else {
							File file = FileUtils.getTimestampVideoFile();
							// The path is stored before the camera starts because the capture
							// result is read back from this key, not from the camera's reply.
							PhotoPicker.setTmpDataPath(activity, PREF_TMP_PATH, file.getAbsolutePath());
							Intent take = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
							take.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
							activity.startActivityForResult(take, TAKE_VIDEO_REQUEST_CODE);
						}
					}
				})
				.setNegativeButton(R.string.fm_cancel, null)
				.show();
	}

	/**
	 * The file the camera was last asked to write the video to.
	 */
	public String getTmpDataPath(Context context) {
		return PhotoPicker.getTmpDataPath(context, PREF_TMP_PATH);
	}

	/**
	 * The file path of the video picked in the gallery; null when it cannot be read.
	 */
	public String getVideoPath(Context context, Intent data) {
		// Passes a fresh timestamped video file along with the picked URI.
		return PhotoPicker.getPath(context, data.getData(), FileUtils.getTimestampVideoFile());
	}
}
