/*
 * Shrinks a button's text to fit its padded area. Whenever layout runs after a size or text
 * change, fitTextToSize starts from the caller's size, capped by maxTextSize when one is set. It
 * then steps down 2 px at a time until the measured StaticLayout height fits or minTextSize is
 * reached. If the text still overflows at the minimum and addEllipsis is set, the text is cut at
 * the last fully visible line and ended with "...". The needsResize flag links onSizeChanged and
 * onTextChanged to onLayout, and defaultTextSize keeps the size set through setTextSize so each
 * fit restarts from it.
 */
package tools.taxi.indigo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

@SuppressLint({"AppCompatCustomView"})
public class AutoResizeTextButton extends Button {
    // Set by size or text changes so the next onLayout refits even when the bounds are unchanged.
    private boolean needsResize = false;
    // Upper cap in pixels; 0 or less means no cap, and fitting starts from defaultTextSize.
    private float maxTextSize = 0;
    // Smallest size in pixels that fitting will step down to.
    private float minTextSize = 20;
    private float spacingMultiplier = 1;
    private float spacingAdd = 0;
    private boolean addEllipsis = true;
    // Field initializers run after the superclass constructor, so this captures the size already
    // applied from the layout attributes.
    private float defaultTextSize = getTextSize();
    public AutoResizeTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AutoResizeTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    // Lays out the text at the given size on a copy of the paint, so the view's own paint keeps
    // its size, and uses the view's line spacing so the height matches what is drawn.
    private int measureTextHeight(CharSequence text,
                                  TextPaint paint, int width, float textSize) {

        TextPaint textPaintClone = new TextPaint(paint);
        textPaintClone.setTextSize(textSize);

        StaticLayout layout = new StaticLayout(text, textPaintClone, width,
                Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, true);
        return layout.getHeight();
    }

    // Puts the text back at the caller's size before a refit; skipped while no size has been
    // recorded.
    public void restoreDefaultTextSize() {
        if (defaultTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            maxTextSize = defaultTextSize;
        }
    }

    public void refitText() {
        int heightLimit = this.getHeight() - this.getPaddingBottom() - this.getPaddingTop();
        int widthLimit = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        this.fitTextToSize(widthLimit, heightLimit);
    }

    public void fitTextToSize(int width, int heightLimit) {
        CharSequence text = this.getText();
        if (text != null) {
            // Empty text or a zero or negative area leaves the size untouched.
            if (!(text.length() == 0) && heightLimit > 0 && width > 0) {
                int targetWidth = width ;
                if (this.defaultTextSize != 0.0F) {
                    TextPaint paint = this.getPaint();
                    float oldTextSize = paint.getTextSize();
                    // With a default of 40 px and maxTextSize 30 the fit starts at 30; with
                    // maxTextSize 0 it starts at 40.
                    float targetTextSize = this.maxTextSize > 0.0F ? Math.min(this.defaultTextSize, this.maxTextSize) : this.defaultTextSize;
                    int textHeight = this.measureTextHeight(text, paint, width, targetTextSize);

                    while (textHeight > heightLimit) {
                        if (!(targetTextSize > this.minTextSize)) {
                            break;
                        }

                        // Steps 2 px but never below the minimum: from 25 with a minimum of 20 the
                        // sizes tried are 23, 21, 20.
                        targetTextSize = Math.max(targetTextSize - 2.0F, this.minTextSize);
                        textHeight = this.measureTextHeight(text, paint, width, targetTextSize);
                    }

                    // Only reached when even the minimum size overflows.
                    if (this.addEllipsis && targetTextSize == this.minTextSize && textHeight > heightLimit) {
                        TextPaint textPaint = new TextPaint(paint);
                        textPaint.setTextSize(targetTextSize);
                        StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, this.spacingMultiplier, this.spacingAdd, false);
                        if (layout.getLineCount() > 0) {
                            // getLineForVertical returns the line at the height limit, which is
                            // cut off, so the line above it is the last one fully shown; -1 means
                            // not even the first line fits.
                            int lastLine = layout.getLineForVertical(heightLimit) - 1;
                            if (lastLine < 0) {
                                this.setText("");
                            } else {
                                int line_start = layout.getLineStart(lastLine);
                                int end = layout.getLineEnd(lastLine);
                                float line_width = layout.getLineWidth(lastLine);
                                float ellipse_width = textPaint.measureText("...");

                                // Drops one character per pass from the end of the last line until
                                // that line's width plus the ellipsis width fits the available
                                // width.
                                for(; (float)targetWidth < line_width + ellipse_width; line_width = textPaint.measureText(text.subSequence(line_start, end + 1).toString())) {
                                    --end;
                                }

                                // This setText fires onTextChanged, which raises needsResize and
                                // restores the default size; the lines below run after it to set
                                // the fitted size and clear the flag again.
                                this.setText(text.subSequence(0, end) + "...");
                            }
                        }
                    }

                    // Set through super, so defaultTextSize stays the size each fit starts from.
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
                    this.setLineSpacing(this.spacingAdd, this.spacingMultiplier);
                    // Cleared last so the same fit does not run again on the next layout.
                    this.needsResize = false;
                }
            }
        }
    }
    public boolean getAddEllipsis() {
        return addEllipsis;
    }
    public float getMaxTextSize() {
        return maxTextSize;
    }
    public float getMinTextSize() {
        return minTextSize;
    }
    // Uses compound padding so any drawables beside the text shrink the area, and fits before
    // super.onLayout positions the text.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed || needsResize) {
            int widthLimit = (r - l) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            int heightLimit = (b - t) - getCompoundPaddingBottom()
                    - getCompoundPaddingTop();
            fitTextToSize(widthLimit, heightLimit);
        }
        super.onLayout(changed, l, t, r, b);
    }
    // Only marks the flag; the fit waits for onLayout, which has the final bounds.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    // New text starts again from the full size rather than from the size fitted to the previous
    // text.
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        needsResize = true;
        restoreDefaultTextSize();
    }
    public void setAddEllipsis(boolean addEllipsis) {
        this.addEllipsis = addEllipsis;
    }
    // Keeps copies of the spacing so measureTextHeight lays text out the same way it is drawn.
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        spacingMultiplier = mult;
        spacingAdd = add;
    }
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
        invalidate();
    }
    public void setOnResizeListener(OnResizeListener listener) {
    }
    // Records the resulting size as the size each fit starts from.
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        defaultTextSize = getTextSize();
    }
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        defaultTextSize = getTextSize();
    }

    public static interface OnResizeListener {
    }
}
