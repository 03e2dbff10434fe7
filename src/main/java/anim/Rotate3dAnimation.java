/*
 * Animates a view turning about its vertical axis. initialize records half the view's height, and
 * each frame builds a camera rotation for the interpolated angle, centred on the view's vertical
 * middle.
 */
package anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * The WP turnstile: turns a view about the Y axis through its left edge.
 * A turn in ends face-on; a turn out keeps its last frame (fill after).
 */
public class Rotate3dAnimation extends Animation {

	private final float fromDegrees, toDegrees;
	private final Camera camera = new Camera();
	private float centerY;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, boolean in) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		// Fill after is set only for a turn out, so the view stays turned away once the animation
		// ends.
		setFillAfter(!in);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		centerY = height / 2f;
	}

	@Override
	protected void applyTransformation(float t, Transformation transformation) {
		final Matrix matrix = transformation.getMatrix();
		camera.save();
		// The angle moves linearly with t: from 0 to 90 degrees, t = 0.5 gives 45.
		camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * t);
		camera.getMatrix(matrix);
		camera.restore();
		// The origin moves to the vertical middle before the rotation and back after it, so the
		// turn stays centred in height. The x origin stays at 0, so the left edge is the axis.
		matrix.preTranslate(0, -centerY);
		matrix.postTranslate(0, centerY);
	}
}
