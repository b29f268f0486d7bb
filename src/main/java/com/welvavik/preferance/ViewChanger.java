package com.welvavik.preferance;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.welvavik.util.ViewStagedAnimator;

/**
 * Two-stage flip. Stage 0 turns the current child edge-on, then stage 1 switches the child and
 * turns the next one back from the opposite edge. Each stage lasts 500 ms.
 */
public class ViewChanger extends ViewStagedAnimator {
	private static final int DURATION = 500;

	public ViewChanger(Context context) {
		super(context);
		setStageInterval(DURATION);
		setStageCount(2);
	}

	@Override
	protected void startAnimatorStage(int stage) {
		
		// Center of mass of rotation figures
		final float centerX = getWidth() / 2.0f;
		final float centerY = getHeight() / 2.0f;
		// Angle of rotation
		final float degrees = ((mFlag & FLAG_MASK_DIRECTION) == FLAG_FORWARD_DIRECTION) ? 90f : -90f;

		// Depth grows with screen density: density 1.5 gives 800, density 3 gives 1600.
		final float depthZ = getResources().getDisplayMetrics().density / 1.5f * 800.0f;
		Rotate3dAnimation rotation;
		if (stage == 0) {
			rotation = new Rotate3dAnimation(
				0, degrees,
				centerX, centerY, depthZ, true
			);
			rotation.setInterpolator(new AccelerateInterpolator());
			// Keeps the view edge-on after stage 0 ends, so the old child does not flash back
			// unrotated.
			rotation.setFillAfter(true);
		} else {
			rotation = new Rotate3dAnimation(
				-degrees, 0,
				centerX, centerY, depthZ, false
			);
			rotation.setInterpolator(new DecelerateInterpolator());
			// The child is switched while it is edge-on, before the stage 1 rotation starts.
			setNextDisplayedChild();
		}
		rotation.setDuration(getStageInterval());
		startAnimation(rotation);
	}

	@Override
	public void stopAnimator() {
		super.stopAnimator();

		// The child shown after the flip is posted as a task if it is a Runnable.
		final View view = getCurrentView();
		if (view instanceof Runnable)
			post((Runnable)view);
	}

	/**
	 * An animation that rotates the view on the Y axis between two specified angles. This animation
	 * also adds a translation on the Z axis (depth) to improve the effect.
	 */
	private class Rotate3dAnimation extends Animation {
		private final float mFromDegrees;
		private final float mToDegrees;
		private final float mCenterX;
		private final float mCenterY;
		private final float mDepthZ;
		private final boolean mReverse;
		private Camera mCamera;

		/**
		 * Creates a new 3D rotation on the Y axis. The rotation is defined by its start angle and its end angle.
		 * Both angles are in degrees. The rotation is performed around a center point on the 2D space, definied
		 * by a pair of X and Y coordinates, called centerX and centerY. When the animation starts, a translation
		 * on the Z axis (depth) is performed. The length of the translation can be specified, as well as whether
		 * the translation should be reversed in time. 
		 *
		 * @param fromDegrees the start angle of the 3D rotation
		 * @param toDegrees the end angle of the 3D rotation
		 * @param centerX the X center of the 3D rotation
		 * @param centerY the Y center of the 3D rotation
		 * @param depthZ the length of the translation on the Z axis
		 * @param reverse true if the translation should be reversed, false otherwise
		 */
		private Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
			mCenterX = centerX;
			mCenterY = centerY;
			mDepthZ = depthZ;
			mReverse = reverse;
		}

		/**
		 * initialize is called at least once before the animation is started
		 * (whether it is via the start() method or managed by an animation listener).
		 * Subclasses should use this method to perform any work required for the animation
		 * such as allocating resources, creating complex data structures, etc.
		 *
		 * @param width Width of the object being animated
		 * @param height Height of the object being animated
		 * @param parentWidth Width of the animated object's parent view
		 * @param parentHeight Height of the animated object's parent view
		 */
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The camera exists only after initialize, so applyTransformation must not run before
			// it.
			mCamera = new Camera();
		}

		/* (non-Javadoc)
		 * @see android.view.animation.Animation#applyTransformation(float, android.view.animation.Transformation)
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {
			final float fromDegrees = mFromDegrees;
			// Linear between the two angles. From 0 to 90 at time 0.5 gives 45.
			final float degrees = fromDegrees + (mToDegrees - fromDegrees) * interpolatedTime;
			final float centerX = mCenterX;
			final float centerY = mCenterY;
			final Matrix matrix = transformation.getMatrix();

			// save and restore stop camera state from building up across frames.
			mCamera.save();
			if (mReverse)
				mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
			else
				mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
			mCamera.rotateY(degrees);
			mCamera.getMatrix(matrix);
			mCamera.restore();

			// Moves the pivot to the centre, so the turn is about the middle and not the top-left
			// corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
