/*
 * Runs as a started and bound service that tracks the download state of audio files in an
 * AudioCacheMap (cacheMap) and keeps that map persisted under a cache file name (currentFileName).
 * Public methods and onStartCommand start the FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater services by intent. Four local broadcast receivers registered in onCreate
 * take the broadcasts carrying those classes' action names, update the map, the pending-download
 * set and the counters, and re-broadcast AudioCache.broadcast.* events to the app. A static
 * registry of maps keyed by file name lets a map be found by name after cacheMap has moved on.
 * lastChangeTime against lastSaveTime decides whether a save is due, and activeDownloads keeps the
 * service in the foreground until it drops to zero, when the cache is saved.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate has to run before any receiver, broadcast helper or download, because
 * localBroadcastManager, notificationManager and the notification channel are only set up there.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Shared by all instances and keyed by cache file name. registerCacheMap creates it lazily as
     * a ConcurrentHashMap, and findCacheMap and mergeLoadedFile read it. Because it is static, its
     * entries stay after onDestroy, which is what lets a saver started during teardown still reach
     * the map by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * loadingFileName and savingFileName name the file the loader or saver was last started for,
     * and are reset to empty when its result arrives, so results for any other name are ignored.
     * currentFileName names the map held in cacheMap and tags each download. A non-empty
     * queuedFileName is loaded after a saver result.
     */
    private String loadingFileName, savingFileName, currentFileName = "", queuedFileName = "";

    /**
     * URIs handed to FileDownloader that have not finished yet. It is null rather than empty when
     * nothing is pending, because removePendingDownload drops an emptied set, so every reader must
     * allow for null, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;

    /**
     * Download requests in flight. download raises it and decrementActiveDownloads lowers it; when
     * it reaches zero it is clamped there and the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds. Status changes and loads stamp lastChangeTime, and only a SAVED
     * result from the saver stamps lastSaveTime. Example: a change at 5000 and a save at 4000 make
     * hasChanges true, and a later SAVED at 6000 makes it false again.
     */
    private long lastSaveTime, lastChangeTime;

    private NotificationManager notificationManager;

    /**
     * Built once by getNotificationBuilder and reused, so progress updates and startForeground all
     * work on one notification's settings.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every broadcast this class sends or receives goes through it, so they stay
     * inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Called after each STATUS_CHANGE broadcast, but only when it is non-null; nothing in this
     * class assigns it.
     */
    private AudioCacheStatusListener statusListener;

    /**
     * Handles the FileDownloader broadcasts. An event is acted on only when its
     * AUDIO_CACHE_FILENAME equals currentFileName or the current map already tracks the URI. A
     * DOWNLOADED event for a different file name is also handed to the updater, so a download
     * begun under another cache file still gets recorded there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            final String cacheFileName = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while this same cache file was current. A
            // null or different name falls back to cacheMap.isTracked in each branch below.
            final boolean fileNameMatches = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                // Marks the item DOWNLOADING, records it as pending so its later result lowers
                // activeDownloads, and relays the event to the app under the AudioCache action.
                // The URI is already pending if this service started the download, and adding it
                // again leaves the set unchanged.
                if (fromUri != null && fromUri.length() > 0 && (fileNameMatches || cacheMap.isTracked(fromUri))) {
                    final String toPath = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);

                    addPendingDownload(fromUri);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileNameMatches || cacheMap.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.TO_PATH");

                        // The file is flagged as cached before its state becomes DOWNLOADED, so
                        // anyone who sees the DOWNLOADED state also sees it flagged as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        // Only a download requested with autoplay carries a PendingIntent back in
                        // its extras. A cancelled PendingIntent is swallowed so the bookkeeping
                        // below still runs; downloadAutoplay passes no PendingIntent, so nothing
                        // is sent on that path.
                        if (intent.getBooleanExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Check if this was a pending download; if so, the
                        // active download count is decremented below.
                        boolean checkActiveDownloads = fileNameMatches || isPendingDownload(fromUri);

                        // The pending check just above must run before this removal; otherwise
                        // isPendingDownload would already be false and the decrement below would
                        // be skipped.
                        removePendingDownload(AudioCacheService.this, fromUri);

                        // Re-broadcast regardless.
                        broadcastDownloaded(fromUri, toPath);

                        // The decrement comes after the DOWNLOADED broadcast, so when the count
                        // reaches zero, and decrementActiveDownloads saves the cache and drops the
                        // foreground notification, listeners have already been told.
                        if (checkActiveDownloads) {
                            decrementActiveDownloads(AudioCacheService.this);
                        }
                    }

                    // If this was in another cache map, tell the updater
                    // that it was downloaded.
                    if (!fileNameMatches) {
                        // This runs even when the current map does not track the URI.
                        // requestSetDownloaded returns early when cacheFileName, the URI or toPath
                        // is null or empty, so a download with no file tag stops there.
                        final String toPath = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.TO_PATH");

                        requestSetDownloaded(AudioCacheService.this, cacheFileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileNameMatches || cacheMap.isTracked(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.MelroLio.EricThomasMotivationalApp.extra.PROGRESS_BYTES", 0);
                    final long totalbytes = intent.getLongExtra("com.MelroLio.EricThomasMotivationalApp.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.TO_PATH");
                    // Only the last path segment is shown, e.g. a TO_PATH of "/x/y/talk.mp3"
                    // displays as "talk.mp3". A missing path shows an empty line.
                    final String filename = toPath != null ? baseName(toPath) : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalbytes, (int) progressBytes, false)
                            .build();

                    // This uses the same id that download passes to startForeground, so it updates
                    // the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileNameMatches || cacheMap.isTracked(fromUri))) {
                    // Only the state changes here. No AudioCache broadcast is sent for a cancelled
                    // download.
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);

                    // Only downloads this service counted (current file, or still pending) lower
                    // activeDownloads, which keeps the counter from dropping for downloads it
                    // never raised it for.
                    if (fileNameMatches || isPendingDownload(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);

                        decrementActiveDownloads(AudioCacheService.this);
                    }
                }
            }

            if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileNameMatches || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);

                    // A non-empty ERROR_MESSAGE is relayed as-is without the URI. Otherwise
                    // broadcastError sends the generic ERROR with an empty FILE extra.
                    final String errorMessage = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE");

                    // If there was a non-default error message, send that out.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE", errorMessage);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    // This follows the same rule as the CANCELLED branch: only counted downloads
                    // settle the pending set and the counter.
                    if (fileNameMatches || isPendingDownload(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);

                        decrementActiveDownloads(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Built on the "audio_cache" channel that onCreate creates on API 26 and later. The
     * notification is ongoing, low key and alerts only once, so repeated progress updates stay
     * silent. Callers change the text and progress on this shared instance before each build, and
     * download resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Handles saver results, but only for the name in savingFileName. Every outcome clears
     * savingFileName so a later save of that name can start, then loads queuedFileName if one is
     * set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.MelroLio.EricThomasMotivationalApp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String toSave = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");
                if (toSave != null && toSave.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime forward. Cancelled or failed saves
                    // leave hasChanges true, so the next saveCurrentCache tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME", toSave);

                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared after the broadcast. Until then startSaver refuses a second save of
                    // the same name.
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile itself also empties queuedFileName when the names match, so the
                        // reset on the next line is a second guard.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.MelroLio.EricThomasMotivationalApp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String toSave = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");
                if (toSave != null && toSave.equals(savingFileName)) {
                    broadcastCancelled(toSave);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.MelroLio.EricThomasMotivationalApp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String toSave = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");
                if (toSave != null && toSave.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra. Merge results come
     * from mergeFile and fold another file's map into the current one. Plain results finish a load
     * started by loadFile, usually from switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.MelroLio.EricThomasMotivationalApp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String toLoad = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");

                if (toLoad != null && toLoad.length() > 0) {

                    final boolean mergeAndDelete = intent.getBooleanExtra("com.MelroLio.EricThomasMotivationalApp.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // mergeLoadedFile returns true only when a map is registered under toLoad
                        // and toLoad is not the current file. Only then is the change stamped and
                        // LOADED broadcast.
                        if (mergeLoadedFile(AudioCacheService.this, toLoad)) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(toLoad);
                        }
                    } else if (toLoad.equals(currentFileName)) {
                        // If the map now registered under toLoad is a different object from
                        // cacheMap, it merges in cacheMap's entries before becoming current, so
                        // states recorded while the load ran are kept.
                        switchCache(toLoad, true);

                        if (toLoad.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(toLoad);

                        // This is cleared only after switchCache. If no map were registered,
                        // switchCache would call loadFile(toLoad) again, and that call does
                        // nothing while loadingFileName still equals toLoad.
                        loadingFileName = "";
                    }
                }
            }

            if ("com.MelroLio.EricThomasMotivationalApp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String toLoad = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");
                if (toLoad != null && toLoad.equals(loadingFileName)) {
                    broadcastCancelled(toLoad);

                    loadingFileName = "";
                }
            }

            if ("com.MelroLio.EricThomasMotivationalApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String toLoad = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.MelroLio.EricThomasMotivationalApp.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // In merge mode a missing file is flagged in preferences, so mergeFile never
                    // asks the loader for that name again. No AudioCache broadcast is sent.
                    markNotFound(AudioCacheService.this, toLoad);
                } else {

                    // Report the error only if this is the file the loader
                    // was working on.
                    if (toLoad != null && toLoad.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            if ("com.MelroLio.EricThomasMotivationalApp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String toLoad = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.MelroLio.EricThomasMotivationalApp.extra.MERGE_AND_DELETE", false);

                // Errors in merge mode are dropped without marking the name not-found, so a later
                // mergeFile tries that file again.
                if (!mergeAndDelete) {
                    // Report the error only if this is the file the loader
                    // was working on.
                    if (toLoad != null && toLoad.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. KEY holds the download URI, the value
     * requestSetDownloaded puts under that extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.MelroLio.EricThomasMotivationalApp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String toUpdate = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.KEY");

                if (toUpdate != null && toUpdate.length() > 0) {
                    final String toPath = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.PATH");

                    // requestSetDownloaded copies all of the downloader's extras into its request,
                    // the AUTOPLAY ones included. This reads those extras the same way
                    // FileDownloaderReceiver does.
                    if (intent.getBooleanExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Check if this was a pending download; if so, the
                    // active download count is decremented as well.
                    boolean checkActiveDownloads = isPendingDownload(toUpdate);

                    // Both branches broadcast DOWNLOADED. The pending branch also removes the URI
                    // and lowers the counter, matching the order used in FileDownloaderReceiver.
                    if (checkActiveDownloads) {
                        removePendingDownload(AudioCacheService.this, toUpdate);

                        broadcastDownloaded(toUpdate, toPath);

                        decrementActiveDownloads(AudioCacheService.this);
                    } else {
                        broadcastDownloaded(toUpdate, toPath);
                    }
                }
            }

            if ("com.MelroLio.EricThomasMotivationalApp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String toUpdate = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.KEY");
                if (toUpdate != null && toUpdate.length() > 0) {
                    // On a cancelled update only the counter is settled. The item's state and the
                    // app are left untouched.
                    if (isPendingDownload(toUpdate)) {
                        removePendingDownload(AudioCacheService.this, toUpdate);

                        decrementActiveDownloads(AudioCacheService.this);
                    }
                }
            }

            if ("com.MelroLio.EricThomasMotivationalApp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String toUpdate = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.KEY");
                if (toUpdate != null && toUpdate.length() > 0) {
                    // Errors are handled like cancellations, with no ERROR broadcast.
                    if (isPendingDownload(toUpdate)) {
                        removePendingDownload(AudioCacheService.this, toUpdate);

                        decrementActiveDownloads(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Installed as deleteListener on each map this service creates or adopts, and cleared in
     * onDestroy. It turns delete results into a DELETED broadcast, or an ERROR broadcast naming
     * the URI and the path.
     */
    private AudioCacheMap.CacheDeleteListener cacheMapListener =
            new AudioCacheMap.CacheDeleteListener() {

                @Override
                public final void onDelete(String fromUri, final String toPath, boolean result) {
                    if (result) {
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            };

    /**
     * Declared after cacheMapListener because fields are initialized in textual order; placed
     * above it, this initializer would receive null. It is replaced by switchCache and
     * mergeLoadedFile and set to null in onDestroy, which is why every accessor checks it for
     * null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Installed as statusListener on every map in use. Each status change stamps lastChangeTime,
     * which makes hasChanges true and lets saveCurrentCache start a save. It then broadcasts
     * STATUS_CHANGE with the state's enum name and forwards to statusListener.
     */
    private AudioCacheStatusListener broadcastListener =
            new AudioCacheStatusListener() {
                @Override
                public final void onStatusChanged(String fileName, CacheItem.CacheItemState status) {

                    lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();

                    intent.setAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.STATUS", status.name());
                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILE", fileName);

                    localBroadcastManager.sendBroadcast(intent);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(fileName, status);
                    }
                }
            };

    /**
     * Static so mergeLoadedFile can call it with the service as the Context. It stores a
     * "notfound_" + name flag in the private AudioCacheService preferences, which mergeFile
     * checks; nothing in this class clears the flag. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under filename so it can be found by name, records savingFileName, then
     * starts AudioCacheSaver with only the name. A repeat call for the name being saved is ignored
     * until a saver result clears savingFileName. A call for another name overwrites
     * savingFileName, so the earlier save's result no longer matches and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMapForSaver) {
        if (filename != null && filename.length() > 0) {
            if (cacheMapForSaver != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    registerCacheMap(filename, cacheMapForSaver);

                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME", filename);

                    savingFileName = filename;

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on. Creating one with the same id again
        // just keeps the existing channel, so repeated onCreate calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies a map already. This replaces it only when it is
        // null or the shared AudioCacheMap.EMPTY instance, so status changes never land on that
        // shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }

        // Hooked up before any receiver is registered, so the first download event already
        // produces STATUS_CHANGE broadcasts and stamps lastChangeTime.
        cacheMap.statusListener = broadcastListener;

        // Register receivers for the broadcasts of the worker services.
        if (downloaderReceiver == null) {
            // One filter holds all five downloader actions, matching the five branches of
            // FileDownloaderReceiver.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);

                // Starting from empty means no save counts as in progress, so the first startSaver
                // call for any name goes ahead.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);

                // Likewise, loadFile treats nothing as already loading.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker result changes state during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveCurrentCache so a save still marked as running cannot block the
            // final one.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If there are unsaved changes, startSaver registers cacheMap under currentFileName before
        // the field is nulled below, so the static registry still holds the map for the saver.
        saveCurrentCache();

        if (cacheMap != null) {
            // The map can stay in the static registry, so its listeners are removed to stop it
            // calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * With a live service it saves directly, and only if there are changes. Otherwise it starts
     * the service with SAVE_CACHE, ONLY_IF_CHANGED true and no FILENAME, so onStartCommand falls
     * back to currentFileName. A null context does nothing.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if (context == null) {
            return;
        }

        if (service != null) {
            service.saveCurrentCache();
        } else {
            Intent intent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.ONLY_IF_CHANGED", true);

            context.startService(intent);
        }
    }

    /**
     * Static, and the service only supplies the Context. A null or empty cache file name, key or
     * path stops it. The source intent's extras are copied first and KEY, PATH and
     * AUDIO_CACHE_FILENAME are put on top, so those three always hold the values given here.
     * ContextCompat starts the updater as a foreground service on API 26 and later.
     */
    static void requestSetDownloaded(AudioCacheService service, String cacheFileName, String key, String path, Intent sourceIntent) {
        if (cacheFileName == null || cacheFileName.isEmpty()) {
            return;
        }

        if (key == null || key.isEmpty()) {
            return;
        }

        if (path == null || path.isEmpty()) {
            return;
        }

        // Hand the result over to the updater service.
        Intent intent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUDIO_CACHE_FILENAME", cacheFileName);

        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.KEY", key);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PATH", path);

        ContextCompat.startForegroundService(service, intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must be non-null because equals is called on it.
     * START and SET_ITEM only make sure the service is running. START_NOT_STICKY means a killed
     * process does not recreate the service until the next start request.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.START")) {

        } else if (action.equals("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("com.MelroLio.EricThomasMotivationalApp.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, nothing is saved unless something changed since the last
            // successful save.
            if (!onlyIfChanged || hasChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        } else if (action.equals("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.MelroLio.EricThomasMotivationalApp.extra.OVERWRITE", false);

            final boolean autoplay = intent.getBooleanExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY_INTENT");

            // The PendingIntent extra may be null; download only forwards it when present.
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Never overwrites and passes no PendingIntent, so even with autoplay true the DOWNLOADED
     * handler has nothing to send.
     */
    public final boolean downloadAutoplay(String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to FileDownloader. It returns false for a null or empty URI, a null map, or when
     * StorageUtils.isWritable() is false. Every call past the pending check raises activeDownloads
     * and enters the foreground. The paths that finish early lower the count again at once; a
     * started download is lowered later by the receivers.
     */
    public final boolean download(final String fileid,
                                  final boolean overwrite,
                                  final boolean autoplay,
                                  final PendingIntent autoplayIntent) {

        // A repeat request returns before the counter moves, so each URI is counted once while
        // pending.
        if (isPendingDownload(fileid)) {
            return true;
        }

        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        // The count rises before the validity checks; the already-cached and offline paths
        // decrement it again.
        activeDownloads++;

        // The notification id matches the PROGRESS handler's notify call, so progress updates
        // replace this foreground notification.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fileid != null && fileid.length() > 0) {
            // Without overwrite, the map's cached flag is trusted only if the file still exists on
            // disk. If it does not, the code falls through and downloads again to the same kind of
            // path.
            if (!overwrite && cacheMap.isCached(fileid)) {
                String fullPath = cacheMap.getFilePath(fileid);
                if (new File(fullPath).exists()) {
                    cacheMap.setState(fileid, CacheItem.CacheItemState.READY);

                    Intent intent = new Intent();

                    intent.setAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", fileid);
                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TO_PATH", fullPath);

                    localBroadcastManager.sendBroadcast(intent);

                    // Balances the increment above. If no other download is active, this also
                    // saves the cache and leaves the foreground.
                    decrementActiveDownloads(this);
                    return true;
                }
            }

            if (StorageUtils.isWritable()) {
                // The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it on;
                // cancelDownload acts only in this state and DOWNLOADING.
                cacheMap.setState(fileid, CacheItem.CacheItemState.QUEUED);

                File file = new File(cacheMap.getCacheDir());
                file.mkdirs();

                // The path is stored before the intent is built, so TO_PATH is read back from the
                // map and getFilePath returns it even before the download completes.
                final String fullPath = cacheMap.createFilePath(fileid);
                cacheMap.setFilePath(fileid, fullPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", fileid);
                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TO_PATH", cacheMap.getFilePath(fileid));

                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", autoplay);

                // This tags the download with the current file. If setCurrentFile switches files
                // before it finishes, the DOWNLOADED handler sees the mismatch and forwards the
                // result through requestSetDownloaded.
                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUDIO_CACHE_FILENAME", currentFileName);

                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cache check above is skipped.
                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.OVERWRITE", false);

                ArrayList<String> prohibitedMimeTypes = new ArrayList<>();

                prohibitedMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.MelroLio.EricThomasMotivationalApp.extra.UNACCEPTABLE_MIME_TYPES", prohibitedMimeTypes);

                startService(intent);

                // Marked pending after startService. A repeat request for this URI now returns at
                // the top of this method.
                addPendingDownload(fileid);

                return true;
            }
        }

        // Reached for a null or empty URI, a null map, or unwritable storage. It undoes the
        // increment, which may save the cache and stop the foreground if this was the only
        // request.
        decrementActiveDownloads(this);
        return false;
    }

    /**
     * filename must be non-null because length() is called first. The same name does nothing. With
     * no current file yet, switchCache keeps the old entries. Otherwise the outgoing map is
     * registered and saved under its own name first, then switchCache runs without merging.
     * Example: moving from "a" to an unregistered "b" saves "a", installs an empty map for "b" and
     * starts loading "b".
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // Keeps the outgoing map reachable by name once cacheMap is replaced, even when
                // startSaver skips because that name is already being saved.
                registerCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }

            switchCache(filename, false);
        }
    }

    public final void setCached(String filename, boolean isCached) {
        if (cacheMap != null) {
            cacheMap.setCached(filename, isCached);
        }
    }

    /**
     * Asks AudioCacheLoader to load another file in MERGE_AND_DELETE mode; a LOADED result then
     * goes through mergeLoadedFile. It skips the current file and any name flagged by
     * markNotFound. filename must be non-null.
     */
    public final void mergeFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME", filename);
                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Saves only when hasChanges is true. It is called from onDestroy, from requestSaveCache and
     * whenever activeDownloads reaches zero.
     */
    private void saveCurrentCache() {
        if (hasChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * A null map removes the name's entry, and re-registering a name replaces its map. The null
     * checks keep null keys and values away from ConcurrentHashMap, which rejects them.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Whatever name is passed, the map saved, and registered under that name, is the current
     * cacheMap.
     */
    private void saveFile(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader unless this name is already loading. loadingFileName is set before
     * startService so the loader's result can be matched to it. Neither cacheMap nor
     * currentFileName changes here; the LOADED handler applies the result through switchCache.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME", filename);

                loadingFileName = filename;

                startService(intent);

                // If this file had been queued for loading, reset the queue.
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * When no map is registered under filename, a fresh map replaces cacheMap at once, is
     * registered and a load starts. In that branch the old entries are not carried over, whatever
     * keepOldChanges says. When a map is registered, it is adopted with this service's listeners,
     * and with keepOldChanges it first merges in the map being replaced.
     */
    private void switchCache(final String filename, boolean keepOldChanges) {

        AudioCacheMap newMap = findCacheMap(filename);

        if (newMap == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);

            cacheMap.statusListener = broadcastListener;

            registerCacheMap(filename, cacheMap);

            // The new map is registered before loading, so when LOADED arrives switchCache finds
            // it and takes the second branch.
            loadFile(filename);
        } else {
            newMap.deleteListener = cacheMapListener;

            newMap.statusListener = broadcastListener;

            if (keepOldChanges && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }

            cacheMap = newMap;
        }

        // Set last in both branches. loadFile above does not read it.
        currentFileName = filename;
    }

    /**
     * Static, working on the given service. When a map is registered under a name other than the
     * current file, that map merges in the current map's entries, becomes the service's map and is
     * re-registered under currentFileName, which itself stays the same. The file stored under the
     * merged name is deleted in the background and the name is flagged not-found and dropped from
     * the registry. In every other case it returns false and changes nothing.
     */
    static boolean mergeLoadedFile(AudioCacheService service, final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(service.currentFileName)) {
                AudioCacheMap newCacheMap = findCacheMap(filename);
                if (newCacheMap != null) {
                    if (newCacheMap != null) {
                        newCacheMap.deleteListener = service.cacheMapListener;

                        newCacheMap.statusListener = service.broadcastListener;

                        if (newCacheMap != service.cacheMap && service.cacheMap != null) {
                            newCacheMap.mergeFrom(service.cacheMap);
                        }

                        service.cacheMap = newCacheMap;

                        registerCacheMap(service.currentFileName, service.cacheMap);
                    }

                    // getFileStreamPath resolves the bare name inside the app's private files
                    // directory.
                    File file = service.getFileStreamPath(filename);

                    String filespec = file.getAbsolutePath();

                    if (file.exists()) {
                        new FileDeleteTask(new AudioCacheServiceDeleteCallback(service, filespec)).execute(filespec);
                    }

                    // The name is flagged whether or not a file existed, so mergeFile never asks
                    // for it again.
                    markNotFound(service, filename);

                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends ERROR with an empty FILE and no message. broadcastErrorMessage uses the same action
     * with a message and URI instead, so receivers have to read the extras to tell the two apart.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fromUri, final String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by the delete listener of the map and by deleteCachedFile's callback, each carrying the
     * URI and the path that was removed.
     */
    final void broadcastDeleted(String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent both for downloads finished in the current map and, from the updater receiver, for ones
     * recorded in another map. The extras do not say which.
     */
    final void broadcastDownloaded(String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The set is created on first use. A URI that is already pending stays a single entry.
     */
    private void addPendingDownload(final String fileid) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fileid);
    }

    /**
     * Safe with a null set or a null URI, both of which give false.
     */
    final boolean isPendingDownload(final String fileid) {
        return pendingDownloads != null &&
                fileid != null &&
                pendingDownloads.contains(fileid);
    }

    /**
     * Static with the service passed in. An emptied set is dropped back to null, the state
     * isPendingDownload reads as nothing pending.
     */
    static void removePendingDownload(AudioCacheService service, final String fileid) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(fileid);

            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero, so an extra decrement cannot push the count negative. Example: with 2
     * running, the first result leaves 1 and nothing else happens. The second brings it to 0,
     * which saves the cache if it changed and calls stopForeground(true), removing the
     * notification.
     */
    static void decrementActiveDownloads(AudioCacheService service) {
        service.activeDownloads--;

        if (service.activeDownloads <= 0) {
            service.activeDownloads = 0;

            service.saveCurrentCache();

            service.stopForeground(true);
        }
    }

    // Returns the part of the path after the last '/' (or '\' if there is none).
    static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        // Examples: "a/b/c.mp3" gives "c.mp3", "c.mp3" stays the same, and "a/" gives an empty
        // string.
        if (separatorIndex >= 0) {
            separatorIndex++;
            path = path.substring(separatorIndex);
        }
        return path;
    }

    /**
     * Both times start at 0, so a new instance reports no changes until a status change or load
     * stamps lastChangeTime.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public final CacheItem.CacheItemState getState(final String fileid) {
        // With no map, for example after onDestroy, it reports NONE.
        if (cacheMap != null) {
            return cacheMap.getState(fileid);
        }

        return CacheItem.CacheItemState.NONE;
    }

    public final boolean isTracked(final String fileid) {
        boolean result = false;

        // These accessors fall back to false, an empty path and, in getProgress, -1 when there is
        // no map.
        if (cacheMap != null) {
            result = cacheMap.isTracked(fileid);
        }

        return result;
    }

    public final boolean isCached(final String fileid) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isCached(fileid);
        }

        return result;
    }

    public final String getFilePath(final String fileid) {
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getFilePath(fileid);
        }

        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent. Their state and the counter are
     * changed later by the CANCELLED handler in FileDownloaderReceiver. Like download, the current
     * file name goes along.
     */
    public final void cancelDownload(final String fileid) {
        if (cacheMap != null && fileid != null && fileid.length() > 0) {
            CacheItem.CacheItemState state = cacheMap.getState(fileid);
            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent downloaderIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                downloaderIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", fileid);

                downloaderIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TIMESTAMP", System.currentTimeMillis());

                downloaderIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(downloaderIntent);
            }
        }
    }

    /**
     * Returns true whenever the item is cached and storage is writable. If the file exists, the
     * delete runs in a FileDeleteTask and the map updates and broadcasts happen in its callback.
     * If the file is already gone, the entry is reset at once with no broadcast. An empty path
     * leaves the entry unchanged.
     */
    public final boolean deleteCachedFile(final String fileid) {
        if (cacheMap != null && fileid != null && fileid.length() > 0) {
            if (StorageUtils.isWritable()) {
                if (cacheMap.isCached(fileid)) {
                    final String toPath = cacheMap.getFilePath(fileid);
                    final String fromUri = fileid;

                    if (toPath != null && toPath.length() > 0) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            new FileDeleteTask(
                                    new FileDeleteTask.FileDeleteCallback() {

                                        @Override
                                        public final void onDeleteResult(boolean succeeded) {
                                            if (succeeded) {
                                                // The callback reads the cacheMap field when it
                                                // runs, so it updates whichever map is current at
                                                // that moment.
                                                cacheMap.setCached(fileid, false);
                                                cacheMap.setState(fileid, CacheItem.CacheItemState.READY);

                                                broadcastDeleted(fromUri, toPath);
                                            } else {
                                                broadcastErrorMessage(fileid, getString(R.string.unable_to_delete_file, toPath));
                                            }
                                        }
                                    }).execute(toPath);
                            return true;
                        }

                        cacheMap.setCached(fileid, false);
                        cacheMap.setState(fileid, CacheItem.CacheItemState.READY);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With no map it returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(final String fileid) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileid);
        }

        return CacheItem.empty();
    }

    public final void setState(final String fileid, final CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(fileid, state);
        }
    }

    @Override
    public final int getProgress(String fileid) {
        int result = -1;

        if (cacheMap != null) {
            result = cacheMap.getProgress(fileid);
        }

        return result;
    }

    public final void setProgress(String fileid, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileid, progress);
        }
    }

    public final void setProgressState(String fileid, int progress, CacheItem.CacheItemState itemState) {
        if (cacheMap != null) {
            cacheMap.setProgressState(fileid, progress, itemState);
        }
    }

}
