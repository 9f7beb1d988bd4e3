/*
 * Keeps a TextView's marquee running by reporting itself as always focused and passing only
 * focus-gain events to TextView, so losing view or window focus never reaches the code that stops
 * the scroll.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        // Forces marquee to work
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Forces marquee to work
        if (focused) {
            // Focus loss is dropped here, so another view taking focus does not halt the marquee.
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Forces marquee to work
        if (hasWindowFocus) {
            // Window focus loss is dropped the same way.
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
