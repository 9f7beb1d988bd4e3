package com.MelroLio.EricThomasMotivationalApp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the cache map registered under FILENAME to that file in app storage, off the main
 * thread. Answers AudioCacheSaver.broadcast.SAVED, or CANCELLED when no map is registered under
 * the name, or ERROR, each with FILENAME. Runs in the foreground while it works.
 */
public class AudioCacheSaver extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());

        final String filename = intent != null ? intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME") : null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = "SAVED";
                AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
                if (cacheMap == null) {
                    result = "CANCELLED";
                } else {
                    try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                        cacheMap.writeTo(out);
                    } catch (Exception e) {
                        result = "ERROR";
                    }
                }

                Intent broadcastIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCacheSaver.broadcast." + result);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME", filename);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(broadcastIntent);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stopSelfResult(startId)) {
                            stopForeground(true);
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
