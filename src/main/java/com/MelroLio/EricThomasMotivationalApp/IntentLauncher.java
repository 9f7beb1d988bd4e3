package com.MelroLio.EricThomasMotivationalApp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts what a web screen's links lead to: the browser, the messaging app, or a screen of
 * this app.
 */
public class IntentLauncher {

    // Throws ActivityNotFoundException when no app views the URL.
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // sms: opens the conversation, smsto: writes a message to the number.
    public static Intent buildIntent(Uri uri, String scheme) {
        // Any scheme other than "smsto", null included, gives ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    // Opens the screen an app link names, on the page the link gives; false if there is none.
    public static boolean tryLaunch(Activity activity, Uri uri) {
        if (uri.getHost() == null) {
            return false;
        }
        Intent intent = new Intent();
        // The host is read as a class name in this package and the scheme is never checked; for
        // "<scheme>://Podcast39466/intro" the page extra is "/intro".
        intent.setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        if (uri.getPath() != null && uri.getPath().length() > 0) {
            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.NAVIGATION_PAGE", uri.getPath());
        }
        try {
            // A host that names no activity of this app ends in the catch below, giving false.
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
