/*
 * Turns a raw multipart byte stream into decoded bitmaps: readMjpegFrame asks readJpeg for one
 * picture's bytes and decodes them, trying the next picture when decoding fails. readJpeg scans to
 * the start marker while keeping the bytes before it, takes the size from contentLength when that
 * header is present, and otherwise lets readSegments walk the JPEG markers, each fetched by
 * nextMarker. All reads go through the buffered wrapper, while close acts on the unwrapped source.
 */
package calrorel.spt.fm995.external;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectionReleaseTrigger;

/**
 * Reads the JPEG pictures of an MJPEG stream (multipart/x-mixed-replace, one JPEG per part) one
 * at a time. Everything before a picture's start marker (SOI, FF D8) - boundary and part headers
 * - is skipped; a Content-Length header there gives the picture's size. Without one the picture
 * is followed marker by marker to its end marker (EOI, FF D9).
 */
public class MjpegInputStream extends DataInputStream {

	/** Longest run of part headers kept for finding Content-Length. */
	private static final int MAX_HEADER = 8192;
	/**
	 * Matched against lower-cased text, so "Content-Length: 5000" and "CONTENT-LENGTH:5000" both
	 * give 5000.
	 */
	private static final Pattern CONTENT_LENGTH = Pattern.compile("content-length\\s*:\\s*(\\d+)");

	private final InputStream source;

	public MjpegInputStream(InputStream in) {
		// The buffer serves the byte-at-a-time reads of the marker scans; the unwrapped stream is
		// kept because close checks its type.
		super(new BufferedInputStream(in));
		source = in;
	}

	/**
	 * A live stream has no end, and closing an HTTP client's body reads it to its end: such a
	 * connection is aborted instead.
	 */
	@Override
	public void close() throws IOException {
		if (source instanceof ConnectionReleaseTrigger) {
			((ConnectionReleaseTrigger) source).abortConnection();
		} else {
			super.close();
		}
	}

	/**
	 * Returns the next picture, or null when the stream ends between pictures. A picture that
	 * cannot be decoded is skipped. A stream that ends inside a picture throws EOFException.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		while (true) {
			byte[] jpeg = readJpeg();
			if (jpeg == null) {
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			if (bitmap != null) {
				return bitmap;
			}
		}
	}

	/** The bytes of the next JPEG, from SOI to EOI, or null at the end of the stream. */
	private byte[] readJpeg() throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int previous = -1;
		while (true) {
			int b = read();
			if (b < 0) {
				return null;
			}
			if (previous == 0xFF && b == 0xD8) {
				break;
			}
			// Keeps memory bounded when much data comes before a picture: only the bytes after the
			// last reset, at most 8192, are searched for a header.
			if (header.size() >= MAX_HEADER) {
				header.reset();
			}
			header.write(b);
			previous = b;
		}

		int length = contentLength(header.toString("ISO-8859-1"));
		// Worked example: Content-Length 5000 gives a 5000-byte array whose first two bytes are
		// the SOI already consumed, then 4998 more are read. A missing header (-1) or a length of
		// 0 to 2 falls through to the marker walk; any bytes left after the picture's end are
		// skipped by the next call's scan.
		if (length > 2) {
			byte[] jpeg = new byte[length];
			jpeg[0] = (byte) 0xFF;
			jpeg[1] = (byte) 0xD8;
			readFully(jpeg, 2, length - 2);
			return jpeg;
		}

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		jpeg.write(0xFF);
		jpeg.write(0xD8);
		readSegments(jpeg);
		return jpeg.toByteArray();
	}

	/**
	 * Copies markers and segments after SOI up to and including EOI. Each marker segment carries
	 * its length; after a start of scan (SOS, FF DA) the entropy-coded data runs until an FF that
	 * is followed by neither 00 (a stuffed FF) nor a restart marker (FF D0-D7).
	 */
	private void readSegments(ByteArrayOutputStream out) throws IOException {
		int marker = nextMarker();
		while (true) {
			out.write(0xFF);
			out.write(marker);
			if (marker == 0xD9) {
				return;
			}
			if ((marker >= 0xD0 && marker <= 0xD8) || marker == 0x01) {
				// markers without a segment
				marker = nextMarker();
				continue;
			}
			int hi = readUnsignedByte();
			int lo = readUnsignedByte();
			out.write(hi);
			out.write(lo);
			// Big-endian length that counts its own two bytes: 00 11 gives 17, so 15 more bytes
			// follow.
			int length = (hi << 8) | lo;
			if (length < 2) {
				throw new IOException("bad JPEG segment length");
			}
			byte[] segment = new byte[length - 2];
			readFully(segment);
			out.write(segment);
			if (marker != 0xDA) {
				marker = nextMarker();
				continue;
			}
			// entropy-coded data after SOS
			while (true) {
				int b = readUnsignedByte();
				if (b != 0xFF) {
					out.write(b);
					continue;
				}
				int next = readUnsignedByte();
				// Fill bytes collapse: FF FF FF D9 yields marker D9, and only one FF is written
				// for it at the top of the outer loop.
				while (next == 0xFF) {
					next = readUnsignedByte();
				}
				if (next == 0x00 || (next >= 0xD0 && next <= 0xD7)) {
					out.write(0xFF);
					out.write(next);
					continue;
				}
				marker = next;
				break;
			}
		}
	}

	/** Reads FF (with any fill FFs) and returns the marker code after it. */
	private int nextMarker() throws IOException {
		int b = readUnsignedByte();
		if (b != 0xFF) {
			throw new IOException("JPEG marker expected");
		}
		while (b == 0xFF) {
			b = readUnsignedByte();
		}
		return b;
	}

	/** The Content-Length of the last part header in the text, or -1 when it has none. */
	private static int contentLength(String headers) {
		Matcher m = CONTENT_LENGTH.matcher(headers.toLowerCase(Locale.US));
		int length = -1;
		while (m.find()) {
			try {
				// Digits too large for an int throw NumberFormatException and count as no length,
				// so 99999999999 gives -1 unless a later match supplies a value.
				length = Integer.parseInt(m.group(1));
			} catch (NumberFormatException e) {
				length = -1;
			}
		}
		return length;
	}
}
