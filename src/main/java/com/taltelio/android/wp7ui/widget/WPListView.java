package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import theme.Theme;

public class WPListView extends ListView {

	public static final String simpleName = WPListView.class.getSimpleName();

	private int scaledChildCount;
	private float overscrollAmount;

	public WPListView(Context c, AttributeSet a) {
		super(c, a);
	} public WPListView(Context c, AttributeSet a, int style) {
		super(c, a, style);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		// Super.
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

		overscrollAmount = Math.abs(scrollY % getHeight());
		scaledChildCount = 0;

		// Redraw with the new overscroll amount.
		invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Result of drawing the child.
		boolean ret;

		if(child.isPressed()) {
			// Save this state, later popping it.
			canvas.save();

			int left = child.getLeft(),
				top = child.getTop();

			// Translate to the current position, and then scale.
			canvas.translate(left, top + (child.getHeight() / 2));
			canvas.scale(Theme.getPressedScale(), Theme.getPressedScale());

			// Now translate back.
			canvas.translate(-left, -(top + (child.getHeight() / 2)));

			// Draw the child.
			ret = super.drawChild(canvas, child, drawingTime);

			// Request a redraw.
			child.postInvalidate();
			canvas.restore();
		}

		// Handle overscroll.
		else if(overscrollAmount > 0.0f) {
			float scale = 1.0f + (0.4f * (overscrollAmount / getHeight()));

			// Cap the scaling.
			if(scale > Theme.getMaxOverscrollScale())
				scale = Theme.getMaxOverscrollScale();

			// Save this state, later popping it.
			canvas.save();

			int left = child.getLeft(),
				top = child.getTop();

			// Translate to the current position, and then scale.
			canvas.translate(left, top + (child.getHeight() / 2));
			canvas.scale(scale, scale);

			// Now translate back.
			canvas.translate(-left, -(top + (child.getHeight() / 2)));

			// Draw the child.
			ret = super.drawChild(canvas, child, drawingTime);

			// Request a redraw.
			child.postInvalidate();
			canvas.restore();

			scaledChildCount++;
		}

		else
			ret = super.drawChild(canvas, child, drawingTime);

		return ret;
	}
}
