/*
 * Extends the platform list in three ways. It watches the current adapter with one DataSetObserver
 * and passes every change to a single change listener. It keeps a reference to the scroll listener
 * so FastScroller can report scroll states. When fast scroll is on, it feeds the FastScroller
 * size, scroll and touch events, draws it after the list and hides it on detach.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListAdapter;

/**
 * The toolkit's list: a platform ListView that tells a listener when its
 * adapter's data changes and, with fast scrolling enabled, carries the WP
 * {@link FastScroller}.
 */
public class ListView extends android.widget.ListView implements AbsListView {

	/**
	 * Null means fast scroll is off. The override below never calls super, so the platform's own
	 * fast scroller is never enabled.
	 */
	private FastScroller fastScroller;
	private AdapterView.OnChangeListener changeListener;
	private OnScrollListener scrollListener;
	private ListAdapter observed;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override public void onChanged() { if (changeListener != null) changeListener.onChanged(); }
		// An invalidated data set is reported as an ordinary change.
		@Override public void onInvalidated() { onChanged(); }
	};

	public ListView(Context context) { super(context); }
	public ListView(Context context, AttributeSet attrs) { super(context, attrs); }
	public ListView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	/** Gives a new list the WP look: no dividers, transparent behind the rows. */
	public final void applyStyle() {
		setDivider(null);
		setCacheColorHint(Color.TRANSPARENT);
	}

	/** Sets the listener told when the adapter's data changes. */
	public final void setOnChangeListener(AdapterView.OnChangeListener listener) { changeListener = listener; }

	/** Sets the adapter and watches its data. */
	public final void setListAdapter(ListAdapter adapter) {
		// Unregisters from the old adapter first because a DataSetObservable throws if the same
		// observer is registered twice, which would happen when the same adapter is set again.
		if (observed != null) observed.unregisterDataSetObserver(observer);
		observed = adapter;
		// Only this method attaches the observer; calling setAdapter directly leaves the change
		// listener untold.
		setAdapter(adapter);
		if (adapter != null) adapter.registerDataSetObserver(observer);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		// Every enable creates a new scroller, and disabling drops it.
		fastScroller = enabled ? new FastScroller(getContext(), this) : null;
	}

	@Override
	public boolean isFastScrollEnabled() { return fastScroller != null; }

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// Kept so that reportScrollState can reach the same listener the platform list holds.
		scrollListener = listener;
		super.setOnScrollListener(listener);
	}

	public void reportScrollState(int state) {
		// Lets FastScroller send its drag states through the list's own scroll listener; with no
		// listener set, nothing happens.
		if (scrollListener != null) scrollListener.onScrollStateChanged(this, state);
	}

	public Adapter getCurrentAdapter() { return getAdapter(); }
	public int getTotalItemCount() { return getCount(); }
	public void scrollToPosition(int position) { setSelection(position); }
	public void scrollToPositionFromTop(int position, int y) { setSelectionFromTop(position, y); }

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Passes the first visible position, the number of child views as the visible count, and
		// the total item count.
		if (fastScroller != null) fastScroller.onScroll(getFirstVisiblePosition(), getChildCount(), getCount());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (fastScroller != null) fastScroller.onSizeChanged(w, h);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Drawn after super so the scroller appears on top of the rows.
		if (fastScroller != null) fastScroller.draw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The scroller sees each event first; when it takes the event, the list does not get it.
		if (fastScroller != null && fastScroller.onInterceptTouchEvent(event)) return true;
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (fastScroller != null && fastScroller.onTouchEvent(event)) return true;
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Hides the scroller on detach; the scroller itself is kept.
		if (fastScroller != null) fastScroller.hide();
	}
}
