/*
 * A LinearLayout that paints a drawable, taken from the insetForeground attribute, over the strips
 * covered by the window insets it receives. The constructors read the drawable and start with
 * drawing off. fitSystemWindows copies the insets, enables drawing only when a drawable exists,
 * schedules a redraw and consumes the insets. draw then paints the top, bottom, left and right
 * strips over the children. The drawable's callback is set only while the view is attached, so its
 * invalidations reach this view.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * A single Rect reused for each strip so that draw does not allocate.
     */
    private final Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;
    private Drawable scrim;
    private Rect insets;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(final Context context, final AttributeSet attrs,
            final int defStyle) {
        // Reads the same ScrimInsetsFrameLayout styleable that the frame layout uses.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Nothing is drawn until fitSystemWindows provides insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips pinned to the visible area; the saved
            // count restores the canvas afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // Example: 1080x1920 with top 63 and bottom 126 paints (0,0,1080,63) here and
            // (0,1794,1080,1920) for the bottom strip.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // A copy, so changes the caller later makes to its Rect cannot affect the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // true tells the framework that this view consumed the insets.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public interface OnInsetsCallback {
    }
}
