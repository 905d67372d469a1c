/*
 * Animation that turns the view about a vertical axis through (centerX, centerY). initialize
 * creates the Camera that applyTransformation uses on every frame, so frames need initialize to
 * have run first.
 */
package com.mibelia.tvimc.Utilities;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Card flip: rotates the view about the Y axis through (centerX, centerY), from fromDegrees to
 * toDegrees.
 */
public class AnimacionFlip extends Animation {

	private final float fromDegrees, toDegrees, centerX, centerY;
	private Camera camera;

	public AnimacionFlip(float fromDegrees, float toDegrees, float centerX, float centerY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle is linear in interpolatedTime: going from 0 to 180 degrees, time 0.5 gives 90,
		// with the view edge-on.
		float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the pivot to the origin before the rotation and back after it makes the turn
		// happen about (centerX, centerY) rather than the view's top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
