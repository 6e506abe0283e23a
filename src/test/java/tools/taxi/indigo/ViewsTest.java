/*
 * Exercises the app's custom widgets inside a bare Robolectric Activity: a swipe button, a circle
 * button, a self-sizing text button, a progress line, scale helpers with a transform animation, a
 * fling scroller, and a list adapter. Helpers give each view an exact size, feed it touch
 * sequences, and draw it onto a canvas whose recorded circles and lines the tests read back. They
 * also advance the main looper so that animations reach their end. Each expected coordinate and
 * size in the assertions follows from these fixed layouts.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * EXACTLY specs force the given size, and placing the view at the origin makes getWidth and
     * getHeight equal to it.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Takes pairs of action and x. Every event shares one timestamp and y = 50, which lies inside
     * the 100-pixel-high swipe button.
     */
    private static void touch(View view, float... actionAndX) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actionAndX.length; i += 2)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) actionAndX[i], actionAndX[i + 1], 50, 0));
    }

    private static ShadowCanvas drawn(View view) {
        // A bitmap needs at least 1x1, so a view that has not been laid out still gets a canvas.
        // The shadow canvas records draw calls, which the tests read instead of pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    private static void runAnimations() {
        // One second of looper time lets the press and progress animations here run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipeButtonReportsTapsSwipesAndHints() {
        final List<String> calls = new ArrayList<>();
        SwipeButton button = new SwipeButton(activity, null);
        new FrameLayout(activity).addView(button);
        button.setOnSwipeCallback(new SwipeButton.OnSwipeCallback() {
            public void onTap() { calls.add("tap"); }
            public void onSwipeLeft() { calls.add("left"); }
            public void onSwipeRight() { calls.add("right"); }
            public void onSwipeStart() { calls.add("start"); }
        });
        layout(button, 400, 100);
        int up = MotionEvent.ACTION_UP, down = MotionEvent.ACTION_DOWN, move = MotionEvent.ACTION_MOVE;

        // A press and release at one spot reports start and then tap.
        touch(button, down, 50, up, 50);
        assertEquals(Arrays.asList("start", "tap"), calls);

        calls.clear();
        touch(button, down, 10, move, 10, move, 250, move, 150, up, 150);
        assertEquals("sliding back under half the width confirms nothing", Arrays.asList("start", "tap"), calls);

        calls.clear();
        // Lifting at 250, past the middle of the 400-pixel button, adds a right swipe after the
        // tap.
        touch(button, down, 10, move, 10, move, 250, up, 250);
        assertEquals(Arrays.asList("start", "tap", "right"), calls);
        assertEquals("the third press shows the first hint", "Активировать эту кнопку можно - проведя по ней пальцем.\n"
                + "Обычно это делается от левого края к правому.", ShadowToast.getTextOfLatestToast());

        calls.clear();
        // Sliding from 390 to -20 gives a left swipe; because the lift lands outside the button,
        // no tap is reported.
        touch(button, down, 390, move, 390, move, -20, up, -20);
        assertEquals("a lift outside the button is no tap", Arrays.asList("start", "left"), calls);
        // Only one hint appeared over all four presses, so the fourth press showed none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void circleButtonTakesLayoutAttributesAndRingFollowsPress() {
        View root = View.inflate(activity, R.layout.p_pttbutton, null);
        CircleButton button = (CircleButton) root.findViewById(R.id.but_ptt);
        // The layout is 72 dp square, rounded, and the ring is 7 dp, truncated.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, activity.getResources().getDisplayMetrics()));
        int ring = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, activity.getResources().getDisplayMetrics());
        layout(root, size, size);
        int indigo = activity.getColor(R.color.indigo);

        ShadowCanvas canvas = drawn(button);
        // With a size of 72 and a ring of 7, the faint outer circle has radius 36 - 7 - 3 = 26 and
        // the solid disc 36 - 7 = 29. The outer circle uses indigo's colour at alpha 75.
        assertEquals(size / 2 - ring - ring / 2, canvas.getDrawnCircle(0).radius, 0.01);
        assertEquals(indigo & 0xFFFFFF, canvas.getDrawnCircle(0).paint.getColor() & 0xFFFFFF);
        assertEquals(75, canvas.getDrawnCircle(0).paint.getAlpha());
        assertEquals(size / 2 - ring, canvas.getDrawnCircle(1).radius, 0.01);
        assertEquals(indigo, canvas.getDrawnCircle(1).paint.getColor());

        button.setPressed(true);
        runAnimations();
        // Pressing animates the progress up to the ring width. This grows the outer circle by one
        // ring, to 36 - 3 = 33 in the example, and lightens each channel of the disc by 10.
        assertEquals(ring, button.getAnimationProgress(), 0.01);
        canvas = drawn(button);
        assertEquals(size / 2 - ring / 2, canvas.getDrawnCircle(0).radius, 0.01);
        assertEquals(Color.rgb(Color.red(indigo) + 10, Color.green(indigo) + 10, Color.blue(indigo) + 10), canvas.getDrawnCircle(1).paint.getColor());

        button.setPressed(false);
        runAnimations();
        // Releasing animates the progress back to 0 and restores plain indigo.
        assertEquals(0, button.getAnimationProgress(), 0.01);
        assertEquals(indigo, drawn(button).getDrawnCircle(1).paint.getColor());
    }

    @Test
    public void autoResizeTextButtonKeepsFittingTextAndCutsTooTallText() {
        View root = View.inflate(activity, R.layout.p_current_order_accept3, null);
        AutoResizeTextButton button = (AutoResizeTextButton) root.findViewById(R.id.pb_back_93);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        button.setText("Назад (29)");
        // 40-pixel text in a 300 by 80 button fits, so neither the size nor the text changes.
        layout(button, 300, 80);
        assertEquals(40, button.getTextSize(), 0.01);
        assertEquals("Назад (29)", button.getText().toString());

        button.setText("Назад\nк списку\nзаказов");
        // At height 79 the three lines do not fit even at the minimum size, so the third line
        // gives way to "...".
        layout(button, 300, 79);
        assertEquals(button.getMinTextSize(), button.getTextSize(), 0.01);
        assertEquals("lines that fit stay, then \"...\"", "Назад\nк списку\n...", button.getText().toString());
        layout(button, 300, 130);
        assertEquals("the text grows back once the button has room", 40, button.getTextSize(), 0.01);
    }

    @Test
    public void progressLineGrowsToItsShareOfTheFrame() {
        View frame = new View(activity);
        layout(frame, 300, 40);
        ProgressLineView line = new ProgressLineView(activity);
        layout(line, 300, 40);
        // Nothing is drawn before any progress has been set.
        assertFalse(drawn(line).getLinePaintHistoryCount() > 0);

        // One of four steps across a 300-wide frame gives progress 300 * 1 / 4 = 75. The line is
        // centred: (300 - 75) / 2 = 112.5 to 112.5 + 75 = 187.5, at y 30 of the 40-pixel height.
        line.animateProgress(1, 4, frame);
        runAnimations();
        assertEquals(75, line.progress, 0.01);
        ShadowCanvas.LinePaintHistoryEvent drawnLine = drawn(line).getDrawnLine(0);
        assertEquals(112.5, drawnLine.startX, 0.01);
        assertEquals(187.5, drawnLine.stopX, 0.01);
        assertEquals(30, drawnLine.startY, 0.01);
        assertEquals(activity.getColor(R.color.BLUE), drawnLine.paint.getColor());

        line.animateProgress(2, 3, frame);
        runAnimations();
        // Two of three steps gives 300 * 2 / 3 = 200.
        assertEquals(200, line.progress, 0.01);
    }

    @Test
    public void scaleCompatAndTransformAnimationScaleAboutTheCentre() {
        View view = new View(activity);
        ViewScaleCompat.setScaleXCompat(view, 2f);
        ViewScaleCompat.setScaleYCompat(view, 0.5f);
        assertEquals(2f, view.getScaleX(), 0);
        assertEquals(0.5f, view.getScaleY(), 0);

        FrameLayout parent = new FrameLayout(activity);
        View scaled = new View(activity);
        parent.addView(scaled);
        layout(scaled, 100, 50);
        ViewTransformAnimation animation = ViewTransformAnimation.attachTo(scaled);
        // attachTo hands back the same animation for as long as it stays the view's animation;
        // once that is cleared, a new one is made.
        assertSame(animation, ViewTransformAnimation.attachTo(scaled));
        assertSame(animation, scaled.getAnimation());
        animation.setScaleX(2f);
        animation.setScaleY(3f);
        animation.initialize(100, 50, 100, 50);
        Transformation t = new Transformation();
        animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
        float[] corners = {0, 0, 100, 50};
        t.getMatrix().mapPoints(corners);
        // Scaling by 2 and 3 about the centre (50, 25) moves (0, 0) to (50 - 100, 25 - 75) = (-50,
        // -50) and (100, 50) to (50 + 100, 25 + 75) = (150, 100).
        assertEquals(Arrays.toString(new float[]{-50, -50, 150, 100}), Arrays.toString(corners));

        scaled.setAnimation(null);
        assertNotSame(animation, ViewTransformAnimation.attachTo(scaled));
    }

    @Test
    public void flingScrollerDeceleratesToItsEndAndAddsUpFlings() {
        FlingScroller scroller = new FlingScroller(activity, null);
        scroller.fling(0, 0, 2000, 0, -10000, 10000, -10000, 10000);
        assertEquals(800, scroller.getFinalX());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(scroller.update());
        // Halfway through the time, the scroller is already past half the 800 distance, so it
        // slows down as it goes.
        assertTrue(scroller.getCurrX() > 400 && scroller.getCurrX() < 800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        scroller.update();
        assertEquals(800, scroller.getCurrX());
        assertTrue(scroller.isFinished());
        // Once the fling is finished, update reports that nothing moved.
        assertFalse(scroller.update());

        scroller.fling(0, 0, 2000, 0, -10000, 300, -10000, 10000);
        assertEquals("the end is pinned to the bounds", 300, scroller.getFinalX());
        // This fling comes right after the clamped one, with no time between them. Its end matches
        // a fresh fling at 4000, so the 2000 speed left over was added.
        scroller.fling(0, 0, 2000, 0, -10000, 10000, -10000, 10000);
        FlingScroller fresh = new FlingScroller(activity, null);
        fresh.fling(0, 0, 4000, 0, -10000, 10000, -10000, 10000);
        assertEquals("a fling in the same direction adds the speed left", fresh.getFinalX(), scroller.getFinalX());

        scroller.startScroll(0, 0, 100, 0, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        scroller.update();
        // At half of the 1000 ms duration the scroll is at 97 of 100, not 50, so startScroll eases
        // rather than moving linearly.
        assertEquals(97, scroller.getCurrX());

        scroller.fling(0, 0, 50000, 0, -10000, 10000, -10000, 10000);
        assertEquals("a fast fling goes to the bound", 10000, scroller.getFinalX());
    }

    @Test
    public void paymentInfoShowsStripedRows() {
        // The 30 passed in becomes each row's text size in pixels.
        PaymentInfo adapter = new PaymentInfo(new ArrayList<>(Arrays.asList("Наличные: 350", "Бонусы: 50")), activity, 30f);
        FrameLayout parent = new FrameLayout(activity);
        View first = adapter.getView(0, null, parent);
        TextView text = (TextView) first.findViewById(R.id.list_item_);
        assertEquals("Наличные: 350", text.getText().toString());
        assertEquals(30f, text.getTextSize(), 0.01);
        // Rows alternate backgrounds: row 0 is dark grey and row 1 black.
        assertEquals(Color.DKGRAY, ((ColorDrawable) text.getBackground()).getColor());
        View second = adapter.getView(1, first, parent);
        // A view passed back in is reused and refilled rather than inflated again.
        assertSame(first, second);
        assertEquals("Бонусы: 50", text.getText().toString());
        assertEquals(Color.BLACK, ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(2, adapter.getCount());
    }
}
