/*
 * Lays out the children side by side, each exactly one page wide, and shows page currentIndex by
 * scrolling to currentIndex * pageWidth. selectPage changes the page and either jumps or animates
 * the Scroller from a neighbouring page, and computeScroll advances that animation each frame.
 * onMeasure, onSizeChanged and onLayout all refresh pageWidth and snap the scroll back to the
 * current page, while dispatchDraw draws only the current child.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

public class WPPivotView extends ViewGroup
{
	private static final String TAG =
    	   WPPivotView.class.getSimpleName();
	
	private static boolean loggable = 
			               Log.isLoggable(TAG, Log.VERBOSE);
	
	private int currentIndex = 0;
	
	private View currentView;
	
	private int pageWidth = 0;
	
	private Scroller scroller;
	
	public WPPivotView(Context context)
	{ super(context); initScroller(); }
	
	public WPPivotView(Context context, AttributeSet attrs)
	{ super(context, attrs); initScroller(); }
	
	public WPPivotView(Context context, AttributeSet attrs, int defStyle)
	{ super(context, attrs, defStyle); initScroller(); }
	
	private void initScroller()
	{
		scroller =
			new Scroller(getContext(), new DecelerateInterpolator(0.4f));
	}
	
	// Only the current page is drawn.
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		View current = getChildAt(currentIndex);
		
		if (current != null)
			this.drawChild(canvas, current, getDrawingTime());
	}
	
	public final View getCurrentView()
	{ return currentView; }
	
	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
					
		super.computeScroll();
	}
	
	public final Scroller getScroller()
	{ return scroller; }
	
	public final synchronized void selectPage(int newIndex,
								  			  int msDuration,
								  			  int direction)
	{		
		if (!scroller.isFinished())
			scroller.abortAnimation();
		
		// Re-selecting the current page animates back to its origin, but only once pageWidth is
		// known.
		if (currentIndex == newIndex)
		{
			if (pageWidth != 0)
			{
				int startScroll = getScrollX();
				int endScroll = currentIndex * pageWidth;
				int deltaScroll = endScroll - startScroll;
				
				scroller.startScroll(getScrollX(), 0, deltaScroll, 0);
				postInvalidate();
			}
			
		}
	
		// If we even display anything at all...
		else if (!(newIndex >= getChildCount() || newIndex < 0))
		{
			// Verbose message is built but not written.
			if (loggable)
				new StringBuilder(StringDecoder.decode(""))
					.append(newIndex).append(StringDecoder.decode(""));
		
			currentIndex = newIndex;
				
			currentView = getChildAt(currentIndex);
		
			// If no animation should occur.
			if (msDuration == 0)
			{
				if (pageWidth != 0)
					scrollTo(pageWidth * currentIndex, 0);
			}
							
			else if (direction == 1)
			{
				// Starts one page to the right and scrolls left by one page; e.g. with pageWidth
				// 480 and newIndex 2 it runs from 1440 to 960. A negative duration falls back to
				// 250 ms.
				scroller.startScroll((currentIndex + 1) * pageWidth, 0,
									 -pageWidth, 0, msDuration >= 0 ? msDuration : 250);
				
				postInvalidate();
			}
							
			else if (direction == 2)
			{
				// Starts one page to the left and scrolls right, e.g. from 480 to 960 for newIndex
				// 2; any direction other than 1 or 2 starts no animation.
				scroller.startScroll((currentIndex - 1) * pageWidth, 0,
									 pageWidth, 0, msDuration >= 0 ? msDuration : 250);
							
				postInvalidate();
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Each child is measured with the header's own specs, so every page gets the full width.
		pageWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		int cNum = getChildCount();

		for(int i = 0; i < cNum; i++)
		{
			View view = getChildAt(i);
						
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}
		
		currentView = getChildAt(currentIndex);
		
		// Keep the current page in view.
		scrollTo(currentIndex * pageWidth, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		this.pageWidth = w;
		
		scrollTo(currentIndex * pageWidth, 0);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int childLeft = 0, cNum = getChildCount();
		
		// Each child not GONE gets exactly pageWidth, whatever it measured; GONE children take no
		// slot.
		pageWidth = super.getMeasuredWidth();
		
		for(int i = 0; i < cNum; i++)
		{
			View view = getChildAt(i);
			
			if (view.getVisibility() != View.GONE)
			{				
				view.layout(childLeft, 0,
							childLeft + pageWidth,
							view.getMeasuredHeight());
				
				childLeft += pageWidth;
			}
		}
		
		scrollTo(currentIndex * pageWidth, 0);
	}
}
