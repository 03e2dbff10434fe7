package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.taltelio.android.wp7ui.statusbar.IntCallback;
import theme.Theme;

public class WPProgressBar extends View implements IntCallback
{
	public static final String TAG = WPProgressBar.class.getSimpleName();
	
	private float strokeWidth = 4.0f;
	
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
						trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private boolean indeterminate = false, useDefaultColor = true, showTrack = true;
	
	private float progressScale = 100.0f;
	
	private int barColor = Theme.getAccentColor();
	
	// Keep track of where the animation dots are positioned.
	private final int[] dotPositions = {0,0,0,0,0};
	
	private int stepSize = 40, totalWidth = 0, segmentWidth = 0;
	
	/**
	 * Create a WPProgressBar with a default theme color.
	 * 
	 * @param context The Context the progress bar is running in.
	 */
	public WPProgressBar(Context context)
	{	super(context); initPaints(); }
	
	/**
	 * Create a WPProgressBar with a custom theme color.
	 * 
	 * @param context The Context the progress bar is running in.
	 * @param color The bar color to use for the progress bar, in packed ARGB color format.
	 */
	public WPProgressBar(Context context, int color)
	{	super(context); onIntValue(color); initPaints(); }
	
	/**
	 * Create a WPProgressBar based on the attribute values from an XML file.
	 * 
	 * @param context The Context the progress bar is running in.
	 * @param attrs The attributes from the XML file.
	 */
	public WPProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Grab the progress attribute.
		float progress = attrs.getAttributeFloatValue(StringDecoder.decode(""),
				StringDecoder.decode(""), progressScale);
		
		// Disable indeterminate progress. We have a progress value.
		indeterminate = false;
		
		// Update value and invalidate.
		progressScale = progress; invalidate();
		
		onIntValue(attrs.getAttributeIntValue(StringDecoder.decode(""),
				StringDecoder.decode(""), Theme.getAccentColor()));
		
		setAnimating(attrs.getAttributeBooleanValue(StringDecoder.decode(""),
				StringDecoder.decode(""), indeterminate));
		
		boolean drawTrack = attrs.getAttributeBooleanValue(StringDecoder.decode(""),
				StringDecoder.decode(""), showTrack);
		
		if(showTrack != drawTrack)
		{ invalidate(); } showTrack = drawTrack;
		
		initPaints();
	}

	// Initialize the paints.
	private void initPaints()
	{		
		fillPaint.setColor(barColor);
		fillPaint.setAntiAlias(true);
		fillPaint.setStrokeWidth(strokeWidth);
		fillPaint.setTextSize(20.0f);
		
		trackPaint.setColor(Theme.trackColor);
		trackPaint.setAntiAlias(true);
		trackPaint.setStrokeWidth(strokeWidth);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		
		if(useDefaultColor) onIntValue(Theme.getAccentColor());
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
	    super.onWindowVisibilityChanged(visibility);
	    
	    if(useDefaultColor) onIntValue(Theme.getAccentColor());
	}
	
	@Override
	public final void onIntValue(int newColor)
	{
		if(newColor != barColor)
		{
			barColor = newColor; fillPaint.setColor(barColor);
			invalidate();
		}
		
		if(newColor != Theme.getAccentColor())
		{ useDefaultColor = false; }
	}
	
	private void setAnimating(boolean animating)
	{
		if(indeterminate != animating)
		{ invalidate(); indeterminate = animating; }
		
		if(dotPositions != null)
		{
			for(int i = 0; i < dotPositions.length; i++)	
				dotPositions[i] = 0;
		}
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		if(getVisibility() == VISIBLE && totalWidth > 0)
		{ if(showTrack)
			 canvas.drawLine(0, strokeWidth, canvas.getWidth(), strokeWidth, trackPaint);
		
		if(indeterminate)
		{ 
			int numDots = (dotPositions[0] > stepSize && dotPositions[0] < stepSize * 2)
							? 2
						  : ((dotPositions[0] > stepSize * 2 && dotPositions[0] < stepSize * 3)
							? 3
						  : ((dotPositions[0] > stepSize * 3 && dotPositions[0] < stepSize * 4)
							? 4
						  : ((dotPositions[0] > stepSize * 4)
						    ? 5 : 1)));
			
			for(int i = 0; i < numDots; i++)
			{
				int speed = (dotPositions[i] > this.segmentWidth
									&& dotPositions[i] < this.segmentWidth * 2)
									? 2 : 6;
				
				if (dotPositions[dotPositions.length - 1] > totalWidth + 100)
				{
					for(int j = 0; j < dotPositions.length; j++) dotPositions[j] = 0;
				}
				
				else dotPositions[i] += speed;
				
				canvas.drawPoint(dotPositions[i], strokeWidth, fillPaint);				
			}
			
			invalidate();
		}
		
		else
			canvas.drawLine(0, strokeWidth, canvas.getWidth() * progressScale / 100,
							strokeWidth, fillPaint); }
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		totalWidth = width;
		this.segmentWidth = totalWidth / 3;
		
		this.strokeWidth = height;
		
		fillPaint.setStrokeWidth(height);
		trackPaint.setStrokeWidth(height);
		
		setMeasuredDimension(width, height);
	}
}
