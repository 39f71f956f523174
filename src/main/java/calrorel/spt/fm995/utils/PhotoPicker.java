/*
 * showPickerDialog starts either the gallery or the camera for a result; afterwards the caller
 * asks getPhotoPath to turn the gallery's returned URI into a readable file path, or
 * getTmpDataPath for where the camera wrote. The camera's target path travels through the default
 * shared preferences, the only state shared between starting the camera and reading its result.
 * getPath resolves a URI by trying a file scheme, then the media DATA column, then a copy.
 */
package calrorel.spt.fm995.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import fm995.g95route.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick a photo from the gallery or take one with the camera. The result comes back
 * to the activity's onActivityResult with SELECT_PICTURE_REQUEST_CODE or TAKE_PICTURE_REQUEST_CODE.
 */
public class PhotoPicker {

	public static final int SELECT_PICTURE_REQUEST_CODE = 100;
	public static final int TAKE_PICTURE_REQUEST_CODE = 101;

	private static final String PREF_TMP_PATH = "photo_picker_tmp_path";

	private static PhotoPicker instance;

	public static PhotoPicker getInstance() {
		if (instance == null) {
			instance = new PhotoPicker();
		}
		return instance;
	}

	public void showPickerDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.fm_views_photo_picker_title)
				.setItems(new CharSequence[] { activity.getString(R.string.fm_views_pick_photo),
						activity.getString(R.string.fm_views_take_photo) }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is the gallery entry and item 1 the camera entry, in the order of
						// the array above.
						if (which == 0) {
							Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							activity.startActivityForResult(pick, SELECT_PICTURE_REQUEST_CODE);
						} else {
							// The camera writes into a new file in the g95 folder; its path is kept
							// so the result can find it even after the app was restarted.
							File file = FileUtils.getTimestampFile();
							setTmpDataPath(activity, PREF_TMP_PATH, file.getAbsolutePath());
							Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							take.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
							activity.startActivityForResult(take, TAKE_PICTURE_REQUEST_CODE);
						}
					}
				})
				.setNegativeButton(R.string.fm_cancel, null)
				.show();
	}

	/**
	 * The file the camera was last asked to write the photo to.
	 */
	public String getTmpDataPath(Context context) {
		return getTmpDataPath(context, PREF_TMP_PATH);
	}

	/**
	 * The file path of the photo picked in the gallery; null when it cannot be read.
	 */
	public String getPhotoPath(Context context, Intent data) {
		// A new timestamp file is chosen on every call but written only when the picked item has
		// to be copied; a result without a URI gives null.
		return getPath(context, data.getData(), FileUtils.getTimestampFile());
	}

	static void setTmpDataPath(Context context, String key, String path) {
		// commit writes synchronously, so the path is stored before the camera activity is
		// started.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, path).commit();
	}

	static String getTmpDataPath(Context context, String key) {
		// When the camera was never started, the default, g95_tmp in the g95 folder, is returned;
		// that file need not exist.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key,
				new File(FileUtils.getPath(), "g95_tmp").getAbsolutePath());
	}

	/**
	 * A file URI gives its path; a media item its file; any other content (a document provider)
	 * is copied to copyTo. Null when nothing can be read.
	 */
	static String getPath(Context context, Uri uri, File copyTo) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			// A file path is returned without checking that it can be read.
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				String path = (column >= 0) ? cursor.getString(column) : null;
				if (path != null && new File(path).canRead()) {
					return path;
				}
			}
		} catch (Exception e) {
			// A provider that rejects the query throws here; the failure is logged and the copy
			// below is tried instead.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			if (in == null) {
				return null;
			}
			// Reading by stream works for any provider that serves the item, even one with no file
			// on disk.
			FileUtils.copy(in, copyTo);
			return copyTo.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
