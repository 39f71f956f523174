/*
 * Reads a GIF stream block by block. read() checks the header and the screen descriptor, then
 * readContents dispatches on each block's introducer byte. A graphic control extension stores
 * delay, disposal and transparency in fields that the next readImage uses and then resets.
 * readImage LZW-decodes the pixels, undoes the previous frame as its disposal asks, paints the new
 * pixels onto the shared screen array and snapshots it as a bitmap. Bad data is reported through
 * status rather than exceptions, and the loops stop once status is not STATUS_OK.
 */
package calrorel.spt.fm995.external;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a whole GIF (87a or 89a) into fully composed frames, one bitmap of the logical screen
 * size per image, each with its delay. Graphic control extensions give delay, disposal and the
 * transparent colour; other extensions are skipped. A stream that breaks off keeps the frames
 * decoded before the break.
 */
public class GifDecoder {

	public static final int STATUS_OK = 0;
	/** The data is not a GIF or is broken off or malformed. */
	public static final int STATUS_FORMAT_ERROR = 1;
	/** The stream could not be read. */
	public static final int STATUS_OPEN_ERROR = 2;

	/**
	 * The code table holds 4096 entries, the most that a 12-bit code can address.
	 */
	private static final int MAX_CODES = 4096;

	// disposal methods of the graphic control extension
	private static final int DISPOSE_BACKGROUND = 2;
	private static final int DISPOSE_PREVIOUS = 3;

	private InputStream in;
	/**
	 * Set by any helper that meets bad or missing data. The read loops check it instead of
	 * catching exceptions.
	 */
	private int status;

	private int width;
	private int height;
	/**
	 * Colours as opaque ARGB ints. Null when the GIF has no global table; every image must then
	 * carry its own.
	 */
	private int[] globalTable;
	private int backgroundIndex;

	// graphic control extension, applies to the next image only
	private int delay;
	private int disposal;
	private boolean transparency;
	private int transparentIndex;

	// the screen as composed so far, and the previous frame's area and disposal
	private int[] screen;
	/**
	 * Copy of the screen taken before a frame with disposal 3 is drawn, and put back before the
	 * next frame.
	 */
	private int[] savedScreen;
	private int lastDisposal;
	private int lastX, lastY, lastW, lastH;
	/**
	 * Fill colour for the previous frame's area. It is computed when a frame is drawn but applied
	 * only before the following frame.
	 */
	private int lastBackground;

	/**
	 * 256 bytes hold the largest sub-block, since its size byte is at most 255.
	 */
	private final byte[] block = new byte[256];
	private int blockSize;

	private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> delays = new ArrayList<Integer>();

