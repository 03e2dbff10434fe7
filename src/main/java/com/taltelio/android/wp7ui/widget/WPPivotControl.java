/*
 * Stacks a title header above a page view in a vertical LinearLayout, and moves the pages declared
 * in XML into the page view once inflation ends. Titles are kept by index in a list, and the whole
 * list is pushed to the header as an array on every setHeader call. The header stays hidden until
 * the first title arrives. select stores the current index and passes the same target and
 * direction to both the header and the pages, so the two move together.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The WP pivot: a {@link WPPivotHeader} of titles over a {@link WPPivotView}
 * of pages. The pages are the children given in the layout; a tap on a title
 * turns to its page.
 */
public class WPPivotControl extends LinearLayout implements WPPivotHeader.TabClickListener {

	/** Index arithmetic that wraps around both ends. */
	public static final class CircularIndex {
		private CircularIndex() {}

		/**
		 * Adding count after the first modulo brings negative values into range: wrap(-1, 5) gives
		 * -1 % 5 = -1, then (-1 + 5) % 5 = 4. A count of 0 throws ArithmeticException.
		 */
		public static Integer wrap(int value, int count) {
			return ((value % count) + count) % count;
		}
	}

	private final WPPivotHeader header;
	private final WPPivotView pages;
	private final ArrayList<String> titles = new ArrayList<String>();
	/**
	 * Holds the index last given to select or reset. select compares against it to skip repeats
	 * and to pick a direction.
	 */
	private int selected;

	public WPPivotControl(Context context) { this(context, null); }

	public WPPivotControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new WPPivotHeader(context);
		header.setTabClickListener(this);
		header.setVisibility(GONE);
		pages = new WPPivotView(context);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A zero height with weight 1 gives the page view all the height the header leaves.
		addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	/** Moves the pages given in the layout into the page view. */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The constructor adds the header and the page view as children 0 and 1 before inflation
		// adds the XML children, so everything from index 2 on is a page. Removing at 2 again and
		// again moves the pages over in their declared order.
		while (getChildCount() > 2) {
			final View page = getChildAt(2);
			removeViewAt(2);
			pages.addView(page);
		}
	}

	/** Turns back to the first page at once. */
	public void reset() {
		selected = 0;
		// Only the page view is moved here. The header's tab is left where it was.
		pages.selectPage(0, 0, 0);
	}

	public void clearHeaders() {
		titles.clear();
		header.removeAllViews();
		header.setVisibility(GONE);
	}

	/** Sets the title of page {@code index} from a string resource. */
	public WPPivotControl setHeader(int index, int stringRes) {
		while (titles.size() <= index) titles.add("");
		titles.set(index, getContext().getString(stringRes));
		header.setTitles(titles.toArray(new String[titles.size()]));
		header.setVisibility(VISIBLE);
		return this;
	}

	/** Turns to page {@code index}. */
	public void select(int index) {
		// Selecting the current index does nothing, so a tap on the current title starts no
		// animation.
		if (index == selected) return;
		// Direction is 2 when moving to a higher index and 1 when moving to a lower one. Going
		// from 0 to 3 gives 2.
		final int direction = index > selected ? 2 : 1;
		selected = index;
		header.selectTab(index, 0, direction);
		pages.selectPage(index, 250, direction);
	}

	@Override
	public void onTabClick(int tab) {
		select(tab);
	}
}
