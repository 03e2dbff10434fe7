/*
 * Shows pivot tab titles as a horizontally scrolling strip of text views that holds the titles
 * twice over, with the selected tab kept at child index titles.length so titles on both sides stay
 * visible. setTitles builds the strip, and selectTab rotates views from one end to the other,
 * either inline or through shiftTabs, then animates the shared Scroller. refreshTabs re-reads the
 * selected, left and right views by position after each change. layoutPending makes computeScroll
 * request a layout once the scroll ends, and onLayout then scrolls so the middle child sits at the
 * left edge.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import theme.Theme;

public class WPPivotHeader extends FrameLayout implements View.OnClickListener
{
	private static final String logTag =
		WPPivotHeader.class.getSimpleName();
	
	private String[] titles;
	
	private static final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	static { fadeIn.setDuration(250);
			 fadeIn.setInterpolator(new AccelerateInterpolator()); }
	
	private static int tabPadding = 18;
	
	public static interface TabClickListener
	{ public void onTabClick(int tab); }
	
	private TabClickListener tabClickListener;
	
	private int selectedIndex = 0;
	
	private Scroller scroller;
	
	private int textSize = 24, textSizeUnit = TypedValue.COMPLEX_UNIT_PT;
	/**
	 * Default weight; setFontWeight and onRestoreInstanceState only replace it with values that
	 * WPTextView.isValidWeight accepts.
	 */
	private int fontWeight = 0xFFFFE8CF;
	
	/**
	 * Integer.MAX_VALUE means no override, so getTabColor falls back to the theme's light or dark
	 * text color.
	 */
	private int colorOverride = Integer.MAX_VALUE;
	
	private WPTextView selectedView, leftView, rightView;
	
	private ViewRemover pendingRemoval;
	
	/**
	 * Set by selectTab on any change of tab and cleared by computeScroll once the scroller has
	 * finished and a layout has been requested.
	 */
	private boolean layoutPending;
		
	private static boolean loggable =
		Log.isLoggable(logTag, Log.VERBOSE);
		
	public WPPivotHeader(Context context)
	{	super(context); initScroller(); }
	
	public WPPivotHeader(Context context, AttributeSet attrs)
	{	super(context, attrs); initScroller(); }
	
	public final void setTabClickListener(TabClickListener listener)
	{ tabClickListener = listener; }
	
	private void initScroller()
	{
		scroller =
			new Scroller(getContext(), new DecelerateInterpolator(0.4f));
		
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}
	
	@Override
	public void onClick(View v)
	{
		int n = getChildCount();
		
		for(int i = 0; i < n; i++)
		{
			WPTextView view = (WPTextView)getChildAt(i);
			
			// Only a non-selected tab notifies, since the child at index titles.length is the
			// selected one; the listener gets the title index from the view's tag, not the child
			// position.
			if (view.equals(v) && i != titles.length
			&& tabClickListener != null)
				tabClickListener.onTabClick((Integer)view.getTag());
		}
	}
	
	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
		
        else if (scroller.isFinished())
        {
        	// Waiting for the scroll to finish lets the animation play out before onLayout snaps
        	// the scroll back to the middle child.
        	if (layoutPending)
        	{
        		requestLayout();
        		layoutPending = false;
        	}
        }
            
        super.computeScroll();
	}
	
	public final Scroller getScroller()
	{ return scroller; }
	
	public final void setSmallTextSize()
	{ textSize = 11; }
	
	public final void setFontWeight(int weight)
	{ if (WPTextView.isValidWeight(weight))
	  	fontWeight = weight; }
	
	private WPTextView createTabView(int tag)
	{
		WPTextView view = new WPTextView(getContext());
		
		view.setTextSize(textSizeUnit, textSize);
		view.setPadding(tabPadding, 0, 0, 0);
		view.setTextColor(getTabColor());
		view.setFontWeight(fontWeight);
		
		view.setSingleLine(true);
		// The tag is the index into titles; selectTab and shiftTabs read the end views' tags to
		// work out which titles the next inserted views need.
		view.setTag(Integer.valueOf(tag));
		view.setText(titles[tag]);
		
		view.setOnClickListener(this);
	
		return view;
	}
	
	public final WPTextView getSelectedView()
	{ return selectedView; }
	
	public final WPTextView getLeftView()
	{ return leftView; }
	
	public final void setTitles(String[] titles)
	{
		this.titles = titles;
		
		removeAllViews();
		
		// Two passes give 2 * titles.length children, so child titles.length starts the second
		// copy and is the selected tab.
		for(int j = 0; j < 2; j++)
			for(int i = 0; i < this.titles.length; i++)
				addView(createTabView(i));
		
		refreshTabs();
	}
	
	public final synchronized void selectTab(int newIndex,
											 int speed,
											 int direction)
	{
		// Out-of-range indices are ignored; titles must already be set, since titles.length is
		// read here.
		if (newIndex >= titles.length || newIndex < 0)
			return;
	
		if (!scroller.isFinished())
			scroller.abortAnimation();
			
		int startScroll = 0, endScroll = 0,
			deltaScroll = endScroll - startScroll;
	
		if (selectedIndex == newIndex)
		{
			// Re-selecting the current tab only animates the strip back to the selected view's
			// left edge, and nothing is started when that edge is 0.
			startScroll = getScrollX();
			endScroll = selectedView.getLeft();
			deltaScroll = endScroll - startScroll;
			
			if (endScroll != 0)
			{
				
				scroller.startScroll(startScroll, 0, deltaScroll, 0);
				postInvalidate();
			}
		}
	
		else
		{
			// Forward moves, including the wrap from the last title to 0, count as right; e.g.
			// with 4 titles, 3 to 0 is right and 0 to 3 is left.
			boolean doubleRight = (selectedIndex == titles.length - 1
								  && newIndex == 0)
								  ||
								  (newIndex > selectedIndex
								   && !(newIndex == titles.length - 1
									    && selectedIndex == 0));
			
			boolean doubleLeft = (newIndex == titles.length - 1
								 && selectedIndex == 0)
								 ||
								 (newIndex < selectedIndex
								  && !(selectedIndex == titles.length - 1
									   && newIndex == 0));
			
			layoutPending = true;
			
			/* If we only have two screens, we need to
			 * logically assign the direction of tap via direction rather than
			 * tab selection indexes, as those end up being the same.
			 */
			if (titles.length == 2)
			{ if (direction == 2)
			   { doubleRight = true; doubleLeft = false; }
			  else { doubleLeft = true; doubleRight = false; } }
				 
			// speed -1 always goes through shiftTabs, which counts forward steps with wrap-around
			// whichever way the index moved.
			if (speed == -1)
				deltaScroll = shiftTabs(newIndex, speed);
			
			// Shift left actually scrolls to the right.
			else if (doubleLeft)
			{
				// The wrap from 0 to the last title is one step; otherwise the index difference,
				// e.g. 3 to 1 gives 2.
				int numItems =
					(newIndex == titles.length - 1 && selectedIndex == 0)
					? 1 : Math.abs(selectedIndex - newIndex);
				
				selectedIndex = newIndex;
				
				// Verbose message is built but not written.
				if (loggable)
					new StringBuilder(StringDecoder.decode(""))
						.append(numItems).append(StringDecoder.decode(""));
				
				// This will be grabbed before we add the later views.
				View leftView = getChildAt(titles.length - (numItems + 1));
				
				// Its right edge is the left edge of the view that will show newIndex, measured
				// before the inserts below shift child positions.
				if (leftView != null)
					deltaScroll = getScrollX() - leftView.getLeft()
								  - leftView.getWidth();
												
				// New views take the titles just before the current leftmost tag, wrapped, e.g.
				// with 4 titles and oldLeft 0 the first inserted tag is 3.
				int oldLeft = ((Integer)getChildAt(0).getTag()).intValue();
			
				for(int i = 0; i < numItems; i++)
				{
					WPTextView view = createTabView(WPPivotControl.CircularIndex
													.wrap(oldLeft - (i + 1),
                													 titles.length));
					
					addView(view, 0);
					
					view.startAnimation(fadeIn);
					
					WPTextView lastRight =
						(WPTextView)getChildAt(getChildCount() - 1);
					
					int removedWidth = lastRight.getWidth();
					
					AlphaAnimation removeFadeOut = new AlphaAnimation(1.0f, 0.0f);
					removeFadeOut.setDuration(250);
					
					// The target of 2 * titles.length brings the child count back down after each
					// insertion at index 0.
					pendingRemoval =
						new ViewRemover(this, titles.length * 2);
					
					removeFadeOut.setAnimationListener(pendingRemoval);
					
					lastRight.startAnimation(removeFadeOut);
					
					// Removal is posted now and again when the fade-out ends; the remover's
					// finished flag lets its task remove at most one view.
					if (pendingRemoval != null)
						pendingRemoval.postRemoval();
					
					scrollTo(getScrollX() + removedWidth, 0);
					postInvalidate();
				}
				
			}
			
			// Shift right actually scrolls to the left.
			else if (doubleRight)
				deltaScroll = shiftTabs(newIndex, speed);
			
			// Child positions changed, so the selected, left and right views must be looked up
			// again.
			refreshTabs();
		
			// speed -2 jumps without animation; any other speed animates the scroll by
			// -deltaScroll.
			if (speed == -2)
				scrollTo(getScrollX() - deltaScroll, 0);
			
			else 
			{
				scroller.startScroll(getScrollX(), 0, -deltaScroll, 0);
				postInvalidate();
			}
		}
	}

	/**
	 * Moves numItems views from the front of the strip to its end, retagged with the titles that
	 * follow the current rightmost tag, and returns the scroll offset to the view that will show
	 * newIndex, measured before any view moves; e.g. with 4 titles, speed -1, selected 3 and new 1
	 * gives delta (4 - 1 - 3) + (1 + 1) = 2.
	 */
	private int shiftTabs(int newIndex, int speed)
	{
		int numItems = 0, delta = 0;
		
		if (speed == -1)
		{
			if (selectedIndex < newIndex)
				delta = newIndex - selectedIndex;
			
			else if (newIndex < selectedIndex)
				delta = (titles.length - 1 - selectedIndex)
						+ (newIndex + 1);
			
			numItems = delta;
		}
		
		else
			numItems =
        	   (selectedIndex == titles.length - 1 && newIndex == 0)
        	   ? 1 : Math.abs(newIndex - selectedIndex);
		
		selectedIndex = newIndex;
		
		// Verbose message is built but not written.
		if (loggable)
			new StringBuilder(StringDecoder.decode(""))
				.append(numItems).append(StringDecoder.decode(""));
		
        // This will be grabbed before we add the later views.
		View rightView =
			getChildAt(titles.length + numItems);
        
		int deltaScroll = 0;
		
		// Child titles.length + numItems is the view showing newIndex before the shift, so
		// deltaScroll is the current scroll minus its left edge.
		if (rightView != null)
        {
        	deltaScroll = getScrollX() - rightView.getLeft();
        }
        
		int oldRight =
        	((Integer)getChildAt(getChildCount() - 1)
	   		.getTag()).intValue();
		
        for(int i = 0; i < numItems; i++)
        {
        	Integer newTabTag =
        		WPPivotControl.CircularIndex
        		.wrap(oldRight + 1 + i, titles.length);
        	
        	WPTextView removeLast =
        		(WPTextView)getChildAt(0);
        	
        	scrollTo(getScrollX() - removeLast.getWidth(), 0); 
        	
        	// The view is reused rather than recreated: it is detached from index 0, retagged and
        	// retitled, and appended at the end.
        	detachViewFromParent(0);
        	removeDetachedView(removeLast, false);
        	
        	removeLast.setTag(newTabTag);
        	removeLast.setText(titles[newTabTag.intValue()]);
        	
        	addView(removeLast);
        	
        	removeLast.startAnimation(fadeIn);

        	postInvalidate();
        }
        
        return deltaScroll;
	}
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		Bundle bundle = new Bundle();
		
		// Superclass state is stored alongside text size, size unit, font weight and color
		// override, and onRestoreInstanceState reads the same keys back.
		bundle.putParcelable(StringDecoder.decode(""), super.onSaveInstanceState());
		bundle.putInt(StringDecoder.decode(""), textSize);
		bundle.putInt(StringDecoder.decode(""), textSizeUnit);
		bundle.putInt(StringDecoder.decode(""), fontWeight);
		bundle.putInt(StringDecoder.decode(""), colorOverride);

		return bundle;
	}
		
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// The state must be the Bundle built by onSaveInstanceState; the defaults match the field
		// initializers.
		Bundle bundle = (Bundle)state;
		super.onRestoreInstanceState(bundle.getParcelable(StringDecoder.decode("")));
		
		textSize = bundle.getInt(StringDecoder.decode(""), 24);
		textSizeUnit = bundle.getInt(StringDecoder.decode(""), TypedValue.COMPLEX_UNIT_PT);
		
		setFontWeight(bundle.getInt(StringDecoder.decode(""),
									0xFFFFE8CF));
		
		colorOverride = bundle.getInt(StringDecoder.decode(""), Integer.MAX_VALUE);
	}
	
	private void refreshTabs()
	{
		int nChildren = getChildCount();
		
		for(int i = 0; i < nChildren; i++)
		{
			WPTextView current = (WPTextView)getChildAt(i);
			
			current.setTextColor(getTabColor());
		}
		
		// The selected tab is always the child at titles.length, with its neighbours at
		// titles.length - 1 and titles.length + 1; it gets white on a dark theme and black
		// otherwise, and every other tab gets getTabColor.
		selectedView = (WPTextView)getChildAt(titles.length);
		selectedView.setTextColor(Theme.isDark() ? Color.WHITE
												 : Color.BLACK);
		
		leftView = (WPTextView)getChildAt(titles.length - 1);
		
		rightView = (WPTextView)getChildAt(titles.length + 1);
	}
	
	private int getTabColor()
	{ 
		return colorOverride != Integer.MAX_VALUE ? colorOverride
				: (Theme.isDark() ? Theme.lightTextColor
					  			  : Theme.darkTextColor);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int cNum = getChildCount();

		for(int i = 0; i < cNum; i++)
		{
			View view = getChildAt(i);
						
			// UNSPECIFIED mode lets each tab take its full text width, so the strip can be wider
			// than the header.
			int childWidthSpec =
				MeasureSpec.makeMeasureSpec(view.getLayoutParams().width,
											 MeasureSpec.UNSPECIFIED);
			
			view.measure(childWidthSpec, heightMeasureSpec);
			
		}
		
		refreshTabs();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Visible children are placed edge to edge from 0 using their measured widths.
		int childLeft = 0, cNum = getChildCount();
		
		for(int i = 0; i < cNum; i++)
		{
			View view = getChildAt(i);
			
			if (view.getVisibility() != View.GONE)
			{
				// Scroll back to center of horizontal scrollbar
				// if we're currently laying out its children.
				if (i == (cNum / 2)) scrollTo(childLeft, 0);
				view.layout(childLeft, 0,
							childLeft + view.getMeasuredWidth(),
							view.getMeasuredHeight());
				
				childLeft += view.getMeasuredWidth();
			}
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{		
		final int nChildren = getChildCount();
		
		final int left = getScrollX();
		final int width = getMeasuredWidth();
					
		final long drawingTime = getDrawingTime();
		
		// Only draw the buttons which fit onto the screen.
		for (int i = 0; i < nChildren; i++)
		{
			// Drawing starts at child (nChildren / 2) - 1, the tab left of the selected one, e.g.
			// index 3 of 8, and stops after the first child whose left edge lies past the visible
			// right edge.
			if (i > (nChildren / 2) - 2)
			{
				View child = getChildAt(i);
				
				if (child != null)
					drawChild(canvas, child, drawingTime);
				
				if (child.getLeft() > left + width)
					break;
			}
		}
	}
	
	/**
	 * Removes the container's last child once, and only while the container holds more than
	 * targetChildCount children.
	 */
	public static final class ViewRemover implements Animation.AnimationListener
	{		
		private boolean finished = false;
		private int targetChildCount;
		private ViewGroup container;
		
		private final Runnable removeTask = new Runnable()
		{
			public final void run()
			{
				int currentCount = container.getChildCount();
				
				if(!finished)
				{
					if (currentCount > targetChildCount)
					{
						container.getChildAt(currentCount - 1).clearAnimation();
					 	container.removeViewAt(currentCount - 1);
					}
				}
				
				finished = true;
			}
		};
		
		public ViewRemover(ViewGroup container, int targetChildCount)
		{
			this.container = container;
			this.targetChildCount = targetChildCount;
		}
		
		public final void postRemoval()
	 	{ if (!finished) container.post(removeTask); }

		@Override
		public final void onAnimationEnd(Animation animation)
		{ postRemoval(); }

		@Override
		public final void onAnimationRepeat(Animation animation) {  }

		@Override
		public final void onAnimationStart(Animation animation) {  }
	}
}