	/**
	 * Reads and closes the stream. Returns STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR;
	 * with an error the frames read before it are kept.
	 */
	public int read(InputStream is) {
		// The lists and the status are reset first, so frames from an earlier read never mix with
		// this one.
		frames.clear();
		delays.clear();
		status = STATUS_OK;
		if (is == null) {
			return status = STATUS_OPEN_ERROR;
		}
		in = new BufferedInputStream(is);
		try {
			readHeader();
			if (status == STATUS_OK) {
				readContents();
			}
		} catch (IOException e) {
			status = STATUS_OPEN_ERROR;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// nothing more to read anyway
			}
			in = null;
			// The large working arrays are dropped after reading; only the bitmaps and the delays
			// are kept.
			screen = null;
			savedScreen = null;
		}
		return status;
	}

	public int getFrameCount() {
		return frames.size();
	}

	public Bitmap getFrame(int n) {
		return frames.get(n);
	}

	/** Delay of frame n in milliseconds, as given (0 when none was given). */
	public int getDelay(int n) {
		return delays.get(n);
	}

	private void readHeader() throws IOException {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			int b = in.read();
			if (b < 0) {
				status = STATUS_FORMAT_ERROR;
				return;
			}
			id.append((char) b);
		}
		// Only the "GIF" prefix is checked; the version letters are accepted as they are.
		if (!id.toString().startsWith("GIF")) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		// logical screen descriptor
		width = readShort();
		height = readShort();
		int packed = readByte();
		backgroundIndex = readByte();
		readByte(); // pixel aspect ratio
		if (width <= 0 || height <= 0) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		globalTable = null;
		if ((packed & 0x80) != 0) {
			// The low three bits n give 2^(n+1) entries: n = 7 gives 2 << 7 = 256 colours, read
			// from 768 bytes.
			globalTable = readColorTable(2 << (packed & 7));
		}
		// A new int array is all zero, which is fully transparent, so pixels that no frame has
		// painted stay transparent.
		screen = new int[width * height];
		lastDisposal = 0;
	}

	private void readContents() throws IOException {
		while (status == STATUS_OK) {
			int code = in.read();
			switch (code) {
				case 0x2C: // image descriptor
					readImage();
					break;
				case 0x21: // extension
					int label = readByte();
					if (label == 0xF9) {
						readGraphicControl();
					} else {
						skipBlocks();
					}
					break;
				case 0x3B: // trailer
					return;
				case 0x00: // stray padding
					break;
				default: // end of data or unknown block
					status = STATUS_FORMAT_ERROR;
					return;
			}
		}
	}

	private void readGraphicControl() throws IOException {
		// The first sub-block holds the packed flags, the delay and the transparent index. Any
		// further sub-blocks are skipped.
		readBlock();
		if (blockSize < 4) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		int packed = block[0] & 0xff;
		disposal = (packed >> 2) & 7;
		transparency = (packed & 1) != 0;
		// The delay is stored little-endian in hundredths of a second: bytes 0x0A 0x00 give 10 ×
		// 10 = 100 ms.
		delay = ((block[1] & 0xff) | ((block[2] & 0xff) << 8)) * 10;
		transparentIndex = block[3] & 0xff;
		skipBlocks();
	}

	private void readImage() throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = readByte();
		boolean interlace = (packed & 0x40) != 0;
		// A local colour table replaces the global one for this image only.
		int[] table = globalTable;
		if ((packed & 0x80) != 0) {
			table = readColorTable(2 << (packed & 7));
		}
		if (table == null || status != STATUS_OK) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		int npix = iw * ih;
		byte[] pixels = new byte[npix];
		int decoded = decodeImageData(pixels, npix);
		// When some pixels were decoded before an error, the frame is still composed from them.
		// The error status then ends readContents after this frame.
		if (status != STATUS_OK && decoded == 0) {
			return;
		}

		// The order matters. The previous frame is disposed first, then the screen is saved for
		// this frame's own disposal 3. lastBackground is overwritten only after disposePrevious
		// has used the previous value.
		disposePrevious();
		if (disposal == DISPOSE_PREVIOUS) {
			savedScreen = screen.clone();
		}

		// the background a later "restore to background" fills with: transparent when this
		// frame's transparent colour is the background colour or there is no global table
		lastBackground = 0;
		if (globalTable != null && backgroundIndex < globalTable.length
				&& !(transparency && transparentIndex == backgroundIndex)) {
			lastBackground = globalTable[backgroundIndex];
		}

		// Interlaced rows arrive in four passes: rows 0, 8, 16…, then 4, 12…, then 2, 6, 10…, then
		// 1, 3, 5…. Here line is the screen row of the next decoded row and inc is its step. E.g.
		// with ih = 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
		int pass = 1;
		int inc = 8;
		int line = 0;
		for (int i = 0; i < ih; i++) {
			int row = i;
			if (interlace) {
				while (line >= ih && pass < 4) {
					pass++;
					switch (pass) {
						case 2:
							line = 4;
							break;
						case 3:
							line = 2;
							inc = 4;
							break;
						case 4:
							line = 1;
							inc = 2;
							break;
					}
				}
				row = line;
				line += inc;
			}
			int y = iy + row;
			// Rows and columns past the logical screen are clipped rather than treated as errors.
			if (y >= height) {
				continue;
			}
			for (int j = 0; j < iw; j++) {
				// k indexes the decoded data in stored order, while y is the row after
				// de-interlacing. Pixels beyond decoded keep what the screen already had.
				int k = i * iw + j;
				int x = ix + j;
				if (k >= decoded || x >= width) {
					continue;
				}
				int index = pixels[k] & 0xff;
				// Transparent pixels leave the screen untouched, so the earlier frame shows
				// through; indexes outside the table are skipped the same way.
				if (transparency && index == transparentIndex) {
					continue;
				}
				if (index < table.length) {
					screen[y * width + x] = table[index];
				}
			}
		}

		// Each frame is a full-screen bitmap made from the screen as composed so far.
		frames.add(Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888));
		delays.add(delay);

		lastDisposal = disposal;
		lastX = ix;
		lastY = iy;
		lastW = iw;
		lastH = ih;
		// a graphic control extension applies to one image
		delay = 0;
		disposal = 0;
		transparency = false;
	}

	/** Undoes the previous frame as its disposal method asks, before the next frame is drawn. */
	private void disposePrevious() {
		// Disposal 2 fills only the previous frame's rectangle, clipped to the screen, with
		// lastBackground. Disposal 3 swaps the saved copy back in.
		if (lastDisposal == DISPOSE_BACKGROUND) {
			for (int y = lastY; y < Math.min(height, lastY + lastH); y++) {
				for (int x = lastX; x < Math.min(width, lastX + lastW); x++) {
					screen[y * width + x] = lastBackground;
				}
			}
		} else if (lastDisposal == DISPOSE_PREVIOUS && savedScreen != null) {
			screen = savedScreen;
			savedScreen = null;
		}
	}

	/**
	 * LZW-decodes the image data sub-blocks into colour indexes; returns how many pixels were
	 * decoded. The remaining sub-blocks of the image are skipped.
	 */
	private int decodeImageData(byte[] pixels, int npix) throws IOException {
		// The minimum code size. Only 1 to 11 is accepted, because codes start one bit wider and
		// must fit in 12 bits.
		int dataSize = readByte();
		if (dataSize < 1 || dataSize > 11) {
			status = STATUS_FORMAT_ERROR;
			return 0;
		}
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		// E.g. with dataSize 8, clear is 256, end is 257, the first free code is 258, and codes
		// start 9 bits wide with mask 511. Codes 0 to clear-1 stand for themselves.
		int clear = 1 << dataSize;
		int end = clear + 1;
		for (int c = 0; c < clear; c++) {
			suffix[c] = (byte) c;
		}
		int available = clear + 2;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		int old = -1;
		int first = 0;
		int bits = 0;
		int datum = 0;
		int blockPos = 0;
		// A blockSize of 0 forces a sub-block read before the first code.
		blockSize = 0;
		int count = 0;

		while (count < npix) {
			// gather the bits of the next code, least significant first
			while (bits < codeSize) {
				if (blockPos == blockSize) {
					readBlock();
					blockPos = 0;
					if (blockSize == 0) {
						// data ended before the image was complete
						status = STATUS_FORMAT_ERROR;
						return count;
					}
				}
				datum |= (block[blockPos++] & 0xff) << bits;
				bits += 8;
			}
			// Codes are packed least significant bit first, across sub-block boundaries; datum
			// keeps the leftover bits.
			int code = datum & codeMask;
			datum >>= codeSize;
			bits -= codeSize;

			// A clear code resets the width and the table, and the next code is read as a plain
			// literal.
			if (code == clear) {
				codeSize = dataSize + 1;
				codeMask = (1 << codeSize) - 1;
				available = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			// The first code after a clear must be a literal. It starts a new string without
			// adding a table entry.
			if (old == -1) {
				if (code >= clear) {
					status = STATUS_FORMAT_ERROR;
					return count;
				}
				pixels[count++] = suffix[code];
				old = code;
				first = code;
				continue;
			}
			// A code may be at most the next free one; anything higher refers to no string yet.
			if (code > available) {
				status = STATUS_FORMAT_ERROR;
				return count;
			}
			int inCode = code;
			int top = 0;
			if (code == available) {
				// the code being defined now: previous string plus its own first byte
				stack[top++] = (byte) first;
				code = old;
			}
			// The string is built backwards by following prefix links down to a literal, so stack
			// holds it reversed and is popped into pixels.
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[top++] = (byte) first;

			// Once the table holds 4096 codes, no entries are added and the width stays 12 bits
			// until the next clear.
			if (available < MAX_CODES) {
				prefix[available] = (short) old;
				suffix[available] = (byte) first;
				available++;
				// The width grows when the next free code no longer fits: with 9-bit codes,
				// reaching available 512 makes 512 & 511 == 0, and codes become 10 bits wide.
				if ((available & codeMask) == 0 && available < MAX_CODES) {
					codeSize++;
					codeMask = (1 << codeSize) - 1;
				}
			}
			old = inCode;
			// Output stops at npix, so an over-long string cannot overrun pixels.
			while (top > 0 && count < npix) {
				pixels[count++] = stack[--top];
			}
		}
		// skip what is left of this image's data
		if (blockSize != 0) {
			// A nonzero blockSize means the terminator has not been read yet, so the remaining
			// sub-blocks are read up to and including it.
			skipBlocks();
		}
		return count;
	}

	private int[] readColorTable(int entries) throws IOException {
		byte[] c = new byte[entries * 3];
		if (readFully(c) < c.length) {
			status = STATUS_FORMAT_ERROR;
			return null;
		}
		int[] table = new int[entries];
		for (int i = 0, j = 0; i < entries; i++, j += 3) {
			// Each RGB triple becomes an opaque ARGB int: bytes FF 80 00 give 0xFFFF8000.
			table[i] = 0xff000000 | ((c[j] & 0xff) << 16) | ((c[j + 1] & 0xff) << 8) | (c[j + 2] & 0xff);
		}
		return table;
	}

	/** Reads one data sub-block into block; blockSize 0 is the terminator (or end of data). */
	private void readBlock() throws IOException {
		int size = in.read();
		if (size <= 0) {
			blockSize = 0;
			if (size < 0) {
				status = STATUS_FORMAT_ERROR;
			}
			return;
		}
		// A short read means the stream ended inside the sub-block; blockSize is then set to 0 so
		// that callers stop.
		blockSize = readFully(block, size);
		if (blockSize < size) {
			status = STATUS_FORMAT_ERROR;
			blockSize = 0;
		}
	}

	private void skipBlocks() throws IOException {
		// Reads and discards sub-blocks until the zero-size terminator or an error.
		do {
			readBlock();
		} while (blockSize > 0 && status == STATUS_OK);
	}

	private int readFully(byte[] b) throws IOException {
		return readFully(b, b.length);
	}

	private int readFully(byte[] b, int len) throws IOException {
		int n = 0;
		// InputStream.read may return fewer bytes than asked, so the loop repeats until len bytes
		// are read or the stream ends.
		while (n < len) {
			int r = in.read(b, n, len - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		return n;
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			status = STATUS_FORMAT_ERROR;
			// At end of stream the method returns 0 with the error status set, so callers carry on
			// and check status afterwards.
			return 0;
		}
		return b;
	}

	private int readShort() throws IOException {
		// Little-endian: bytes 0x40 0x01 give 0x0140 = 320. Java evaluates the left readByte
		// first, so the byte read first is the low one.
		return readByte() | (readByte() << 8);
	}
}
