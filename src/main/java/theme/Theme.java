/*
 * Keeps the theme as mutable static state. There is a dark flag with colours derived from it, an
 * accent with its selected colour, and a palette of colours and names held in two lists kept
 * index-aligned. Many public methods are aliases that forward to one implementation. Drawables and
 * views read these statics when they are built, so changing the theme or accent affects only what
 * is built afterwards.
 */
package theme;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The WP theme state shared by the toolkit and the app: the dark flag, the
 * accent colour, the accent palette (colours and names) and the colours that
 * follow from them. Static state only; the app keeps the chosen accent in its
 * own settings.
 */
public final class Theme {

	/**
	 * The colours the theme knows from its start: the WP accents, in the order of the names
	 * handed to {@link #setAccentColors}, then black and white, which the screens add after them.
	 */
	private static final Integer[] ACCENTS = {
		0xFFFF0097, 0xFFA200FF, 0xFF00ABA9, 0xFF8CBF26, 0xFFA05000,
		0xFFE671B8, 0xFFF09609, 0xFF1BA1E2, 0xFFE51400, 0xFF339933, 0xFF000000, 0xFFFFFFFF };

	/**
	 * Dark is the default; load derives the dark-dependent colours from it.
	 */
	private static boolean dark = true;
	private static int selectedColor = 0xFF1BA1E2;
	private static final ArrayList<Integer> colors = new ArrayList<Integer>();
	private static final ArrayList<String> colorNames = new ArrayList<String>();

	/**
	 * These public fields can be written from anywhere. setAccent updates accentColor and
	 * highlightColor, while primaryColor keeps the first accent value it was given.
	 */
	public static int accentColor = 0xFF1BA1E2, highlightColor = accentColor,
		primaryColor = accentColor, secondaryColor = 0xFF808080,
		themeColor = 0xFF000000, darkColor = 0xFF000000, lightColor = 0xFFFFFFFF,
		darkBackground = 0xFF1F1F1F, lightBackground = 0xFFF2F2F2,
		darkBackgroundColor = 0xFF212021, lightBackgroundColor = 0xFFDDDDDD,
		lightTextColor = 0xFF5C5C5C, darkTextColor = 0xFFA3A3A3,
		disabledTextColor = 0xFF808080,
		backgroundColor, textColor, trackColor, disabledColor, disabledBackgroundColor;

	static { load(); }

	private Theme() {}

	/** Works out the colours that depend on the dark flag; the palette stays. */
	public static void load() {
		// This runs from the static initializer, which comes after the field initializers in the
		// source, so dark and darkBackground already hold their values when it runs.
		backgroundColor = dark ? 0xFF000000 : 0xFFFFFFFF;
		textColor = dark ? 0xFFBFBFBF : 0xFF404040;
		trackColor = dark ? 0xFF333333 : 0xFFCCCCCC;
		// disabledColor is always the same value as trackColor.
		disabledColor = trackColor;
		disabledBackgroundColor = dark ? darkBackground : 0xFFCCCCCC;
	}

	public static boolean isDarkTheme() { return dark; }
	public static boolean isDark() { return isDarkTheme(); }

	/**
	 * The derived colours are recomputed at once, while drawables already built keep theirs.
	 */
	public static void setDarkTheme(boolean isDark) { dark = isDark; load(); }
	public static void setDark(boolean isDark) { setDarkTheme(isDark); }
	public static void apply(boolean isDark) { setDarkTheme(isDark); }

	/** Makes {@code color} the accent (and the selected colour). */
	public static void setAccent(int color) {
		// The palette is left alone, so an accent that is not in it makes getAccentName return
		// null.
		accentColor = highlightColor = selectedColor = color;
	}
	public static void applyBackgroundColor(int color) { setAccent(color); }
	public static void persistColor(int color) { setAccent(color); }

	/** Selects a colour for the picker without making it the accent. */
	public static void setColor(int color) { selectedColor = color; }

	public static int getAccentColor() { return accentColor; }
	public static int getDefaultColor() { return accentColor; }
	public static int getColor() { return accentColor; }
	public static int transitionColor() { return accentColor; }
	/**
	 * Unlike the backgroundColor field and get(), this method returns the accent.
	 */
	public static int backgroundColor() { return accentColor; }
	public static int getSelectedColor() { return selectedColor; }

	/** The background colour of a WP screen. */
	public static int get() { return backgroundColor; }

	/** Resets the palette to the WP accents, named by {@code names}. */
	public static void setAccentColors(String[] names) {
		// Both lists are cleared first to keep them aligned by index. The loop stops at the
		// shorter of names and ACCENTS: ten names give the first ten accents, and fifteen names
		// give all twelve, black and white included.
		colors.clear();
		colorNames.clear();
		for (int i = 0; i < names.length && i < ACCENTS.length; i++)
			addColor(ACCENTS[i], names[i]);
	}
	public static void setColorNames(String[] names) { setAccentColors(names); }

	/** Adds a colour to the palette once. */
	public static void addColor(int color, String name) {
		// A repeated colour is skipped together with its name, so the first name stays and the
		// lists stay aligned. The int is boxed, and contains compares by value.
		if (colors.contains(color)) return;
		colors.add(color);
		colorNames.add(name);
	}

	/**
	 * Also true for the built-in colours when they are missing from the current palette, for
	 * example after the palette has been cleared.
	 */
	public static boolean hasColor(int color) { return colors.contains(color) || Arrays.asList(ACCENTS).contains(color); }
	/**
	 * These return the live lists, so changes made by callers alter the palette directly.
	 */
	public static ArrayList<Integer> getColors() { return colors; }
	public static ArrayList<String> getColorNames() { return colorNames; }

	/** The palette name of the accent, or null when it is not in the palette. */
	public static String getAccentName() {
		final int i = colors.indexOf(accentColor);
		return i < 0 ? null : colorNames.get(i);
	}

	public static float getPressedScale() { return 0.95f; }
	public static float getMaxOverscrollScale() { return 1.1f; }

	/**
	 * Resolves a raw attribute value: "@&lt;id&gt;" (or "@type/name") becomes the
	 * string resource, a literal is returned as it is, null stays null.
	 */
	public static String resolveString(Resources res, String pkg, String value) {
		// "@123" is looked up as resource id 123, while "@string/title" is resolved by
		// getIdentifier in pkg. A name that is not found resolves to id 0, and getString then
		// throws Resources.NotFoundException.
		if (value == null || !value.startsWith("@")) return value;
		final String ref = value.substring(1);
		return res.getString(TextUtils.isDigitsOnly(ref) ? Integer.parseInt(ref)
			: res.getIdentifier(ref, "string", pkg));
	}
	public static String resolveTitle(Resources res, String pkg, String value) { return resolveString(res, pkg, value); }
	public static String resolve(Resources res, String pkg, String value) { return resolveString(res, pkg, value); }
}
