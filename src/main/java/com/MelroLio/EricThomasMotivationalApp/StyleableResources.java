package com.MelroLio.EricThomasMotivationalApp;

/**
 * The styleable attribute arrays the custom views read (index 0 of each).
 */
public final class StyleableResources {
    public static final class StyleableAttributes {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
