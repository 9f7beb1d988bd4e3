package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up theme attributes and picks text colours that stand out against a background.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the current theme gives attr, or 0 when it gives none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed; an attribute set to a literal value
        // rather than a resource leaves resourceId 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary (toolbar) colour of the theme themeResId, or 0 when it sets none. */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.colorPrimary });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Black when the theme sets no textColorPrimary.
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    public static int getContrastColor(int color) {
        // Weighted brightness scaled to 0..1, with alpha ignored: yellow (255,255,0) gives 0.886,
        // so black; pure blue gives 0.114, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // Exactly 0.5 counts as dark and gets white.
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
