/*
 * Turns a button into a swipe-to-confirm control that reports every down, taps and left or right
 * swipes to an OnSwipeCallback. A down swaps in the pressed background and press text. Each move,
 * when no normal drawable is set, redraws a gradient up to the finger and compares travel since
 * the first move with half the width to set swipeState to 1, -1 or 0. The lift then fires the
 * matching callback and shows the confirm text. buttonText holds the logical label, while
 * super.setText changes only what is displayed. The callback is called without null checks, so
 * setOnSwipeCallback must come before the first touch.
 */
package tools.taxi.indigo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import android.support.v4.content.ContextCompat;

public class SwipeButton extends Button {

    public interface OnSwipeCallback {
        void onTap();

        void onSwipeLeft();

        void onSwipeRight();

        void onSwipeStart();
    }

    private Context context;

    /**
     * Counts downs while no normal drawable is set and selects the hint toasts; starts at 1, is
     * held at 1 when a normal drawable is set, and drops to 0 after a confirmed swipe.
     */
    private int tapCount;

    /**
     * Button rectangle in parent coordinates, captured on each down and used on the lift to test
     * whether the finger ended on the button.
     */
    private Rect buttonBounds;

    private int gradientColor1 = 0xFF333333;
    private int gradientColor2 = 0xFF666666;
    /**
     * Pixel width of the blend from gradientColor3 at the finger to gradientColor1 on its left.
     */
    private int gradientColor2Width = 50;
    private int gradientColor3 = 0xFF888888;
    private int postConfirmationRightColor = 0xFF888888;
    private int postConfirmationLeftColor = 0xFF888888;

    // distance to slide, as a fraction (eg. 0.5 = 50% of the button's width), before action is confirmed
    private double actionConfirmDistanceFraction = 0.500000;
    // text shown while the button is pressed
    private String buttonPressText = "<<   SWIPE TO CONFIRM   >> ";
    private String buttonText = "";
    private String tapHintOne = "Активировать эту кнопку можно - проведя по ней пальцем.\n"+
            "Обычно это делается от левого края к правому.";
    private String tapHintTwo = "Ей! Меня гладить нужно, а не давить!";
    private String tapHintThree = "Смахни соринку...";
    private String tapHintFour = "У вас почти получилось!";
    private String tapHintFive = "Улыбайтесь - вы звезда YouTube!";

