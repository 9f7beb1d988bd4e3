/*
 * Robolectric tests of the audio cache service, run against a local HTTP server. The server serves
 * a 40000-byte patterned file by default, a 404 under /missing, and a slow stream under /slow. A
 * receiver records every local broadcast from the cache and the saver, and tests look up the
 * earliest one with a given action. Commands go straight into onStartCommand, and each step waits
 * on services until its condition holds. tearDown stops the server and registers null under both
 * cache map names, so the static map registry does not carry into the next test.
 */
package com.MelroLio.EricThomasMotivationalApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.MelroLio.EricThomasMotivationalApp.";
    /**
     * setUp fills this array with each index cast to a byte, so the byte comparison catches
     * shifted, truncated or zeroed data.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final StartedServices services = new StartedServices();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/slow")) {
                    // A length of 0 means the size is unknown and the body is chunked. 500 chunks
                    // of 1024 bytes, 20 ms apart, take about 10 s, which leaves time to cancel in
                    // the middle.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 500; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(20);
                    }
                } else {
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    out.write(AUDIO);
                }
            } catch (Exception clientGone) {
                // The download was cancelled.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }

        IntentFilter filter = new IntentFilter();
        // Each action is the prefix plus AudioCache.broadcast. plus the name; SAVED is added again
        // for the saver's own action.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        // The filter lists CATEGORY_DEFAULT so that it matches broadcasts carrying that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // create() runs only onCreate; every command is then delivered by hand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (String name : new String[] {"audio_cache.dat", "Podcast39466_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /**
     * Returns the earliest match, so a test that needs a newer broadcast of the same action must
     * clear the list first, as the merge test does.
     */
    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        return null;
    }

    private void startCommand(String action, String url) {
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url), 0, 1);
    }

    private void download(String url) throws Exception {
        startCommand("DOWNLOAD", url);
        services.waitFor(() -> cache.getState(url) == CacheItem.CacheItemState.DOWNLOADED);
    }

    @Test
    public void downloadCachesFileAndPlays_thenAnswersAlreadyInCache_orError() throws Exception {
        String url = base + "/talk.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with its PendingIntent asks the service to start playback once the download
        // completes.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        services.waitFor(() -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);

        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getState(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        // The autoplay PendingIntent must be the first broadcast the application recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second DOWNLOAD of a cached url must answer ALREADY_IN_CACHE with that url and leave
        // the foreground state.
        startCommand("DOWNLOAD", url);
        services.waitFor(() -> broadcast("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertEquals(url, broadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        String missing = base + "/missing.mp3";
        startCommand("DOWNLOAD", missing);
        services.waitFor(() -> broadcast("AudioCache.broadcast.ERROR") != null);
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getState(missing));
        // The error message must include the HTTP status code.
        assertTrue(broadcast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cancelStopsDownloadAndRemovesPartialFile() throws Exception {
        String url = base + "/slow.mp3";
        startCommand("DOWNLOAD", url);
        // The wait also requires bytes on disk, so the cancel hits a running download and not a
        // queued one.
        services.waitFor(() -> cache.getState(url) == CacheItem.CacheItemState.DOWNLOADING
                && new File(cache.getFilePath(url)).length() > 0);
        File partial = new File(cache.getFilePath(url));

        cache.cancelDownload(url);
        services.waitFor(() -> cache.getState(url) == CacheItem.CacheItemState.CANCELLED);
        // After the cancel, the half-written file must be deleted and the url must not count as
        // cached.
        assertFalse(partial.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String url = base + "/talk.mp3";
        download(url);
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        startCommand("DELETE", url);
        services.waitFor(() -> broadcast("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // DELETED reports the removed file's absolute path in TO_PATH.
        assertEquals(file.getAbsolutePath(), broadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cacheMapSavedLoadedAndMergedKeepsStateAndPosition() throws Exception {
        String first = base + "/one.mp3", second = base + "/two.mp3";
        cache.setCurrentFile("audio_cache.dat");
        // Lets the load of the current file finish before its state is changed.
        services.run();
        cache.setCached(first, true);
        cache.setProgressState(first, 42000, CacheItem.CacheItemState.DOWNLOADED);
        AudioCacheService.requestSaveCache(app, cache);
        services.waitFor(() -> broadcast("AudioCache.broadcast.SAVED") != null);

        // A separate map registered under the other file name, which AudioCacheSaver then writes
        // to disk.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setProgressState(second, 1234, CacheItem.CacheItemState.PAUSED);
        AudioCacheService.registerCacheMap("Podcast39466_cache.dat", other);
        // Cleared so that the wait below sees the saver's own SAVED and not the earlier one.
        broadcasts.clear();
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "Podcast39466_cache.dat"));
        services.waitFor(() -> broadcast("AudioCacheSaver.broadcast.SAVED") != null);

        // As after a restart: nothing in memory, a new service reads both files.
        controller.destroy();
        // Clears the registry, so the new service must read both maps from their files.
        tearDown();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile("audio_cache.dat");
        cache.mergeFile("Podcast39466_cache.dat");
        // The merge counts as done once the second map's state is in memory and its file has been
        // deleted.
        services.waitFor(() -> cache.getState(second) == CacheItem.CacheItemState.PAUSED
                && !app.getFileStreamPath("Podcast39466_cache.dat").exists());

        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getState(first));
        assertTrue(cache.isCached(first));
        assertEquals(42000, cache.getProgress(first));
        assertEquals(1234, cache.getProgress(second));
        assertNotNull(AudioCacheService.findCacheMap("audio_cache.dat"));
    }
}
