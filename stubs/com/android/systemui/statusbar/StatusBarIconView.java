/*
 * Stand-in for SystemUI's notification icon view (StatusBarIconView), which the
 * app bundled in obfuscated form: a view that shows a notification's icon,
 * loaded from the resources of the package that posted it.
 */
package com.android.systemui.statusbar;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.android.internal.statusbar2.StatusBarIcon;

/** Shows the icon of one notification. */
public class StatusBarIconView extends ImageView {
	/**
	 * slot and notification are ignored here, while SystemUI's view keeps both.
	 */
	public StatusBarIconView(Context context, String slot, Notification notification) {
		super(context);
		setScaleType(ScaleType.CENTER_INSIDE);
	}

	/**
	 * Shows the given icon: its drawable from its package's resources, at its level.
	 * @return whether the drawable could be loaded.
	 */
	public boolean set(StatusBarIcon icon) {
		Drawable drawable = null;
		try {
			final Resources res = icon.iconPackage == null ? getContext().getResources()
					: getContext().getPackageManager().getResourcesForApplication(icon.iconPackage);
			drawable = res.getDrawable(icon.iconId);
		} catch (Exception e) {
			// Unknown package or resource: nothing to show.
		}
		setImageDrawable(drawable);
		setImageLevel(icon.iconLevel);
		return drawable != null;
	}
}
