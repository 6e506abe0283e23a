/*
 * Draws a horizontal line, centred in stored bounds, whose length animates. animateProgress turns
 * tail/full into a pixel length of the frame's visible width. It then animates from the current
 * length over 500 ms, redrawing on each frame. The line sits 10 px above the bottom of the bounds
 * and is drawn only when its length exceeds 0.1.
 */
package tools.taxi.indigo;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

class ProgressLineView extends View {
	Paint paint = new Paint();
	public float progress = 0;
	float previousProgress = 0;
	Rect bounds = new Rect(0, 0, 0, 0);
	boolean visible = true;

	public ProgressLineView(Context context) {
		super(context);
		paint.setColor(this.getResources().getColor(R.color.BLUE));
		paint.setStrokeWidth(9);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void animateProgress(int tail, int full, View frame) {

		frame.getGlobalVisibleRect(bounds);
		// The start value is whatever length is current, even mid-animation, so a new call
		// continues smoothly from there.
		previousProgress = progress;

		// The math is integer arithmetic before conversion to float. For example, width 1000, tail
		// 3 and full 4 give 750. A full of 0 throws ArithmeticException.
		progress = bounds.width() * tail / full;
		ValueAnimator anim = ValueAnimator.ofFloat(previousProgress, progress).setDuration(500);

		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});

		AnimatorSet animSet = new AnimatorSet();

		animSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animSet.play(anim);
		animSet.start();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (progress > 0.1) {
			// The line is centred on the bounds' width. For example, width 1000 and progress 750
			// draw from x=125 to x=875.
			canvas.drawLine((bounds.width() - progress) / 2, bounds.height() - 10,
					(bounds.width() + progress) / 2, bounds.height() - 10, paint);
		}
	}
}
