/*
 * Keeps the picture's position in one Matrix that ImageView applies in MATRIX scale mode.
 * fitToView resets it to a centred fit whenever the drawable or the size changes. Pinches scale it
 * around the fingers' focus and record the running total in zoom; one-finger moves translate it.
 * After either, keepInside shifts it back inside the allowed area. zoom is measured against the
 * fitted size, so 1 means fitted, and the clamp keeps it between 1 and maxZoom.
 */
package calrorel.spt.fm995.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture fitted to the view, zooms it with two fingers (from the
 * fitted size up to setMaxZoom times) and pans it with one finger inside its edges.
 */
public class TouchImageView extends ImageView {

	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;
	private final PointF last = new PointF();
	/**
	 * The panning finger's id, or -1 when none; ids stay fixed while indexes shift as fingers come
	 * and go.
	 */
	private int dragPointerId = -1;
	/**
	 * Measured against the fitted scale, not the drawable's pixels; fitToView resets it to 1.
	 */
	private float zoom = 1f;
	/**
	 * A zoom already above a lowered limit stays until the next pinch clamps it.
	 */
	private float maxZoom = 3f;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the total, then applies only the ratio; e.g. zoom 2.5 with a factor of
				// 1.5 would give 3.75, which is clamped to 3, so the matrix scales by 3 / 2.5 =
				// 1.2.
				float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				// Scaling around the focus keeps the point between the fingers in place on screen.
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
		// The view has no size yet, so this only resets the matrix; onSizeChanged fits the picture
		// once it is laid out.
		fitToView();
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new picture always starts fitted, and any zoom or pan is lost.
		fitToView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Any size change, e.g. a rotation, also discards zoom and pan.
		fitToView();
	}

	/**
	 * Back to zoom 1: the whole picture fitted and centred in the view.
	 */
	private void fitToView() {
		// ImageView's constructor may set a drawable before this view's fields exist.
		if (matrix == null) {
			return;
		}
		zoom = 1f;
		matrix.reset();
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// With no drawable, no intrinsic size or no view size, the matrix stays the identity.
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& viewWidth > 0 && viewHeight > 0) {
			// Example: a 400x200 picture in a 200x200 view gives scale min(0.5, 1) = 0.5, so it is
			// drawn at 200x100 and offset by (0, 50) to centre it.
			float scale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
					(float) viewHeight / drawable.getIntrinsicHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2f,
					(viewHeight - drawable.getIntrinsicHeight() * scale) / 2f);
		}
		setImageMatrix(matrix);
	}

	/**
	 * A picture smaller than the view stays centred on that axis; a larger one may not leave a gap
	 * at its edges.
	 */
	private void keepInside() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// Maps the picture's own rectangle through the matrix to find where it lies on screen now.
		matrix.mapRect(bounds);
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		matrix.postTranslate(shift(bounds.left, bounds.right, viewWidth), shift(bounds.top, bounds.bottom, viewHeight));
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		// Centres the picture when it fits on this axis; e.g. start 10, end 110 and size 200 give
		// (200 - 100) / 2 - 10 = 40, moving it to 50..150.
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to the pinch detector first, so it sees the whole gesture even while
		// panning.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startDrag(event, 0);
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			// the finger left down keeps dragging
			int up = event.getActionIndex();
			if (event.getPointerId(up) == dragPointerId) {
				// Index 1 takes over when the lifting finger was index 0, otherwise index 0 does;
				// last is reset so the pan does not jump by the distance between the fingers.
				startDrag(event, up == 0 ? 1 : 0);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			int index = event.findPointerIndex(dragPointerId);
			// Panning pauses during a pinch, when the scale callback moves the picture instead.
			if (index >= 0 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX(index) - last.x, event.getY(index) - last.y);
				keepInside();
			}
			// last keeps following the finger during a pinch, so panning resumes without a jump
			// once the pinch ends.
			if (index >= 0) {
				last.set(event.getX(index), event.getY(index));
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragPointerId = -1;
			break;
		default:
			break;
		}
		// Always true, so this view receives the rest of the gesture after ACTION_DOWN.
		return true;
	}

	private void startDrag(MotionEvent event, int index) {
		dragPointerId = event.getPointerId(index);
		last.set(event.getX(index), event.getY(index));
	}
}
