package com.MelroLio.EricThomasMotivationalApp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the services that read and write cache files: each request's work runs off the main
 * thread, one at a time, and the service stops once the work of its last request is done.
 */
abstract class CacheFileService extends Service {

    /**
     * A single thread, so the work of separate requests runs one at a time, in the order it was
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Keeps the service in the foreground, under the audio cache channel, while it works. */
    void startForeground(int notificationId) {
        startForeground(notificationId,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    /** Runs the work off the main thread, then stops the service for this request. */
    void execute(final Runnable work, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                work.run();
                // The stop step is posted to the main thread, where the service's lifecycle calls
                // also run.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // stopSelfResult stops only when startId is the latest start, so earlier
                        // requests that finish leave the service running for later ones. The
                        // foreground ends only when the service really stops.
                        if (stopSelfResult(startId)) {
                            stopForeground(true);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Queued work still finishes, but no new work is accepted.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
