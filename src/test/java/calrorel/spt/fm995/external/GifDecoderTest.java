/*
 * Checks GifDecoder on GIF bytes built by hand and on GIFs written by the Java ImageIO encoder.
 * header and frame assemble a 2 by 2 picture byte by byte, with frame encoding its pixels as LZW
 * codes in a bit buffer, so the disposal, transparency, delay and error cases can be set exactly.
 * The tests cover a second frame drawn over a disposed first one, a stream cut short in the middle
 * of a descriptor, and real LZW data in plain and interlaced order.
 */
package calrorel.spt.fm995.external;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

	/** GIF89a header of a 2x2 picture with a four-colour table: black, red, green, blue. */
	private static ByteArrayOutputStream header() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The logical screen is 2 by 2; flag byte 0x81 marks a global colour table of 2 to the
		// power of (1 + 1), four entries, and the byte after it makes index 0 (black) the
		// background.
		out.writeBytes(new byte[] {'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, (byte) 0x81, 0, 0});
		out.writeBytes(new byte[] {0, 0, 0, (byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0, 0, 0, (byte) 0xFF});
		return out;
	}

	/**
	 * A 2x2 frame with its graphic control block (flags, delay in 1/100 s, transparent index),
	 * its pixels LZW-coded by hand: clear code, one code per pixel, end code.
	 */
	private static void frame(ByteArrayOutputStream out, int flags, int delay, int transparent, int... px) {
		// Graphic control extension: flags 8 select disposal 2, restore to background, and flags 1
		// set the transparent flag; the delay is in hundredths of a second, so 10 becomes 100 ms.
		out.writeBytes(new byte[] {0x21, (byte) 0xF9, 4, (byte) flags, (byte) delay, 0, (byte) transparent, 0});
		// Image descriptor at 0,0 with size 2 by 2 and no local table, followed by an LZW minimum
		// code size of 2, which makes 4 the clear code, 5 the end code and 6 the first free code,
		// with codes 3 bits wide.
		out.writeBytes(new byte[] {0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2});
		// The clear code 4 fills the first three bits, so pixel codes start at bit 3.
		long bits = 4;
		int n = 3;
		int size = 3;
		int next = 6;
		for (int i = 0; i < px.length; i++) {
			bits |= ((long) px[i]) << n;
			n += size;
			// The code that follows the clear code adds no table entry; each later code adds one,
			// and once the next free code reaches 1 << size the width grows by a bit. With four
			// pixels, next reaches 8 after the third, so the codes take 3, 3, 3 and 4 bits.
			if (i > 0) {
				next++;
				if (next == 1 << size) {
					size++;
				}
			}
		}
		bits |= 5L << n;
		n += size;
		// With four pixels, n is 16 after the pixels and 20 after the end code, so one data
		// sub-block of 3 bytes follows, then the zero terminator.
		int len = (n + 7) / 8;
		out.write(len);
		for (int i = 0; i < len; i++) {
			out.write((int) (bits >> (8 * i)));
		}
		out.write(0);
	}

	@Test
	public void secondFrameShowsTheDisposedFirstThroughItsTransparentColour() {
		ByteArrayOutputStream gif = header();
		frame(gif, 8, 10, 0, 1, 1, 1, 1);
		// The first frame is all red and is restored to background after it; the second draws
		// green at the corners and transparent index 3 elsewhere, so those two pixels show the
		// black background and not red.
		frame(gif, 1, 20, 3, 2, 3, 3, 2);
		gif.write(0x3B);

		GifDecoder decoder = new GifDecoder();
		assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(gif.toByteArray())));
		assertEquals(2, decoder.getFrameCount());
		assertEquals(100, decoder.getDelay(0));
		assertEquals(200, decoder.getDelay(1));
		assertEquals(Color.RED, decoder.getFrame(0).getPixel(1, 0));
		Bitmap second = decoder.getFrame(1);
		assertEquals(Color.GREEN, second.getPixel(0, 0));
		assertEquals(Color.BLACK, second.getPixel(1, 0));
		assertEquals(Color.BLACK, second.getPixel(0, 1));
		assertEquals(Color.GREEN, second.getPixel(1, 1));
	}

	@Test
	public void brokenDataKeepsTheFramesBeforeTheBreak() {
		ByteArrayOutputStream gif = header();
		frame(gif, 0, 0, 0, 1, 2, 3, 0);
		// An image descriptor cut after three bytes breaks the stream after one whole frame has
		// been decoded.
		gif.writeBytes(new byte[] {0x2C, 0, 0});

		GifDecoder decoder = new GifDecoder();
		assertEquals(GifDecoder.STATUS_FORMAT_ERROR, decoder.read(new ByteArrayInputStream(gif.toByteArray())));
		assertEquals(1, decoder.getFrameCount());
		// Pixel (0,1) is the third pixel, index 3, which is blue in the table.
		assertEquals(Color.BLUE, decoder.getFrame(0).getPixel(0, 1));

		// A read of bytes that are not a GIF also clears the frames from the earlier read, so the
		// count drops to 0.
		assertEquals(GifDecoder.STATUS_FORMAT_ERROR, decoder.read(new ByteArrayInputStream("<html>".getBytes())));
		assertEquals(0, decoder.getFrameCount());
	}

	@Test
	public void compressedDataFromAnotherEncoderDecodesPlainAndInterlaced() throws Exception {
		byte[] r = new byte[16];
		byte[] g = new byte[16];
		byte[] b = new byte[16];
		for (int i = 0; i < 16; i++) {
			r[i] = (byte) (i * 16);
			g[i] = (byte) (255 - i * 16);
			b[i] = (byte) (i * 7);
		}
		// 37 by 23 is not a power of two and has odd sides, and the 16 colours give codes wider
		// than the hand-made frames use, so row ends, code growth and interlace passes are all
		// exercised.
		BufferedImage image = new BufferedImage(37, 23, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(4, 16, r, g, b));
		for (int y = 0; y < 23; y++) {
			for (int x = 0; x < 37; x++) {
				// The left part repeats a small pattern and the right part varies, giving the
				// encoder both long repeats and short codes.
				image.getRaster().setSample(x, y, 0, x < 20 ? y % 3 : (x * y) % 16);
			}
		}
		// With progressive mode disabled the writer stores rows in order; in the default mode the
		// ImageIO GIF writer interlaces them, so both row orders are decoded.
		for (int mode : new int[] {ImageWriteParam.MODE_DISABLED, ImageWriteParam.MODE_DEFAULT}) {
			ByteArrayOutputStream gif = new ByteArrayOutputStream();
			ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
			MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(gif);
			writer.setOutput(out);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setProgressiveMode(mode);
			writer.write(null, new IIOImage(image, null, null), param);
			out.close();

			GifDecoder decoder = new GifDecoder();
			assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(gif.toByteArray())));
			int[] got = new int[37 * 23];
			decoder.getFrame(0).getPixels(got, 0, 37, 0, 0, 37, 23);
			int[] want = image.getRGB(0, 0, 37, 23, null, 0, 37);
			assertEquals("progressive mode " + mode, Arrays.toString(want), Arrays.toString(got));
		}
	}
}
