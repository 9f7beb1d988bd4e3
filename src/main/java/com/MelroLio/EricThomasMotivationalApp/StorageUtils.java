package com.MelroLio.EricThomasMotivationalApp;

import android.os.Environment;

/**
 * Whether the shared external storage, where downloads are kept, can be read or written.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only mounts count as readable but not writable; any other state, such as removed,
        // is neither.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
