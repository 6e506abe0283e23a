/*
 * Applies scale, rotation, translation and alpha to a view by attaching a zero-length, fill-after
 * Animation whose single frame carries the matrix. View transform properties arrived in Honeycomb,
 * and isPreHoneycomb reports whether the device predates them. attachTo keeps one instance per
 * view in a weak cache. The scale setters capture the old bounds, change the value and invalidate
 * the union of old and new bounds in the parent. applyMatrix builds the same matrix for drawing
 * and for bounds.
 */
package tools.taxi.indigo;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

// Анимация нулевой длительности, применяющая к View поворот, масштаб и сдвиг

public final class ViewTransformAnimation extends Animation {
    public static final boolean isPreHoneycomb = Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Weak keys let views be collected while cached; each value refers back to its view only
     * through a WeakReference.
     */
    private final static WeakHashMap<View, ViewTransformAnimation> animationCache = new WeakHashMap<View, ViewTransformAnimation>();

    private final WeakReference<View> viewRef;

    private final Camera camera = new Camera();

    private float rotationX, rotationY, rotationZ;

    private float translationX, translationY;

    private float pivotX, pivotY;

    private boolean hasPivot;

    private float alpha = 1f;

    private float scaleX = 1f, scaleY = 1f;

    private final RectF previousBounds = new RectF();

    private final RectF currentBounds = new RectF();

    private final Matrix matrix = new Matrix();

    private ViewTransformAnimation(View view) {

        setDuration(0);
        // Zero duration plus fill-after keeps the one computed transformation applied after the
        // animation ends.
        setFillAfter(true);
        view.setAnimation(this);

        viewRef = new WeakReference<View>(view);
    }

    private void computeBounds(RectF outBounds, View view) {
        outBounds.set(0.0f, 0.0f, view.getWidth(), view.getHeight());
        Matrix matrix = this.matrix;
        matrix.reset();
        applyMatrix(matrix, view);
        matrix.mapRect(outBounds);
        // The mapped rectangle is in view space, so shifting by left and top puts it in parent
        // coordinates for invalidation.
        outBounds.offset(view.getLeft(), view.getTop());

        // Normalize so that left <= right and top <= bottom
        if (outBounds.right < outBounds.left) {
            final float f = outBounds.right;
            outBounds.right = outBounds.left;
            outBounds.left = f;
        }
        if (outBounds.bottom < outBounds.top) {
            final float f = outBounds.top;
            outBounds.top = outBounds.bottom;
            outBounds.bottom = f;
        }
    }

    private void invalidateBounds() {
        View view = viewRef.get();
        if (view == null || view.getParent() == null) return;
        final RectF bounds = this.currentBounds;
        computeBounds(bounds, view);
        // The union covers both where the view was and where it is now; floor and ceil round
        // outward so edge pixels are repainted.
        bounds.union(previousBounds);
        ((View) view.getParent()).invalidate((int) Math.floor(bounds.left), (int) Math.floor(bounds.top), (int) Math
                .ceil(bounds.right), (int) Math.ceil(bounds.bottom));
    }

    private void captureBounds() {
        View view = viewRef.get();
        if (view != null) computeBounds(previousBounds, view);
    }

    private void applyMatrix(Matrix t, View view) {
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();
        final boolean hasPivot = this.hasPivot;
        float pivotX = 0;
        float pivotY = 0;
        if (hasPivot) {
            pivotX = this.pivotX;
            pivotY = this.pivotY;
        } else {
            pivotX = viewWidth / 2f;
            pivotY = viewHeight / 2f;
        }
        final float rotationX = this.rotationX;
        final float rotationY = this.rotationY;
        final float rotationZ = this.rotationZ;
        if ((rotationX != 0) || (rotationY != 0) || (rotationZ != 0)) {
            final Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            camera.getMatrix(t);
            camera.restore();
            // Translating by the pivot before and after makes the camera rotation turn around the
            // pivot instead of the top-left corner.
            t.preTranslate(-pivotX, -pivotY);
            t.postTranslate(pivotX, pivotY);
        }
        final float scaleX = this.scaleX;
        final float scaleY = this.scaleY;
        if ((scaleX != 1f) || (scaleY != 1f)) {
            t.postScale(scaleX, scaleY);
            // postScale scales around the origin, so this shift pulls the pivot back: width 100,
            // pivot 50 and scale 2 give sX = 0.5 × 100 = 50, moving x 50 to 100 and back to 50.
            float sX = (pivotX / viewWidth) * ((viewWidth * scaleX) - viewWidth);
            float sY = (pivotY / viewHeight) * ((viewHeight * scaleY) - viewHeight);
            t.postTranslate(-sX, -sY);
        }

        // Translation is applied last, so it is neither scaled nor rotated.
        t.postTranslate(translationX, translationY);
    }

    public static ViewTransformAnimation attachTo(View view) {
        ViewTransformAnimation anim = animationCache.get(view);
        // A new instance replaces the cached one when the view now carries a different animation,
        // and it starts from default values.
        if ((anim == null) || (anim != view.getAnimation())) {
            anim = new ViewTransformAnimation(view);
            animationCache.put(view, anim);
        }
        return anim;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        View view = viewRef.get();
        if (view != null) {
            t.setAlpha(alpha);
            applyMatrix(t.getMatrix(), view);
        }
    }

    public void setScaleX(float scaleX) {
        // Equal values return early and skip the repaint; bounds are captured before the change so
        // invalidateBounds can cover the old area.
        if (this.scaleX != scaleX) {
            captureBounds();
            this.scaleX = scaleX;
            invalidateBounds();
        }
    }

    public void setScaleY(float scaleY) {
        if (this.scaleY != scaleY) {
            captureBounds();
            this.scaleY = scaleY;
            invalidateBounds();
        }
    }
}
