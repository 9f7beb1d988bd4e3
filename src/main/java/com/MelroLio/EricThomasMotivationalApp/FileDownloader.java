/*
 * Each start intent with a FROM_URI becomes a Download that runs on a single background thread, in
 * arrival order. The per-URI map lets a cancel intent flag a queued or running Download, which
 * checks the flag before starting and before each read. A main-thread counter of unfinished
 * downloads lets the last one to end stop the service. Every broadcast copies the start extras, so
 * receivers know which download it concerns.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL over HTTP to a file, one download at a time in the order they were asked for.
 * Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts that carry
 * the extras of the start intent. FileDownloader.action.CANCEL stops the download of FROM_URI
 * (queued or running) that started no later than the cancel's TIMESTAMP; its partial file is
 * deleted.
 */
public class FileDownloader extends Service {

    private static final long PROGRESS_INTERVAL_MS = 250;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds only the latest Download per URI: a second start for the same URI replaces the entry,
     * so a cancel reaches the newer one while the older one keeps running.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    /**
     * Counts downloads accepted but not yet finished; it is read and changed only on the main
     * thread, in onStartCommand and in the posted end-of-run step, so it needs no locking.
     */
    private int pendingJobs;

    private class Download implements Runnable {
        final Bundle extras;
        final String fromUri;
        final long timestamp;
        volatile boolean cancelled;

        Download(Bundle extras) {
            this.extras = extras;
            fromUri = extras.getString("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
            // A start intent without TIMESTAMP is stamped with the time the Download is built.
            timestamp = extras.getLong("com.MelroLio.EricThomasMotivationalApp.extra.TIMESTAMP", System.currentTimeMillis());
        }

        @Override
        public void run() {
            File file = new File(extras.getString("com.MelroLio.EricThomasMotivationalApp.extra.TO_PATH", ""));
            try {
                if (!cancelled) {
                    broadcast("DOWNLOADING", null);
                    download(file);
                }
                // Checked again after download returns, because a cancel during the read loop ends
                // it early without an exception; the partial file is then removed.
                if (cancelled) {
                    file.delete();
                    broadcast("CANCELLED", null);
                } else {
                    broadcast("DOWNLOADED", null);
                }
            } catch (IOException e) {
                file.delete();
                String detail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                broadcast("ERROR", getString(R.string.download_failed, detail));
            } finally {
                // The two-argument remove drops the entry only if it is still this Download, so a
                // newer one for the same URI stays cancellable.
                downloads.remove(fromUri, this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread after the final broadcast; once the count
                        // reaches zero, stopSelf() without an id ends the service whatever start
                        // ids came later.
                        if (--pendingJobs <= 0) {
                            stopSelf();
                        }
                    }
                });
            }
        }

        private void download(File file) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = extras.getString("com.MelroLio.EricThomasMotivationalApp.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Only 2xx responses are saved; any other code throws an IOException naming the
                // code and message, which run turns into an ERROR broadcast.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = extras.getStringArrayList("com.MelroLio.EricThomasMotivationalApp.extra.UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && unacceptable != null
                        && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("unacceptable content type " + contentType);
                }
                // An unknown length (-1) becomes 0; since done is positive after any write, done
                // == total then never holds and reports come only by time.
                long total = Math.max(connection.getContentLength(), 0);
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0, lastReport = 0;
                    // The flag is read before each read, so a cancel takes effect after at most
                    // one more buffer; otherwise the loop ends when read returns -1 at end of
                    // stream.
                    for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk always reports; after that at
                        // most one report per 250 ms, plus one when the last byte of a known
                        // length arrives.
                        if (now - lastReport >= PROGRESS_INTERVAL_MS || done == total) {
                            lastReport = now;
                            Intent progress = newBroadcast("PROGRESS");
                            progress.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TOTAL_BYTES", total);
                            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(progress);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private Intent newBroadcast(String event) {
            Intent intent = new Intent("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast." + event);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(extras);
            return intent;
        }

        private void broadcast(String event, String errorMessage) {
            Intent intent = newBroadcast(event);
            if (errorMessage != null) {
                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE", errorMessage);
            }
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        String fromUri = extras != null ? extras.getString("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI") : null;
        if (fromUri == null || fromUri.length() == 0) {
            // No URI to act on: stop for this start id only when nothing is pending, since running
            // downloads stop the service themselves.
            if (pendingJobs <= 0) {
                stopSelf(startId);
            }
        } else if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            // A cancel without TIMESTAMP uses Long.MAX_VALUE and so cancels whatever Download the
            // URI currently maps to.
            long cancelTime = extras.getLong("com.MelroLio.EricThomasMotivationalApp.extra.TIMESTAMP", Long.MAX_VALUE);
            // A download stamped after the cancel keeps running; for example, a cancel stamped
            // 1000 leaves a download stamped 1500 alone.
            if (download != null && download.timestamp <= cancelTime) {
                download.cancelled = true;
            }
            if (pendingJobs <= 0) {
                stopSelf(startId);
            }
        } else {
            Download download = new Download(extras);
            downloads.put(fromUri, download);
            pendingJobs++;
            executor.execute(download);
        }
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
