/*
 * Draws three layers on every draw call: the track colour over the whole bounds, a 2 px outline in
 * the disabled grey, and an inner bar whose width follows the level from 0 to 10000. The
 * constructor is package-private, so instances come from DrawableFactory. refresh re-reads the
 * accent only for instances built to follow it, and it always invalidates.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import theme.Theme;

/**
 * A WP progress track: a bordered track, filled from the left in the accent
 * colour up to its level (0-10000), as a ProgressBar or SeekBar sets it.
 */
public final class ProgressDrawable extends Drawable {

	private final Paint paint = new Paint();
	private final boolean enabled, followsAccent;
	private final int trackColor;
	/**
	 * Not final, because refresh may replace it.
	 */
	private int accentColor;

	ProgressDrawable(boolean enabled, int trackColor, int accentColor, boolean followsAccent) {
		this.enabled = enabled;
		this.trackColor = trackColor;
		this.accentColor = accentColor;
		this.followsAccent = followsAccent;
	}

	/** Re-reads the accent colour from the theme. */
	public void refresh() {
		if (followsAccent) accentColor = Theme.getAccentColor();
		invalidateSelf();
	}

	@Override public void draw(Canvas canvas) {
		final Rect b = getBounds();
		// Each draw ends with the paint style set to FILL, and a new Paint starts as FILL, so this
		// track rectangle is always filled.
		paint.setColor(trackColor);
		canvas.drawRect(b, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Theme.disabledTextColor);
		// The outline is inset by 1 px so the 2 px stroke lies within the bounds.
		canvas.drawRect(b.left + 1, b.top + 1, b.right - 1, b.bottom - 1, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(enabled ? accentColor : Theme.disabledTextColor);
		// The inset is at most 4 px and shrinks on thin tracks: a height of 8 gives 2.
		final int inset = Math.min(4, b.height() / 4);
		// With a width of 208, an inset of 4 and a level of 5000, the bar's right edge is left + 4
		// + 200 × 0.5 = left + 104.
		canvas.drawRect(b.left + inset, b.top + inset,
			b.left + inset + (b.width() - 2 * inset) * getLevel() / 10000f, b.bottom - inset, paint);
	}

	/**
	 * Returning true reports that the level change affects how the drawable looks.
	 */
	@Override protected boolean onLevelChange(int level) { invalidateSelf(); return true; }
	@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
	@Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
