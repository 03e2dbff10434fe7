/*
 * Builds drawables in code from two classes: Box, a fill with a bordered outline drawn as a
 * rectangle or an oval, and ProgressDrawable. Theme colours are read when a factory method runs,
 * so a drawable built before a theme or accent change keeps the old colours. Button kinds come in
 * two sets of four, and create picks the set from the current dark flag. Check boxes and radio
 * buttons share one state list builder that differs only in shape and size.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;

import com.taltelio.android.wp7ui.widget.WPCheckBox;
import com.taltelio.android.wp7ui.widget.WPRadioButton;

import theme.Theme;

/** Builds the toolkit's WP-style drawables in code, in the colours of {@link Theme}. */
public final class DrawableFactory {

	/**
	 * This is the stroke width in pixels. Box.draw insets its rectangle by half of it so the
	 * stroke stays inside the bounds.
	 */
	private static final int BORDER = 3;

	private DrawableFactory() {}

	/**
	 * A button background: kinds 1-4 dark, 5-8 light; in each set normal,
	 * pressed, disabled, accented. The padding keeps the text off the border.
	 */
	public static Drawable getDrawable(int kind, int padX, int padY) {
		// Kinds above 4 map onto 1 to 4 by subtracting 4: kind 6 lands on case 2, a pressed light
		// button filled black with a black border. A kind of 0 or below counts as dark and falls
		// to the default case, and so does 9, which becomes 5.
		final boolean dark = kind <= 4;
		final int fore = dark ? 0xFFFFFFFF : 0xFF000000;
		final Box box;
		switch (dark ? kind : kind - 4) {
			case 2: box = new Box(fore, fore); break;
			// A fill of 0 is fully transparent, so only the border shows.
			case 3: box = new Box(0, Theme.disabledTextColor); break;
			case 4: box = new Box(Theme.accentColor, Theme.accentColor); break;
			default: box = new Box(0, fore); break;
		}
		// The padding is what getPadding reports, so a view using this background insets its
		// content by it.
		box.padding.set(padX, padY, padX, padY);
		return box;
	}

	/** A text box background: 1 focused, 2 unlocked, 3 locked, 4 disabled. */
	public static Drawable getDrawable(int kind) {
		final Box box;
		switch (kind) {
			case 1: box = new Box(0xFFFFFFFF, Theme.accentColor); break;
			case 2: box = new Box(0xFFBFBFBF, 0xFFBFBFBF); break;
			case 3: box = new Box(0, 0xFFBFBFBF); break;
			default: box = new Box(0, Theme.disabledTextColor); break;
		}
		box.padding.set(8, 8, 8, 8);
		return box;
	}

	/** A list picker background: the button look of {@code kind} in the current theme. */
	public static Drawable create(int kind) {
		// A dark theme uses kind as it is and a light theme shifts it by 4: kind 2 in the light
		// theme becomes 6.
		return getDrawable(Theme.isDarkTheme() ? kind : kind + 4, 8, 8);
	}

	/** The check box button: an empty box, filled with the accent when checked. */
	public static Drawable checkBoxButton() {
		return states(false, WPCheckBox.baseSize);
	}

	public static Drawable getRadioButtonDrawable() {
		return states(true, WPRadioButton.scaledSize);
	}

	/**
	 * Both boxes share the foreground border, and only the checked one is filled with the accent.
	 */
	private static Drawable states(boolean round, int size) {
		final int fore = Theme.isDarkTheme() ? 0xFFFFFFFF : 0xFF000000;
		final Box off = new Box(0, fore), on = new Box(Theme.accentColor, fore);
		off.round = on.round = round;
		off.size = on.size = size;
		final StateListDrawable d = new StateListDrawable();
		// The checked entry must be added first. StateListDrawable uses the first entry that
		// matches, and the empty state set added next matches every state.
		d.addState(new int[] { android.R.attr.state_checked }, on);
		d.addState(new int[0], off);
		return d;
	}

	/** Background of a time picker cell. */
	public static Drawable createBackground() {
		return new Box(0, Theme.textColor);
	}

	/** Fades from one colour to another, keeping the view's top and bottom padding. */
	public static TransitionDrawable createTransition(int fromColor, int toColor, int padTop, int padBottom) {
		// Only the target layer carries padding; the ColorDrawable layer reports none.
		final Box to = new Box(toColor, toColor);
		to.padding.set(0, padTop, 0, padBottom);
		return new TransitionDrawable(new Drawable[] { new ColorDrawable(fromColor), to });
	}

	public static ProgressDrawable createProgressDrawable(boolean enabled, int trackColor, int accentColor) {
		return new ProgressDrawable(enabled, trackColor, accentColor, false);
	}

	/** A seek bar track that follows the accent. */
	public static ProgressDrawable getProgressDrawable() {
		// followsAccent is true here, so a later refresh re-reads the accent.
		// createProgressDrawable passes false and keeps the colour it was given.
		return new ProgressDrawable(true, Theme.trackColor, Theme.accentColor, true);
	}

	/** A seek bar thumb: a small bar in the text colour. */
	public static Drawable getThumbDrawable() {
		final int fore = Theme.isDarkTheme() ? 0xFFFFFFFF : 0xFF000000;
		final Box box = new Box(fore, fore);
		// The intrinsic size is 10 px wide by 24 px high, because width overrides only the
		// intrinsic width.
		box.width = 10;
		box.size = 24;
		return box;
	}

	/** A filled, bordered rectangle or circle with padding. */
	static final class Box extends Drawable {
		final Rect padding = new Rect();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * A value of -1 tells callers there is no intrinsic size. getIntrinsicWidth falls back to
		 * size whenever width is negative.
		 */
		int fill, border, size = -1, width = -1;
		boolean round;

		Box(int fill, int border) { this.fill = fill; this.border = border; }

		@Override public void draw(Canvas canvas) {
			final RectF r = new RectF(getBounds());
			// The shape is inset by 1.5 px on each side so the 3 px stroke, which is centred on
			// the edge, stays inside the bounds.
			r.inset(BORDER / 2f, BORDER / 2f);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fill);
			// The fill is drawn first and the border is stroked over it with the same shape.
			if (round) canvas.drawOval(r, paint); else canvas.drawRect(r, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(BORDER);
			paint.setColor(border);
			if (round) canvas.drawOval(r, paint); else canvas.drawRect(r, paint);
		}
		/**
		 * The bitwise OR of the four sides is nonzero exactly when any side is nonzero, so the
		 * result is true only when padding was set.
		 */
		@Override public boolean getPadding(Rect p) { p.set(padding); return (padding.left | padding.top | padding.right | padding.bottom) != 0; }
		/**
		 * The thumb gives 10 by 24. The check box leaves width at -1 and so reports baseSize both
		 * ways.
		 */
		@Override public int getIntrinsicWidth() { return width >= 0 ? width : size; }
		@Override public int getIntrinsicHeight() { return size; }
		@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
		@Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
		/**
		 * Reported as translucent because the fill may be transparent.
		 */
		@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	}
}
