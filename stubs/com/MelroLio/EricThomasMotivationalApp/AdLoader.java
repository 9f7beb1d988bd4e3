/*
 * Stand-in for the ad service's loader (the ad service is not rebuilt here): no ad is shown.
 * A banner container is left empty and hidden, and an interstitial goes straight on to the
 * action it was given.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {
    public static void loadBanner(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public static void showInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    // No ad session is kept, so there is nothing to release or reset.
    public static void release(Activity activity) {
    }

    public static void resetSession() {
    }
}
