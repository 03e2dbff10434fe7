/*
 * Narrows the list to the calls FastScroller makes on it: size, redraw, touch hand-off,
 * scroll-state reports, adapter and item count, jumping to a position, and posting or removing
 * delayed work.
 */
package com.taltelio.android.wp7ui.widget;

import android.view.MotionEvent;
import android.widget.Adapter;

/** What {@link FastScroller} needs of the list that owns it. */
interface AbsListView {
	int getWidth();
	int getHeight();
	void invalidate();
	void invalidate(int l, int t, int r, int b);
	void requestDisallowInterceptTouchEvent(boolean disallow);
	void reportScrollState(int state);
	Adapter getCurrentAdapter();
	int getTotalItemCount();
	void scrollToPosition(int position);
	boolean onTouchEvent(MotionEvent event);
	boolean removeCallbacks(Runnable r);
	boolean postDelayed(Runnable r, long delay);
}
