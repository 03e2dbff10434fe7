/*
 * Rotates a view about its vertical axis from 80 degrees back to 0 over the animation's run, so
 * the view swings flat into place. The pivot sits on the left edge at the vertical position passed
 * to the constructor. initialize must run before applyTransformation, because it creates the
 * Camera that each frame uses.
 */
package com.taltelio.android.wp7bar;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import android.graphics.Camera;

/**
 * 
 * FlipAnimation - transition animation to flip a view 
 * 
 * @category animation
 *
 */
public final class FlipAnimation extends Animation 
{

	private final float pivotX, pivotY; 
	private final float startAngle, endAngle; 

	private Camera camera;

	public FlipAnimation(final float y) {  
	  
	    startAngle = 80;	  
	    endAngle = 0;  
	    pivotX = 0;  
	    pivotY = y;

	} 

	@Override
	public final void initialize(final int width, final int height, 
			final int parentWidth, final int parentHeight) {
		
	    super.initialize(width, height, parentWidth, parentHeight);  
	    
	    camera = new Camera();
	    camera.setLocation(0, 0, -53);  
	    
	}  

	@Override
	protected final void applyTransformation(final float interpolatedTime, 
			final Transformation t) {  
	  
	    // Linear interpolation: at interpolatedTime 0.5 the angle is 80 + (0 - 80) * 0.5 = 40.
	    final float angle = startAngle + ((endAngle - startAngle) * interpolatedTime);
	    final Camera camera = this.camera;
	    final float pX = pivotX;
	    final float pY = pivotY;
	    final Matrix matrix = t.getMatrix();
	  
	    // Saving and restoring around the rotation keeps each frame's rotation from adding onto
	    // the last one.
	    camera.save();  
	    camera.rotateY(angle);  
	    camera.getMatrix(matrix);  
	    camera.restore();  
	    // Shifting the pivot to the origin before the rotation and back after it makes the view
	    // turn about (pX, pY) instead of its top-left corner.
	    matrix.preTranslate(-pX, -pY);  
	    matrix.postTranslate(pX, pY);  
	  
	}  
}
