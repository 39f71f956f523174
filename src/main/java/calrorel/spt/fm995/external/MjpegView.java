/*
 * Displays a live MJPEG stream: setSource and attaching start a Reader thread, which pulls bitmaps
 * from the stream and swaps the latest into shown under the view's monitor; onDraw reads it under
 * the same lock and places it by destination. The frame size is shared the same way so onMeasure
 * can size the view to the picture. stopReader runs before a source is replaced or the view
 * detached, because it closes the stream and so unblocks the reading thread.
 */
package calrorel.spt.fm995.external;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.IOException;

/**
 * Shows an MJPEG stream. While the view is attached and has a source, a thread of its own reads
 * the pictures one by one and draws each, as it arrives, into the picture the view shows. The
 * thread ends, and the stream is closed, when the view is detached, the source changes, or the
 * stream ends.
 */
public class MjpegView extends View {

	private static final String TAG = "MjpegView";

	/** The picture at its own size, centred. */
	public static final int SIZE_STANDARD = 1;
	/** The picture scaled to fit the view, keeping its shape, centred. */
	public static final int SIZE_BEST_FIT = 4;
	/** The picture stretched over the whole view. */
	public static final int SIZE_FULLSCREEN = 8;

	private MjpegInputStream source;
	private Reader reader;
	private int displayMode = SIZE_STANDARD;
	private volatile boolean showFps;

	// last composed picture, swapped in by the reader thread
	private Bitmap shown;
	private int frameWidth;
	private int frameHeight;

	private final Paint fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fpsBackground = new Paint();

	public MjpegView(Context context) {
		super(context);
		fpsPaint.setColor(Color.WHITE);
		fpsPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
		fpsBackground.setColor(Color.BLACK);
	}

	/** Starts showing the stream; null stops and shows nothing. */
	public void setSource(MjpegInputStream source) {
		// stopReader closes the previous stream, so a stream that has been replaced cannot be
		// shown again; a new one has to be passed in.
		stopReader();
		this.source = source;
		synchronized (this) {
			shown = null;
		}
		invalidate();
		if (source != null && isAttachedToWindow()) {
			startReader();
		}
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
		requestLayout();
		invalidate();
	}

	public void showFps(boolean show) {
		showFps = show;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (source != null && reader == null) {
			startReader();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopReader();
		// The stream was just closed, so it is dropped and a later attach does not start a reader
		// on it.
		source = null;
		super.onDetachedFromWindow();
	}

	private void startReader() {
		reader = new Reader(source);
		reader.start();
	}

	private void stopReader() {
		if (reader != null) {
			reader.finish();
			reader = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int fw, fh;
		synchronized (this) {
			fw = frameWidth;
			fh = frameHeight;
		}
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			// Worked example: AT_MOST 1080 with a 640x480 picture gives width 640, and UNSPECIFIED
			// gives 640 too. Before the first frame fw is 0, so a size that is not exact measures
			// 0.
			width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(width, fw) : fw;
		}
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// as tall as the picture needs at this width
			int wanted = fw > 0 ? (displayMode == SIZE_STANDARD ? fh : width * fh / fw) : 0;
			// Worked example: an exact width of 1080 for a 640x480 picture wants 1080*480/640 =
			// 810 in the scaled modes, but 480 in SIZE_STANDARD.
			height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(height, wanted) : wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap;
		synchronized (this) {
			bitmap = shown;
		}
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, destination(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight()), null);
		}
	}

	/** Where a picture of the given size goes in a view of the given size, by display mode. */
	private Rect destination(int bw, int bh, int vw, int vh) {
		if (displayMode == SIZE_FULLSCREEN) {
			return new Rect(0, 0, vw, vh);
		}
		if (displayMode == SIZE_BEST_FIT) {
			// Worked example: 640x480 in 1080x1920 gives scale min(1.6875, 4.0) = 1.6875, so
			// 1080x810 placed at top (1920-810)/2 = 555. In SIZE_STANDARD a picture larger than
			// the view gets a negative left or top and is cropped evenly on both sides.
			float scale = Math.min((float) vw / bw, (float) vh / bh);
			bw = Math.round(bw * scale);
			bh = Math.round(bh * scale);
		}
		int left = (vw - bw) / 2;
		int top = (vh - bh) / 2;
		return new Rect(left, top, left + bw, top + bh);
	}

	private class Reader extends Thread {
		private final MjpegInputStream in;
		private volatile boolean running = true;

		Reader(MjpegInputStream in) {
			super("MjpegView");
			this.in = in;
		}

		void finish() {
			running = false;
			// running is cleared before the stream is closed, so the IOException that the close
			// causes in run is taken as a stop and not logged.
			interrupt();
			try {
				// ends a read in progress
				in.close();
			} catch (IOException e) {
				// closing anyway
			}
		}

		@Override
		public void run() {
			long fpsStart = System.nanoTime();
			int fpsFrames = 0;
			String fps = null;
			try {
				while (running) {
					Bitmap frame = in.readMjpegFrame();
					if (frame == null || !running) {
						break;
					}
					fpsFrames++;
					long now = System.nanoTime();
					// The rate is refreshed at most once a second: 27 frames in 1.08 s gives
					// round(25.0), shown as "25 fps". Until the first second has passed fps stays
					// null and nothing is drawn.
					if (now - fpsStart >= 1000000000L) {
						fps = Math.round(fpsFrames * 1e9 / (now - fpsStart)) + " fps";
						fpsStart = now;
						fpsFrames = 0;
					}
					Bitmap picture = frame;
					if (showFps && fps != null) {
						// Decoded bitmaps are immutable by default, so the text is drawn on a
						// mutable copy; the frame size still comes from the original.
						picture = frame.copy(Bitmap.Config.ARGB_8888, true);
						drawFps(new Canvas(picture), fps);
					}
					boolean sizeChanged;
					synchronized (MjpegView.this) {
						sizeChanged = frame.getWidth() != frameWidth || frame.getHeight() != frameHeight;
						frameWidth = frame.getWidth();
						frameHeight = frame.getHeight();
						shown = picture;
					}
					if (sizeChanged) {
						// requestLayout has to run on the UI thread, so it is posted;
						// postInvalidate below may be called from this thread directly.
						post(new Runnable() {
							@Override
							public void run() {
								requestLayout();
							}
						});
					}
					postInvalidate();
				}
			} catch (IOException e) {
				if (running) {
					Log.w(TAG, "stream ended: " + e);
				}
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// done with it
				}
			}
		}

		private void drawFps(Canvas canvas, String fps) {
			Rect bounds = new Rect();
			fpsPaint.getTextBounds(fps, 0, fps.length(), bounds);
			int pad = 4;
			int right = canvas.getWidth();
			canvas.drawRect(right - bounds.width() - 2 * pad, 0, right, bounds.height() + 2 * pad, fpsBackground);
			canvas.drawText(fps, right - bounds.width() - pad, bounds.height() + pad, fpsPaint);
		}
	}
}
