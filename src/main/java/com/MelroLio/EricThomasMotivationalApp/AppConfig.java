package com.MelroLio.EricThomasMotivationalApp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * What the app answers about itself: its name, and its top-level screens
 * (R.array.activity_000_classes) by index and name.
 */
public class AppConfig {

    /**
     * Gives the same name for every themeIndex.
     */
    public static String getAppName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }

    // The theme index of a screen is its place among the top-level screens, -1 if it is not one.
    public static int getThemeIndex(Context context) {
        return getActivityIndex(context, context.getClass().getName());
    }

    public static int getActivityIndex(Context context, String className) {
        // Reads the array again on every call. Matches full class names as Class.getName gives
        // them, and returns -1 when there is no match.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    // The screen's label from the manifest.
    public static String getActivityName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        try {
            // index must lie inside the array, or this throws ArrayIndexOutOfBoundsException. A
            // class not in the manifest gives an empty label.
            return packageManager.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
