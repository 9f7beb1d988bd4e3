package com.MelroLio.EricThomasMotivationalApp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in app storage, off the main
 * thread. Answers AudioCacheSaver.broadcast.SAVED, or CANCELLED when no map is registered under
 * the name, or ERROR, each with FILENAME. Runs in the foreground while it works.
 */
public class AudioCacheSaver extends CacheFileService {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        startForeground(R.id.audio_cache_saver_notification);

        final String filename = intent != null ? intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME") : null;
        execute(new Runnable() {
            @Override
            public void run() {
                String result = "SAVED";
                // Only a registered map is written. The file is never read here, so an
                // unregistered name leaves the file untouched.
                AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
                if (cacheMap == null) {
                    result = "CANCELLED";
                } else {
                    // MODE_PRIVATE truncates, so the file is rewritten whole from the map.
                    try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                        cacheMap.writeTo(out);
                    } catch (Exception e) {
                        result = "ERROR";
                    }
                }

                // Receivers tell the outcome apart by the action name; FILENAME says which file it
                // was.
                Intent broadcastIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCacheSaver.broadcast." + result);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME", filename);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(broadcastIntent);
            }
        }, startId);
        return START_NOT_STICKY;
    }
}