    private String actionLeftConfirmText = null;
    private String actionRightConfirmText = null;
    private Drawable normalButtonDrawable = null;
    private Drawable normalButtonPressedDrawable = null;
    // internal vars
    private boolean pressTextShown;
    private OnSwipeCallback swipeCallback;
    private boolean swiping = false;
    private float swipeStartX;
    /**
     * 1 after travelling right past the confirm distance, -1 after travelling left past it, 0
     * otherwise; selects the text shown and the callback fired on the lift.
     */
    private int swipeState;
    private float touchDownX;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapCount = 1;
        this.context = context;
    }

    /**
     * A null first drawable falls back to the hbutton_swipe resource, and the second replaces the
     * moving gradient while pressed; a non-null first drawable also turns off swipe tracking in
     * ACTION_MOVE, so no swipe callback can fire.
     */
    public SwipeButton setNormalDrawables(Drawable hoverButton, Drawable back) {
        normalButtonDrawable = hoverButton;
        normalButtonPressedDrawable = back;

        if (normalButtonDrawable == null) {
            applyBackground(ContextCompat.getDrawable(context, R.drawable.hbutton_swipe));
        } else {
            applyBackground(hoverButton);
        }
        return this;
    }

    @SuppressLint("NewApi")
    void applyBackground(Drawable hoverButton) {
        setBackground(hoverButton);
    }

    /**
     * While the press text is showing, only buttonText is stored; otherwise the label follows
     * swipeState, and unset confirm texts fall back to buttonText.
     */
    void updateText(String text) {
        buttonText = text;
        String rText = getActionRightConfirmText() == null ? buttonText : getActionRightConfirmText();
        String lText = getActionLeftConfirmText() == null ? buttonText : getActionLeftConfirmText();

        if (!pressTextShown) {
            if (swipeState == 0) {
                super.setText(buttonText);
            } else if (swipeState == 1) {
                super.setText(rText);
            } else if (swipeState == -1) {
                super.setText(lText);
            }
        }
    }

    LayerDrawable createGradientDrawable(final float width) {
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width1, int height) {
                int color1 = getGradientColor1();
                int color2 = getGradientColor2();
                int color2Width = getGradientColor2Width();
                int color3 = getGradientColor3();
                // The gradient runs leftward from the touch x given to createGradientDrawable, not
                // from the resize width: with the defaults and a touch at 200, pixels from 200
                // rightwards are 0xFF888888, those up to 150 are 0xFF333333, and 0xFF666666 sits
                // at 175.
                Shader shader = new LinearGradient(width, 0, width - color2Width, 0, new int[]{
                        color3, color2, color1
                }, new float[]{
                        0, 0.5f, 1
                }, Shader.TileMode.CLAMP);
                return shader;
            }
        };
        PaintDrawable shape = new PaintDrawable();
        shape.setShape(new RectShape());
        shape.setShaderFactory(shaderFactory);
        // On a PaintDrawable this replaces the RectShape with a rounded rectangle of radius 150.
        shape.setCornerRadius(150);

        Drawable[] pressed = {shape};
        return new LayerDrawable(pressed);
    }

    /**
     * Returns the button to its idle label and flags; swipe travel starts over from the next move.
     */
    void reset() {
        swipeState = 0;
        super.setText(buttonText);
        pressTextShown = false;
        swiping = false;
        invalidate();
    }

    /**
     * Can be set to override default text shown for action
     */
    public SwipeButton setLeftConfirmText(String actionLeftConfirmText) {
        this.actionLeftConfirmText = actionLeftConfirmText;
        return this;
    }

    /**
     * Can be set to override default text shown for action
     */
    public SwipeButton setRightConfirmText(String actionRightConfirmText) {
        this.actionRightConfirmText = actionRightConfirmText;
        return this;
    }

    public double getActionConfirmDistanceFraction() {
        return actionConfirmDistanceFraction;
    }

    public String getActionLeftConfirmText() {
        return actionLeftConfirmText;
    }

    public String getActionRightConfirmText() {
        return actionRightConfirmText;
    }

    public String getButtonPressText() {
        return buttonPressText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public int getGradientColor1() {
        return gradientColor1;
    }

    public int getGradientColor2() {
        return gradientColor2;
    }

    public int getGradientColor2Width() {
        return gradientColor2Width;
    }

    public int getGradientColor3() {
        return gradientColor3;
    }

    public Drawable getNormalButtonDrawable() {
        return normalButtonDrawable;
    }

    public Drawable getNormalButtonPressedDrawable() {
        return normalButtonPressedDrawable;
    }

    public int getPostConfirmationLeftColor() {
        return postConfirmationLeftColor;
    }

    public int getPostConfirmationRightColor() {
        return postConfirmationRightColor;
    }

    public SwipeButton setButtonPressText(String buttonPressText) {
        this.buttonPressText = buttonPressText;
        return this;
    }

    public SwipeButton setButtonText(String textOne) {
        buttonText = textOne;
        updateText(textOne);
        return this;
    }

    public SwipeButton setGradientColor1(int gradientColor1) {
        this.gradientColor1 = gradientColor1;
        return this;
    }

    public SwipeButton setGradientColor2(int gradientColor2) {
        this.gradientColor2 = gradientColor2;
        return this;
    }

    public SwipeButton setGradientColor2Width(int width) {
        gradientColor2Width = width;
        return this;
    }

    public SwipeButton setGradientColor3(int gradientColor3) {
        this.gradientColor3 = gradientColor3;
        return this;
    }

    public SwipeButton setPostConfirmationLeftColor(int postConfirmationLeftColor) {
        this.postConfirmationLeftColor = postConfirmationLeftColor;
        return this;
    }

    public SwipeButton setPostConfirmationRightColor(int postConfirmationRightColor) {
        this.postConfirmationRightColor = postConfirmationRightColor;
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    // Lift point converted to parent coordinates; onTap fires for any lift on the
                    // button, including one that ends a swipe, and runs before onSwipeRight or
                    // onSwipeLeft.
                    if (buttonBounds.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY())) {
                        swipeCallback.onTap();
                    }

                    if (normalButtonDrawable == null) {
                        applyBackground(ContextCompat.getDrawable(context, R.drawable.hbutton_swipe));
                    } else {
                        applyBackground(normalButtonDrawable);
                    }

                    // Either flag means a press was in progress; after a completed swipe the
                    // confirm text stays shown, while any other lift restores buttonText.
                    if (swiping | pressTextShown) {
                        swiping = false;
                        pressTextShown = false;

                        if (swipeState == 1) {
                            String rText = getActionRightConfirmText() == null ? buttonText : getActionRightConfirmText();
                            tapCount = 0;
                            super.setText(rText);
                            swipeCallback.onSwipeRight();
                        } else if (swipeState == -1) {
                            String lText = getActionLeftConfirmText() == null ? buttonText : getActionLeftConfirmText();
                            tapCount = 0;
                            super.setText(lText);
                            swipeCallback.onSwipeLeft();
                        } else {
                            super.setText(buttonText);
                        }
                    }
                    invalidate();
                }
                break;

                case MotionEvent.ACTION_DOWN: {
                    if (normalButtonDrawable == null)
                        tapCount++;
                    else
                        tapCount = 1;
                    // Hint toasts by count: the first at 4 and 8, the second at 12, 15 and 18, the
                    // third at 30, 33, 36 and 39, the fourth at 51, 54 and 57, and the fifth at
                    // 60, 63, 66 and 69; counts 20 to 29 and 40 to 49 show nothing.
                    if (tapCount % 4 == 0 && tapCount<10) {
                        Toast.makeText(getContext(), tapHintOne, Toast.LENGTH_LONG).show();
                    }
                    if (tapCount % 3 == 0 && tapCount>=10 && tapCount<20) {
                        Toast.makeText(getContext(), tapHintTwo, Toast.LENGTH_LONG).show();
                    }
                    if (tapCount % 3 == 0 && tapCount>=30 && tapCount<40) {
                        Toast.makeText(getContext(), tapHintThree, Toast.LENGTH_LONG).show();
                    }
                    if (tapCount % 3 == 0 && tapCount>=50 && tapCount<60) {
                        Toast.makeText(getContext(), tapHintFour, Toast.LENGTH_LONG).show();
                    }
                    if (tapCount % 3 == 0 && tapCount>=60 && tapCount<70) {
                        Toast.makeText(getContext(), tapHintFive, Toast.LENGTH_LONG).show();
                    }
                    touchDownX = event.getX();
                    // Bounds are taken from the view's current position on every down, so a moved
                    // or resized button is measured fresh.
                    buttonBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
                    if (normalButtonPressedDrawable == null) {
                        applyBackground(createGradientDrawable(touchDownX));
                    } else {
                        applyBackground(normalButtonPressedDrawable);
                    }
                    swipeState = 0;

                    if (!pressTextShown) {
                        super.setText(getButtonPressText());
                        pressTextShown = true;
                    }

                    swipeCallback.onSwipeStart();
                }
                break;

                // A cancel restores the idle look and label without firing callbacks; swipeState
                // stays as it was until the next down clears it.
                case MotionEvent.ACTION_CANCEL: {
                    if (normalButtonDrawable == null) {
                        applyBackground(ContextCompat.getDrawable(context, R.drawable.hbutton_swipe));
                    } else {
                        applyBackground(normalButtonDrawable);
                    }
                    super.setText(buttonText);
                    pressTextShown = false;
                    swiping = false;
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    // Swipe tracking happens only with the default drawables; with custom ones
                    // set, moves change nothing here.
                    if (normalButtonDrawable == null) {
                        float newWidth = event.getX();
                        if (!swiping) {
                            // Travel is measured from the first move, not from touchDownX.
                            swipeStartX = event.getX();
                            swiping = true;
                        }

                        // Rendering uses the state from the previous move, because swipeState is
                        // recomputed only after this block.
                        if (swipeState == 0) {
                            applyBackground(null);
                            applyBackground(createGradientDrawable(newWidth));
                            if (!pressTextShown) {
                                super.setText(getButtonPressText());
                                pressTextShown = true;
                            }
                        } else {
                            if (swipeState == 1) {
                                applyBackground(ContextCompat.getDrawable(context, R.drawable.hbutton_swipe_confirmed));
                                String rText = getActionRightConfirmText() == null ? buttonText : getActionRightConfirmText();
                                super.setText(rText);
                                pressTextShown = false;
                            }

                            if (swipeState == -1) {
                                applyBackground(ContextCompat.getDrawable(context, R.drawable.hbutton_swipe_confirmed));
                                String lText = getActionLeftConfirmText() == null ? buttonText : getActionLeftConfirmText();
                                super.setText(lText);
                                pressTextShown = false;
                            }
                        }

                        // With the 0.5 fraction on a 400-pixel button the threshold is 200:
                        // starting at 50 and reaching 260 travels 210 and gives 1, starting at 350
                        // and reaching 140 gives -1, and anything shorter gives 0.
                        if (newWidth - swipeStartX > getWidth() * getActionConfirmDistanceFraction()) {
                            swipeState = 1;
                        } else if (newWidth < swipeStartX && swipeStartX - newWidth > getWidth() * getActionConfirmDistanceFraction()) {
                            swipeState = -1;
                        } else {
                            swipeState = 0;
                        }
                    }
                }
                break;
            }
        }
        // The Button's own handling still runs on every event, including while disabled.
        return super.onTouchEvent(event);
    }

    public void setOnSwipeCallback(OnSwipeCallback onSwipeCallback) {
        swipeCallback = onSwipeCallback;
    }

    /**
     * An overload, not an override: String calls from this package reach updateText and change the
     * stored label, while CharSequence calls go straight to TextView.
     */
    void setText(String text) {
        updateText(text);
    }

    /**
     * Returns the stored label, not what is displayed, so during a press it gives buttonText
     * rather than the press or confirm text.
     */
    @Override
    public String getText() {
        return buttonText;
    }
}
