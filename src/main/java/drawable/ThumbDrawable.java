/*
 * Wraps a Box sized 24 by 46 whose fill and border share one colour, chosen to contrast with the
 * track, and setEnabled swaps both to the disabled grey and back.
 */
package drawable;

import theme.Theme;

/**
 * Holds the thumb drawable of a toggle switch: a bar in the colour that
 * stands out from the track, grey while disabled.
 */
public final class ThumbDrawable {

	public final android.graphics.drawable.Drawable drawable;
	private final DrawableFactory.Box box;
	private final int color;

	public ThumbDrawable(boolean enabled, int trackColor) {
		// Sums the red, green and blue channels. A sum below 384 counts as a dark track and gets
		// white. For example, 0xFF333333 sums to 51 × 3 = 153, so its thumb is white.
		color = (trackColor & 0xFF) + (trackColor >> 8 & 0xFF) + (trackColor >> 16 & 0xFF) < 384
			? 0xFFFFFFFF : 0xFF000000;
		box = new DrawableFactory.Box(color, color);
		box.width = 24;
		box.size = 46;
		drawable = box;
		setEnabled(enabled);
	}

	public void setEnabled(boolean enabled) {
		box.fill = box.border = enabled ? color : Theme.disabledTextColor;
		box.invalidateSelf();
	}
}
