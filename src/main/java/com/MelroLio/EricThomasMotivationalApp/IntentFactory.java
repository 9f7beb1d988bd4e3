package com.MelroLio.EricThomasMotivationalApp;

import android.net.Uri;

/**
 * Makes the links the web screens hand to other apps.
 */
public class IntentFactory {

    // The link as another app reads it: scheme in lower case. The flags name the kind of
    // link (dial, message or store, mail or map, video); every kind is passed on whole.
    public static Uri buildUri(Uri uri, int flags) {
        return uri.normalizeScheme();
    }

    // The link to open in the browser when links leave the app.
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
