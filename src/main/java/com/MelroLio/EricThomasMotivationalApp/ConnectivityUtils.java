package com.MelroLio.EricThomasMotivationalApp;

import android.os.Environment;

/**
 * Whether the storage that holds the audio cache folder is there to use.
 */
public class ConnectivityUtils {

    /** True when the external storage, where the cache folder lives, is mounted writable. */
    public static boolean isConnected() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
