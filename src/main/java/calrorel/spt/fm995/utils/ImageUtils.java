/*
 * The object from getInstance keeps no state; getBitmapFromPath and getImageThumbnail both go
 * through decode, which reads the size first, picks a power-of-two sample size, decodes through
 * decodeFile and then rotates by getRotation. ImageOperations is static and takes no part in that
 * path: it fetches a URL into a drawable.
 */
package calrorel.spt.fm995.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Decodes picture files (scaled down, turned upright by their EXIF orientation) and downloads
 * pictures for the viewer.
 */
public class ImageUtils {

	/** Longest side of a picture decoded for upload. */
	static final int MAX_IMAGE_SIZE = 1280;
	/** Side of the square thumbnails. */
	static final int THUMBNAIL_SIZE = 240;

	private static ImageUtils instance;

	public static ImageUtils getInstance() {
		if (instance == null) {
			instance = new ImageUtils();
		}
		return instance;
	}

	/**
	 * The picture at path, its longest side at most about MAX_IMAGE_SIZE; null when the file is
	 * not a readable picture.
	 */
	public Bitmap getBitmapFromPath(String path) {
		return decode(path, MAX_IMAGE_SIZE);
	}

	/**
	 * A square, centre-cropped thumbnail of the picture at path; null when it cannot be read.
	 */
	public Bitmap getImageThumbnail(String path) {
		Bitmap bitmap = decode(path, THUMBNAIL_SIZE);
		if (bitmap == null) {
			return null;
		}
		// OPTIONS_RECYCLE_INPUT recycles the decoded bitmap, so only the returned thumbnail may be
		// used afterwards; a 250x187 picture is scaled so its shorter side is 240, then
		// centre-cropped to 240x240.
		return ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * Downloads the picture at url. Throws IOException when it cannot be fetched or is not a
	 * picture.
	 */
	public static Drawable ImageOperations(Context context, String url) throws IOException {
		InputStream is = new URL(url).openStream();
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if (bitmap == null) {
				throw new IOException("not a picture: " + url);
			}
			return new BitmapDrawable(context.getResources(), bitmap);
		} finally {
			// Closed in finally, also when decoding fails and the IOException is thrown.
			is.close();
		}
	}

	/**
	 * Decodes with a power-of-two reduction that leaves the longest side between size and twice
	 * size (or the picture as it is when smaller).
	 */
	private Bitmap decode(String path, int size) {
		if (path == null || path.equals("")) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// inJustDecodeBounds fills outWidth and outHeight without allocating pixels; a file that
		// is not a picture leaves them at -1, which the check below catches.
		decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// Worked example with size 1280: a 4000x3000 photo passes 4000/2 = 2000 but not 4000/4 =
		// 1000, so it is decoded at half size, 2000x1500. With size 240 the same photo gets 16,
		// giving 250x187.
		while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= size) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int degrees = getRotation(path);
		if (degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// Rotating by 90 or 270 degrees swaps width and height; filter true smooths the
			// result.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private int getRotation(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Mirrored and transposed orientations, and a missing tag, are left as decoded.
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
