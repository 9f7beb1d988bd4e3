/*
 * Robolectric tests, drawing with native graphics, that check four custom views built in code from
 * a one-attribute set. The scrim layouts must paint their foreground colour only over the window
 * insets they were given. TintableImageView must turn its tint attribute into an SRC_IN colour
 * filter that follows the view's state. ScrollingTextView must keep focus, and SlidingPanel must
 * end up GONE when its hide animation finishes.
 */
package com.MelroLio.EricThomasMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * JUnit makes a new test-class instance for each test method, so each test gets a freshly
     * set-up activity to use as the views' context.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Builds a set that holds just the one attribute, so each view is constructed as if its layout
     * XML set only that value.
     */
    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void scrimIsDrawnOverTheGivenInsetsOnly() {
        // The colour is fully opaque, so the painted pixels can be compared with Color.RED
        // exactly.
        AttributeSet set = attrs(R.attr.insetForeground, "#ffff0000");
        // All three layout kinds get the same attributes and the same checks.
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, set),
                new ScrimInsetsLinearLayout(activity, set), new ScrimInsetsRelativeLayout(activity, set)};
        for (ViewGroup layout : layouts) {
            // Insets.of takes left, top, right and bottom, so a 100 by 100 layout gets a left band
            // at x 0 to 4, a top band at y 0 to 9, a bottom band at y 80 to 99 and no right band.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 0, 20)).build());
            // The layout must be measured and laid out before drawing, or it has no size and
            // nothing is painted.
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            // A new ARGB_8888 bitmap starts fully transparent, so a pixel of 0 means nothing was
            // drawn there.
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // (50,5) lies in the top band, (50,90) in the bottom band and (2,50) in the left band.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            assertEquals(Color.RED, bitmap.getPixel(2, 50));
            // The centre and the right edge must stay untouched: the content area gets no scrim,
            // and the right inset is 0.
            assertEquals(0, bitmap.getPixel(50, 50));
            assertEquals(0, bitmap.getPixel(98, 50));
        }
    }

    @Test
    public void tintComesFromAColourAndFromAColourStateList() {
        TintableImageView plain = new TintableImageView(activity,
                attrs(R.attr.tint, "@android:color/holo_red_dark"));
        int red = activity.getColor(android.R.color.holo_red_dark);
        // The expected filter pairs the resolved single colour with SRC_IN mode, and the check
        // compares the two filters for equality.
        assertEquals(new PorterDuffColorFilter(red, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

        // This resource is a colour state list, not a single colour, so the filter's colour has to
        // follow the view's state.
        TintableImageView stateful = new TintableImageView(activity,
                attrs(R.attr.tint, "@android:color/primary_text_light"));
        ColorStateList list = activity.getColorStateList(android.R.color.primary_text_light);
        stateful.setEnabled(false);
        // A negative state id means "not enabled", so this picks the list's colour for a disabled
        // view, with 0 as the fallback when no state matches.
        int disabled = list.getColorForState(new int[] {-android.R.attr.state_enabled}, 0);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN),
                stateful.getColorFilter());
    }

    @Test
    public void scrollingTextStaysFocusedForMarquee() {
        ScrollingTextView text = new ScrollingTextView(activity,
                attrs(android.R.attr.ellipsize, "marquee"));
        // Losing window focus would normally clear focus; with marquee ellipsizing the view is
        // expected to still report itself focused.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }

    @Test
    public void slidingPanelHidesWhenItsHideAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.duration, "500"));
        // The listener is called directly with a null animation, so no animation runs, and the
        // listener has to cope with a null argument.
        panel.hideListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
