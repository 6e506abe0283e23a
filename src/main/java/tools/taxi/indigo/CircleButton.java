package tools.taxi.indigo;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * ImageView drawn over a filled circle and a translucent ring; the ring grows outward while the
 * button is pressed.
 */
public class CircleButton
        extends ImageView
{

    /* *****************************************************************************************
     *                                    C O N S T A N T S
     ***************************************************************************************** */

    private static final int DEFAULT_BASE_COLOR = android.graphics.Color.BLACK;
    /**
     * Default ring width in dp; it is converted to pixels in initView unless an attribute
     * overrides it.
     */
    private static final int DEFAULT_BORDER_WIDTH_DP = 7;


    /* *****************************************************************************************
     *                                      F I E L D S
     ***************************************************************************************** */

    private int strokeWidth;
    /**
     * Extra ring radius in pixels. ObjectAnimator drives it by the property name
     * "animationProgress", so the getter and setter names must stay.
     */
    private float animationProgress;

    private Paint fillPaint;
    private Paint strokePaint;

    private int innerRadius;
    private int outerRadius;

    private ObjectAnimator animator;

    private int centerX;
    private int centerY;

    private int color = DEFAULT_BASE_COLOR;
    private int pressedColor;


    /* *****************************************************************************************
     *                                 M E T H O D S   -   P U B L I C
     ***************************************************************************************** */

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    /**
     * The ring is drawn first, then the fill over it, then the image on top.
     */
    @Override protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, innerRadius + animationProgress, strokePaint);
        canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth, fillPaint);
        super.onDraw(canvas);
    }

    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        centerX = w / 2;
        centerY = h / 2;

        outerRadius = Math.min(w, h) / 2;
        // Example: a 200x200 view with a 21px stroke gives outerRadius 100 and innerRadius
        // 100-21-10 = 69. The fill radius is 79, and a fully pressed ring radius is 90.
        innerRadius = outerRadius - strokeWidth - strokeWidth / 2;
    }

    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    /**
     * Set the base color of the circle, which is also the color of the stroke
     * around the button. The pressed color is a slightly lighter version of it.
     */
    public void setColor(int color) {
        this.color = color;
        // The factor is (int)(0.10*100) = 10, so black becomes rgb(10,10,10).
        pressedColor = adjustBrightness(color, (int) (0.10 * 100));
        fillPaint.setColor(this.color);
        strokePaint.setColor(this.color);
        // Must follow setColor, which resets alpha from the color; 75 of 255 makes the ring
        // translucent.
        strokePaint.setAlpha(75);
        invalidate();
    }

    /**
     * When the button is pressed, use the lighter color and animate the stroke.
     */
    @Override public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (fillPaint != null) {
            fillPaint.setColor(pressed ? pressedColor : color);
        }
        if (pressed) {
            animateToPressed();
        } else {
            animateToReleased();
        }
    }


    /* *****************************************************************************************
     *                                 M E T H O D S   -   P R I V A T E
     ***************************************************************************************** */

    /**
     * Lighten a color by adding factor to each of its red, green and blue channels,
     * each capped at 255.
     */
    private int adjustBrightness(int color, int factor) {
        int alpha = Math.min(255, Color.alpha(color));
        int red = Math.min(255, Color.red(color) + factor);
        int green = Math.min(255, Color.green(color) + factor);
        int blue = Math.min(255, Color.blue(color) + factor);
        return Color.argb(alpha, red, green, blue);
    }

    private void initView(Context context, AttributeSet attrs) {
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);

        setClickable(true);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Computed before the attributes are read so it serves as the default for ringWidth.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) DEFAULT_BORDER_WIDTH_DP, getResources().getDisplayMetrics());

        // attributes
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
            color = a.getColor(R.styleable.CircleButton_circleColor, DEFAULT_BASE_COLOR);
            strokeWidth = (int) a.getDimension(R.styleable.CircleButton_ringWidth, strokeWidth);
            a.recycle();
        }

        // Runs only after both paints exist and the attributes are applied.
        setColor(color);
        strokePaint.setStrokeWidth(strokeWidth);

        int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The 0,0 values are placeholders; each press or release sets real values before starting.
        animator = ObjectAnimator.ofFloat(this, "animationProgress", 0, 0);
        animator.setDuration(animTime);
    }

    private void animateToPressed() {
        // Starts from the current progress so a press interrupting a release does not jump; a
        // release always starts at the full strokeWidth.
        animator.setFloatValues(animationProgress, strokeWidth);
        animator.start();
    }

    public void animateToReleased() {
        animator.setFloatValues(strokeWidth, 0);
        animator.start();
    }

}
