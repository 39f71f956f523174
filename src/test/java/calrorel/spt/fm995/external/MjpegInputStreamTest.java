/*
 * Checks that MjpegInputStream splits a multipart JPEG stream into pictures when the stream
 * arrives a few bytes at a time. jpeg builds test pictures whose lower half is a flat colour and
 * whose bytes hold a false end marker, trickle caps every read at three bytes, and assertPicture
 * checks the size and samples the flat half. One test reads two parts, one with a Content-Length
 * and one without, then the closing boundary; the other cuts a picture short and expects
 * EOFException.
 */
package calrorel.spt.fm995.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {

	/**
	 * A JPEG whose top half is noise and bottom half the given colour, with a comment segment
	 * holding FF D9 right after SOI, so a picture cannot be cut at the first FF D9.
	 */
	private static byte[] jpeg(int width, int height, int color) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// The random generator is seeded with the width, so each picture's noise, and so its
		// bytes, are the same on every run.
		Random random = new Random(width);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, y < height / 2 ? random.nextInt() : color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		byte[] plain = out.toByteArray();
		out.reset();
		out.write(plain, 0, 2);
		// A comment segment of length 4 (the two length bytes plus FF D9) is put right after the
		// first two bytes, the start-of-image marker, so a reader cutting at the first FF D9 would
		// stop six bytes into the picture.
		out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFE, 0, 4, (byte) 0xFF, (byte) 0xD9});
		out.write(plain, 2, plain.length - 2);
		return out.toByteArray();
	}

	/** Hands the bytes out at most three at a time, as a slow network would. */
	private static InputStream trickle(byte[] data) {
		return new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Every read gets at most three bytes whatever length is asked for, so markers and
				// header lines are split across reads.
				return super.read(b, off, Math.min(len, 3));
			}
		};
	}

	private static void assertPicture(Bitmap bitmap, int width, int height, int color) {
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
		// Three quarters of the way down lies in the flat lower half; each channel may be off by
		// less than 24 to allow for JPEG loss.
		int pixel = bitmap.getPixel(width / 2, height * 3 / 4);
		assertTrue(Integer.toHexString(pixel),
				Math.abs(Color.red(pixel) - Color.red(color)) < 24
						&& Math.abs(Color.green(pixel) - Color.green(color)) < 24
						&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 24);
	}

	@Test
	public void readsEachPictureWithOrWithoutContentLength() throws Exception {
		byte[] red = jpeg(64, 32, 0xFF0000);
		byte[] blue = jpeg(32, 64, 0x0000FF);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.writeBytes(("--cam\r\nContent-Type: image/jpeg\r\nContent-Length: " + red.length + "\r\n\r\n").getBytes());
		stream.writeBytes(red);
		// The second part has no Content-Length, so its end must be found in the picture data
		// itself.
		stream.writeBytes("\r\n--cam\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
		stream.writeBytes(blue);
		stream.writeBytes("\r\n--cam--\r\n".getBytes());

		MjpegInputStream in = new MjpegInputStream(trickle(stream.toByteArray()));
		assertPicture(in.readMjpegFrame(), 64, 32, 0xFF0000);
		assertPicture(in.readMjpegFrame(), 32, 64, 0x0000FF);
		// After the last picture only the closing boundary remains, and the stream reports it as
		// null rather than as a frame.
		assertNull(in.readMjpegFrame());
	}

	@Test(expected = EOFException.class)
	public void streamCutInsideAPictureThrows() throws Exception {
		byte[] red = jpeg(64, 32, 0xFF0000);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.writeBytes("--cam\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
		// Half the bytes of the picture and no more data: the read runs out inside the picture and
		// must throw rather than return part of it.
		stream.writeBytes(Arrays.copyOf(red, red.length / 2));
		new MjpegInputStream(trickle(stream.toByteArray())).readMjpegFrame();
	}
}
