/*
 * Keeps one lazily built set of typefaces taken from system sans-serif family names, one per
 * weight. init, load, getInstance and get all end with the same single instance, and the
 * AssetManager argument is ignored. Building happens under the class lock, so concurrent first
 * calls still create only one instance.
 */
package theme;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * The WP font cache: one typeface per weight. No font assets ship with the
 * app, so the weights are the system sans-serif families.
 */
public final class FontManager {

	private static FontManager instance;

	/**
	 * typeface and buttonTypeface are aliases of normal and semiBold, not separate typefaces.
	 */
	public final Typeface extraLight, light, normal, semiBold, extraBold, typeface, buttonTypeface;

	private FontManager() {
		extraLight = Typeface.create("sans-serif-thin", Typeface.NORMAL);
		light = Typeface.create("sans-serif-light", Typeface.NORMAL);
		normal = Typeface.create("sans-serif", Typeface.NORMAL);
		semiBold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
		extraBold = Typeface.create("sans-serif", Typeface.BOLD);
		typeface = normal;
		buttonTypeface = semiBold;
	}

	/** Builds the cache once. */
	public static synchronized void init(AssetManager assets) {
		if (instance == null) instance = new FontManager();
	}
	public static void load(AssetManager assets) { init(assets); }

	public static synchronized FontManager getInstance() {
		if (instance == null) instance = new FontManager();
		return instance;
	}
	public static FontManager get() { return getInstance(); }
}
