/*
 * Writes bitmaps under a g95 folder in external storage, as full-size PNGs or as JPEG thumbnails
 * in a Thumb subfolder. File names come from the current time in milliseconds. Two saves within
 * the same millisecond therefore share one name, and the second overwrites the first. Each path
 * getter creates its folder on demand. The class can also empty the g95 folder and copy a stream
 * into a file.
 */
package calrorel.spt.fm995.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class FileUtils {
	public static void main(String args[]) {

	}

	/**
	 * getPath() creates the g95 folder as a side effect. The test is a substring match, so any
	 * path containing the folder's absolute path counts.
	 */
	public static boolean isCachePath(String path) {
		return (path != null && path.contains(getPath()));
	}

	/**
	 * Returns an empty string when no bitmap is obtained from the path.
	 */
	public static String saveImage(String path) {
		Bitmap bitmap = ImageUtils.getInstance().getBitmapFromPath(path);
		return saveImage(bitmap);
	}

	/**
	 * Returns the absolute path of the new PNG, or an empty string when the bitmap is null or
	 * writing fails. For PNG the quality value is ignored because the format is lossless.
	 */
	public static String saveImage(Bitmap bitmap) {
		String path = "";
		if (bitmap != null) {
			File file = getTimestampFile();
			try {
				// The return value is ignored; an existing file of the same name is truncated by
				// the stream below.
				file.createNewFile();
				try (OutputStream fOut = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.flush();
				}
				path = file.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	/**
	 * Saves a JPEG at quality 80 into g95/Thumb. The path returned is absolute because the folder
	 * path is, and it is empty on a null bitmap or an I/O error.
	 */
	public static String saveThumbnail(Bitmap bitmap) {
		String path = "";
		if (bitmap != null) {
			File file = getTimestampThumbnailFile();
			try {
				file.createNewFile();
				try (OutputStream fOut = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
					fOut.flush();
				}
				path = file.getPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	public static File getTimestampFile() {
		Calendar calendar = Calendar.getInstance();
		return new File(getPath(), "g95_" + calendar.getTimeInMillis()
				+ ".png");
	}

	public static File getTimestampVideoFile() {
		Calendar calendar = Calendar.getInstance();
		return new File(getPath(), "g95_" + calendar.getTimeInMillis()
				+ ".mp4");
	}

	public static File getTimestampThumbnailFile() {
		Calendar calendar = Calendar.getInstance();
		return new File(getThumbnailPath(), "thumbnail_"
				+ calendar.getTimeInMillis() + ".jpg");
	}

	/**
	 * mkdir creates only the last level and its result is ignored, so when storage is unavailable
	 * the returned path may not exist.
	 */
	public static String getPath() {
		String folderPath = Environment.getExternalStorageDirectory() + "/g95/";
		File folder = new File(folderPath);
		if (!folder.exists()) {
			folder.mkdir();
		}
		return folder.getAbsolutePath();
	}

	/**
	 * Creates g95/Thumb on first use, with g95 itself when that is missing too.
	 */
	public static String getThumbnailPath() {
		String folderPath = Environment.getExternalStorageDirectory() + "/g95/Thumb";
		File folder = new File(folderPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getAbsolutePath();
	}

	/**
	 * Deletes only the entries directly inside g95. File.delete fails on a non-empty directory, so
	 * a Thumb folder that still holds files is kept.
	 */
	public static void removeCacheFolder() {
		File dir = new File(getPath());
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				new File(dir, children[i]).delete();
			}
		}
	}

	public static void copyAssetsToCachePath(Context context, String filename) {
		AssetsCopyTask task = new AssetsCopyTask(context);
		task.execute(filename);
	}

	/**
	 * Writes the rest of in to target; in is left open.
	 */
	static void copy(InputStream in, File target) throws IOException {
		// Truncates or creates target. read returns -1 at end of stream, which ends the loop, and
		// try-with-resources closes the output even when a read or write throws.
		try (OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}
}
