package com.MelroLio.EricThomasMotivationalApp;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run: the action an interstitial ad goes on to once it is done.
 */
public class ActivityStarter implements Runnable {
    /**
     * Held until run, so the starting screen stays referenced for as long as this runnable is.
     */
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
