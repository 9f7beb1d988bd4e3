package com.MelroLio.EricThomasMotivationalApp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one:
 * AudioCacheUpdater.action.SET_DOWNLOADED marks KEY downloaded with its file PATH in the cache
 * file AUDIO_CACHE_FILENAME (its registered map, else the file as stored) and saves that file.
 * Answers AudioCacheUpdater.broadcast.SAVED with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT...), or ERROR with KEY. Runs in the foreground while it works.
 */
public class AudioCacheUpdater extends CacheFileService {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        startForeground(R.id.audio_cache_updater_notification);

        // The extras are taken on the calling thread, and the whole bundle is echoed back, so the
        // receiver gets every extra it sent.
        final Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        final boolean setDownloaded = intent != null
                && "com.MelroLio.EricThomasMotivationalApp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction());
        execute(new Runnable() {
            @Override
            public void run() {
                String filename = extras.getString("com.MelroLio.EricThomasMotivationalApp.extra.AUDIO_CACHE_FILENAME");
                String key = extras.getString("com.MelroLio.EricThomasMotivationalApp.extra.KEY");
                String path = extras.getString("com.MelroLio.EricThomasMotivationalApp.extra.PATH");
                String result = "SAVED";
                // A missing extra or any other action gives CANCELLED. The request's extras are
                // still sent back.
                if (!setDownloaded || filename == null || key == null || path == null) {
                    result = "CANCELLED";
                } else {
                    try {
                        // A registered map is changed in place, so whoever holds it sees the
                        // download. Otherwise the stored file is read into a map that exists only
                        // for this write.
                        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
                        if (cacheMap == null) {
                            cacheMap = new AudioCacheMap(null);
                            try (InputStream in = openFileInput(filename)) {
                                // A file that cannot be parsed throws, the answer is ERROR, and
                                // nothing is written over the file.
                                cacheMap.readFrom(in);
                            } catch (FileNotFoundException e) {
                                // A cache file not written yet starts empty.
                            }
                        }
                        // Cached flag and path are set before the state. A state listener on a
                        // registered map therefore sees a complete item.
                        cacheMap.setCached(key, true);
                        cacheMap.setFilePath(key, path);
                        cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                        // Rewrites the whole file from the map.
                        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                            cacheMap.writeTo(out);
                        }
                    } catch (Exception e) {
                        result = "ERROR";
                    }
                }

                Intent broadcastIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCacheUpdater.broadcast." + result);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Every answer, CANCELLED included, carries the request's own extras.
                broadcastIntent.putExtras(extras);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(broadcastIntent);
            }
        }, startId);
        return START_NOT_STICKY;
    }
}
