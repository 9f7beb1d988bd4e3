package com.MelroLio.EricThomasMotivationalApp;

import android.net.Uri;

/**
 * What the web screens ask about a link before routing it.
 */
public class UriUtils {

    // A link to a screen of this app: andromo://<screen class>/<page of its asset folder>
    public static boolean isAppLink(Uri uri) {
        // The comparison is case-sensitive, and a uri with no scheme gives false.
        return "andromo".equals(uri.getScheme());
    }

    public static String getDisplayString(Uri uri) {
        // Decoded only for showing, so %20 becomes a space.
        return Uri.decode(uri.toString());
    }

    // The tel: link rebuilt with its number escaped, as the dialer reads it.
    public static Uri toTelUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    // Pages bundled with the app stay inside the WebView.
    public static boolean isInternalUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    public static String trimForDisplay(String text) {
        return text.replace("file:///android_asset/", "");
    }
}
