/*
 * Wraps the platform ScrollView so that one call, setStyled, turns the vertical scroll bar and the
 * vertical fading edge off together, or back on with false.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;

/** A ScrollView that can take the WP look: no scroll bars, no fading edges. */
public class ScrollView extends android.widget.ScrollView {

	public ScrollView(Context context) {
		super(context);
	}

	public void setStyled(boolean styled) {
		setVerticalScrollBarEnabled(!styled);
		setVerticalFadingEdgeEnabled(!styled);
	}
}
