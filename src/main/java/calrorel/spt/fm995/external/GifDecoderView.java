/*
 * Runs a looping frame animation on the UI thread: attaching starts it, each shown frame schedules
 * the next through postDelayed, and detaching stops that chain. The index current survives a
 * detach, so attaching again resumes at the frame last shown rather than at the first.
 */
package calrorel.spt.fm995.external;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows the frames of a decoded GIF one after another, each for its own delay, over and over
 * while the view is attached. A decoder without frames shows nothing.
 */
public class GifDecoderView extends ImageView {

	/** Delays shorter than this (a GIF often gives 0) are shown for DEFAULT_DELAY instead. */
	private static final int MIN_DELAY = 20;
	private static final int DEFAULT_DELAY = 100;

	private final GifDecoder decoder;
	private int current;
	private boolean running;

	private final Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			// Wraps to frame 0 after the last one; running is only set when there is at least one
			// frame, so the modulus is never zero here.
			current = (current + 1) % decoder.getFrameCount();
			showCurrent();
		}
	};

	public GifDecoderView(Context context, GifDecoder decoder) {
		super(context);
		this.decoder = decoder;
		setScaleType(ScaleType.FIT_CENTER);
		if (decoder.getFrameCount() > 0) {
			setImageBitmap(decoder.getFrame(0));
		}
	}

	private void showCurrent() {
		setImageBitmap(decoder.getFrame(current));
		if (decoder.getFrameCount() > 1) {
			int delay = decoder.getDelay(current);
			postDelayed(nextFrame, delay < MIN_DELAY ? DEFAULT_DELAY : delay);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!running && decoder.getFrameCount() > 0) {
			running = true;
			showCurrent();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		running = false;
		removeCallbacks(nextFrame);
		super.onDetachedFromWindow();
	}
}
