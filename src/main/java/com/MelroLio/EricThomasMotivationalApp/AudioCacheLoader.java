package com.MelroLio.EricThomasMotivationalApp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from app storage into a new cache map, off the main thread, and
 * registers the map under that name before answering AudioCacheLoader.broadcast.LOADED. Answers
 * FILE_NOT_FOUND when there is no such file and ERROR when it can't be read. Every answer carries
 * FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent != null ? intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME") : null;
        final boolean mergeAndDelete = intent != null && intent.getBooleanExtra("com.MelroLio.EricThomasMotivationalApp.extra.MERGE_AND_DELETE", false);
        execute(new Runnable() {
            @Override
            public void run() {
                String result = "LOADED";
                // The map is new and has no delete listener. A read that fails part-way is never
                // registered.
                AudioCacheMap cacheMap = new AudioCacheMap(null);
                try (InputStream in = openFileInput(filename)) {
                    cacheMap.readFrom(in);
                    // Registered before the broadcast, so a receiver of LOADED can already find
                    // the map by filename.
                    AudioCacheService.registerCacheMap(filename, cacheMap);
                } catch (FileNotFoundException e) {
                    // Caught before the general Exception, so a missing file is told apart from an
                    // unreadable one.
                    result = "FILE_NOT_FOUND";
                } catch (Exception e) {
                    result = "ERROR";
                }

                Intent broadcastIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCacheLoader.broadcast." + result);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.MERGE_AND_DELETE", mergeAndDelete);
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(broadcastIntent);
            }
        }, startId);
        // Not restarted if the process is killed, so a pending load gets no answer.
        return START_NOT_STICKY;
    }
}
