/*
 * Exercises FileUtils' saving under Robolectric with native graphics, so bitmaps are really
 * encoded and decoded. A 3000 x 2000 red JPEG is written to the cache directory and then saved as
 * a thumbnail and as a resized copy, and an asset is copied beside them. Each result is read back
 * from disk and checked for its folder, its pixel size and its content.
 */
package calrorel.spt.fm995.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import calrorel.spt.fm995.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void thumbnailsPicturesAndAssetsLandInTheG95Folder() throws Exception {
		File photo = new File(context.getCacheDir(), "camera.jpg");
		// The photo is large enough that the saved copy must be scaled down. It is solid red so
		// the colour still holds after JPEG loss, within a tolerance.
		Bitmap picture = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		// on fresh storage the thumbnail comes first: g95/Thumb is made with g95 itself
		String thumbnail = FileUtils.saveThumbnail(ImageUtils.getInstance().getImageThumbnail(photo.getPath()));
		// The thumbnail file must sit directly in the thumbnail folder.
		assertEquals(new File(FileUtils.getThumbnailPath()), new File(thumbnail).getParentFile());
		Bitmap thumb = decode(thumbnail);
		// A 3:2 source still gives a square 240 x 240 thumbnail.
		assertEquals(240, thumb.getWidth());
		assertEquals(240, thumb.getHeight());

		// a saved picture is the upload size: 3000 x 2000 halves to 1500 x 1000
		String saved = FileUtils.saveImage(photo.getPath());
		assertTrue(FileUtils.isCachePath(saved));
		Bitmap copy = decode(saved);
		assertEquals(1500, copy.getWidth());
		assertEquals(1000, copy.getHeight());
		// The centre pixel is checked with some slack, red above 240 and green below 15, because
		// it has been through two lossy JPEG encodes.
		assertTrue(Color.red(copy.getPixel(750, 500)) > 240 && Color.green(copy.getPixel(750, 500)) < 15);

		// The test polls until the copied file reaches the asset's length, so the byte comparison
		// never reads a half-written file.
		FileUtils.copyAssetsToCachePath(context, "road.json");
		final File road = new File(FileUtils.getPath(), "road.json");
		final byte[] asset = read(context.getAssets().open("road.json"));
		StubServerRule.waitFor(() -> road.length() == asset.length);
		assertArrayEquals(asset, Files.readAllBytes(road.toPath()));
	}

	private static Bitmap decode(String path) throws Exception {
		try (InputStream in = new FileInputStream(path)) {
			// The try-with-resources closes the file stream once decoding returns.
			return BitmapFactory.decodeStream(in);
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream. The assignment in the condition keeps n as the
		// number of bytes just read, so only those bytes are written.
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
