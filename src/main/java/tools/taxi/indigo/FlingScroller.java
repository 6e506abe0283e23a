/*
 * Moves a point over time in one of two modes: a fixed-length scroll set up by startScroll (mode
 * 0) or a velocity-driven fling set up by fling (mode 1). Either call records the start time and
 * the target. The caller then calls update repeatedly, reads getCurrX and getCurrY, and stops once
 * isFinished is true. Fling positions come from a spline table filled once in the static block,
 * scroll positions come from the given interpolator or from splineDecay, and fling targets are
 * clamped to the given bounds.
 */
package tools.taxi.indigo;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {

	/**
	 * Deceleration derived from the given friction and the screen density.
	 */
	private float computeDeceleration(float friction) {
		return  physicalCoeff * 386.0878f * friction;
	}

	private int         duration;
	private float       durationReciprocal;
	private float       deltaY;
	private float       deltaX;
	private boolean     flyWheel;
	private int         mode;
	private int         startX;
	private int         startY;
	private int         currX;
	private int         currY;
	private int         finalX;
	private int         finalY;
	private float       deceleration;
	private final float physicalCoeff;
	private boolean finished = true;
	private long startTime;
	private float startVelocity;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	private static float referenceSpeed = 800.0f;
	/**
	 * This is about 2.73, and fling uses it as the exponent that links velocity to duration and
	 * distance.
	 */
	private static float decayRate = (float) (Math.log(0.75) / Math.log(0.9));
	private static float splineStartTension = 0.4f;
	private static float splineEndTension = 1.0f - splineStartTension;
	private static final float[] splineTable = new float[101];
	private static float splineScale = 8.0f;
	private static float splineNormalization = 1.0f;

	static {
		float start = 0.0f;
		float y_min = 0.0f;
		// For each x in steps of 0.01, bisection finds the curve parameter whose x lies within
		// 1e-5 of the target and stores that parameter's y. The variable start keeps the previous
		// root as its lower bound, because x only grows with i.
		for (int i = 0; i <= 100; i++) {
			float x = (float) i / 100.0f;
			float end = 1.0f;
			while (true) {
				float coef = start + ((end - start) / 2.0f);
				float cube_x = 3.0f * coef * (1.0f - coef);
				float tmp_x = (coef * coef * coef) + (cube_x * ((1.0f - coef) * splineStartTension)) + (cube_x * (coef
						* splineEndTension));
				if (Math.abs(tmp_x - x) < 1.0E-5d) {
					y_min = (coef * coef * coef) + (3.0f * coef * (1.0f - coef));
					break;
				} else if (tmp_x > x) {
					end = coef;
				} else {
					start = coef;
				}
			}
			// Organize tableList as a table so we don't need to recalculate every time
			splineTable[i] = y_min;
		}

		splineTable[100] = 1.0f;

		// This controls the viscous fluid effect
		// (how much of it)
		splineScale = 8.0f;

		// This is set to 1 first so that splineDecay(1) below returns the raw value, and taking
		// its reciprocal then makes splineDecay(1) equal exactly 1.
		splineNormalization = 1.0f;

		splineNormalization = 1.0f / splineDecay(1.0f);

	}

	/**
	 * Updates the current position for the current time.
	 * @return false if the animation was already finished, true otherwise
	 */
	public boolean update() {
		if (finished == true) return false;
		int timePassed =(int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
		if (timePassed < duration) {
			switch (mode) {
			case 0: {
				float x = (float) timePassed * durationReciprocal;
				float sc = interpolator == null ? splineDecay(x) : interpolator.getInterpolation(x);
				currX = startX + Math.round(deltaX * sc);
				currY = startY + Math.round(deltaY * sc);
				break;
			}
			case 1: {
				float x = (float) timePassed / duration;
				// Interpolates linearly between neighbouring entries. For example, 250 ms of 1000
				// gives x = 0.25 and index 25, so the value falls between splineTable[25] and
				// splineTable[26]. Because timePassed < duration, index is at most 99, so index +
				// 1 stays in range.
				int index = (int) (100.0f * x);
				float x_inf = (float) index / 100.0f;
				float x_sup = (float) (index + 1) / 100.0f;
				float coef = splineTable[index];
				float distCoef = coef + ((x - x_inf) / (x_sup - x_inf) * (splineTable[index + 1] - coef));
				currX = startX + Math.round(distCoef * (finalX - startX));
				currX = Math.min(currX, maxX);
				currX = Math.max(currX, minX);

				currY = startY + Math.round(distCoef * (finalY - startY));
				currY = Math.min(currY, maxY);
				currY = Math.max(currY, minY);

				// A fling can finish before its duration runs out once both clamped axes reach the
				// target.
				if (currX == finalX && currY == finalY) {
					finished = true;
				}
				break;
			}
			}
		} else {
			// When time runs out, the point snaps to the target. This call still returns true, and
			// later calls return false.
			currX = finalX;
			currY = finalY;
			finished = true;
		}
		return true;
	}

	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
		// Continue a scroll or fling in progress
		if (flyWheel && !finished) {
			float oldVel = getCurrVelocity();

			float dx = (float) (finalX - this.startX);
			float dy = (float) (finalY - this.startY);
			float hyp = (float) Math.sqrt(dx * dx + dy * dy);

			float ndx = dx / hyp;
			float ndy = dy / hyp;

			float oldVelocityX = ndx * oldVel;
			float oldVelocityY = ndy * oldVel;
			if (Math.signum(velocityX) == Math.signum(oldVelocityX) && Math
					.signum(velocityY) == Math.signum(oldVelocityY)) {
				velocityX += oldVelocityX;
				velocityY += oldVelocityY;
			}
		}

		mode = 1;
		finished = false;
		// The squares are taken in double, so velocities above 46340 do not wrap as int would.
		float velocity = (float) Math.sqrt((double) velocityX * velocityX + (double) velocityY * velocityY);

		startVelocity = velocity;

		double l = Math.log(splineStartTension * velocity / referenceSpeed);
		// For example, velocity 2000 gives 0.4 * 2000 / 800 = 1, so l = 0, the duration is 1000 ms
		// and totalDistance is 800. Velocity 0 makes l negative infinity, so duration and distance
		// both become 0 and the next update snaps to the start.
		duration =(int)(1000.0 * Math.exp(l / (decayRate - 1.0)));

		 
		startTime = AnimationUtils.currentAnimationTimeMillis();
		this.startX = startX;
		this.startY = startY;

		// The fallback avoids dividing by zero, and it does no harm because the distance is then
		// 0.
		float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
		float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;

		double totalDistance = (int) (referenceSpeed * Math.exp(decayRate / (decayRate - 1.0) * l));

		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;

		finalX = startX + Math.round((float) totalDistance * coeffX);
		// Pin to mMinX <= mFinalX <= mMaxX
		finalX = Math.min(finalX, this.maxX);
		finalX = Math.max(finalX, this.minX);

		finalY = startY + Math.round((float) totalDistance * coeffY);
		// Pin to mMinY <= mFinalY <= mMaxY
		finalY = Math.min(finalY, this.maxY);
		finalY = Math.max(finalY, this.minY);
	}

	public final void setFinished(boolean newFinished) {
		finished = newFinished;
	}

	public float getCurrVelocity() {
		// The speed falls from startVelocity linearly by deceleration per 2000 ms of elapsed
		// time.
		return startVelocity - deceleration * (float) timePassed() / 2000.0f;
	}

	public final int getCurrX() {
		return currX;
	}

	public final int getCurrY() {
		return currY;
	}

	public final int getFinalX() {
		return finalX;
	}

	public final int getFinalY() {
		return finalY;
	}

	public final int getStartX() {
		return startX;
	}

	public final int getStartY() {
		return startY;
	}

	public final boolean isFinished() {
		return finished;
	}

	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		mode = 0;
		finished = false;
		this.duration = duration;
		startTime = AnimationUtils.currentAnimationTimeMillis();
		this.startX = startX;
		this.startY = startY;
		finalX = startX + dx;
		finalY = startY + dy;
		deltaX = (float) dx;
		deltaY = (float) dy;
		// This is precomputed for mode 0 of update. With duration 0 the reciprocal is infinite but
		// never used, since timePassed < 0 never holds and update jumps straight to the target.
		durationReciprocal = 1.0f / (float) this.duration;
	}

	public int timePassed() {
		return (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
	}

	static float splineDecay(float t) {
		float x = t * splineScale;
		// Both pieces give the same value at x = 1, so the curve has no jump. As t runs from 0 to
		// 1, x runs from 0 to 8.
		float tn = x < 1.0f ? x - (1.0f - (float) Math.exp(- x)) : 0.36787945f + ((1.0f - (float) Math
				.exp(1.0f - x)) * 0.63212055f);
		tn = splineNormalization * tn;
		return tn;
	}

	private Interpolator interpolator;


	public FlingScroller(Context context, Interpolator i) {
		this(context, i, true);
	}

	public FlingScroller(Context context, Interpolator i, boolean flywheel) {
		interpolator = i;
		final float ppi = context.getResources().getDisplayMetrics().density;
		// Multiplying the density by 160 turns the density scale into pixels per inch for
		// computeDeceleration.
		physicalCoeff = ppi * 160.0f;
        deceleration= computeDeceleration(ViewConfiguration.getScrollFriction());
        flyWheel = flywheel;
	}
}
