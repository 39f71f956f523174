/*
 * Limits the view to five lines with an end ellipsis, and separately measures how many lines the
 * full text would take, so callers can ask whether anything is cut. The measure is redone both
 * when text is set and when the width changes, because the line count depends on width.
 */
package calrorel.spt.fm995.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * News text cut to the feed's five lines. getIsTrim tells, right after setText, whether the text
 * is longer than that, so the row can offer "read more".
 */
public class ExpandableTextView extends TextView {

	static final int TRIM_LINES = 5;

	private boolean isTrim;

	public ExpandableTextView(Context context) {
		super(context);
		init();
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setMaxLines(TRIM_LINES);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// super.setText runs first so that getText returns the new text; TextView's constructor
		// also calls setText, which comes through here too.
		isTrim = countLines(getWidth()) > TRIM_LINES;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Recomputed with the real width, replacing the screen-width estimate made by setText
		// before layout.
		isTrim = countLines(w) > TRIM_LINES;
	}

	public boolean getIsTrim() {
		return isTrim;
	}

	/**
	 * Lines the whole text takes at the given view width. Before the first layout (a new row) the
	 * view has no width yet, so the screen width stands in for it.
	 */
	private int countLines(int viewWidth) {
		CharSequence text = getText();
		if (text == null || text.length() == 0) {
			return 0;
		}
		if (viewWidth <= 0) {
			viewWidth = getResources().getDisplayMetrics().widthPixels;
		}
		// Compound padding includes any drawables beside the text, so this matches the width the
		// text is laid out in.
		int width = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (width <= 0) {
			return 0;
		}
		// This layout has no line limit, so it counts every line; e.g. text needing 7 lines gives
		// 7 > 5 and isTrim is true.
		StaticLayout layout = new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		return layout.getLineCount();
	}
}
