/*
 * Tests the per-podcast playlist manager intent services, whose results are observed only through
 * local broadcasts. A loopback HTTP server serves a small RSS feed, plus a slow path that stalls
 * mid-request. Manager66 swaps the Podcast39466 track-file array for that server's URL, so an
 * EXPAND turns the feed into a playlist, wakes a play request that was waiting for it and saves
 * it. The tests also cover fetch failure and cancellation, and check a SAVE and LOAD round trip,
 * including stale, missing and unreadable files. Handlers run synchronously on the test thread,
 * except in the cancel test; last() drains the main looper before reading the newest broadcast.
 */
package com.MelroLio.EricThomasMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix shared by the action, extra and broadcast names used below.
     */
    private static final String P = "com.MelroLio.EricThomasMotivationalApp.";
    /**
     * Prefix of the Podcast39466 manager's action and broadcast names.
     */
    private static final String M66 = P + "Podcast39466.PlaylistManager.";
    /**
     * Prefix of every extra key that the managers read and put in their broadcasts.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Two items: the first has a 1:05 duration, which the expand test expects as 65 seconds; the
     * second has no pubDate or duration, so parsing must cope with those fields missing.
     */
    private static final String FEED = "<rss><channel><title>Show</title>"
            + "<item><title>One</title><pubDate>Mon, 01 Jan 2024 00:00:00 GMT</pubDate><itunes:duration>1:05</itunes:duration>"
            + "<enclosure url=\"http://localhost/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://localhost/two.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private Context app;
    /**
     * Every captured broadcast, in arrival order; it only grows during a test, so tests index it
     * from 0 or use last().
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down by the /slow.xml handler as soon as the request arrives, so the cancel test
     * knows the fetch is in flight.
     */
    private final CountDownLatch feedRequested = new CountDownLatch(1);
    /**
     * Holds the slow response open until the cancel has been sent, for at most 5 seconds.
     */
    private final CountDownLatch releaseFeed = new CountDownLatch(1);
    private HttpServer server;
    private String feedUrl;

    /** The manager with its feed entry pointing at this test's server. */
    public static class Manager66 extends Podcast39466_PlaylistManager {
        /**
         * Static because Robolectric, not the test, builds the service instance; each test sets it
         * before expanding, and Podcast39466Test sets it too.
         */
        static String feedUrl;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Only the track-file array is replaced, by a one-entry array holding feedUrl; every
            // other resource lookup falls through to the real resources.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Podcast39466_track_files ? new String[] {feedUrl} : super.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back below to build feedUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body length, so the client reads exactly the feed
            // bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/slow.xml", exchange -> {
            feedRequested.countDown();
            try {
                releaseFeed.await(5, TimeUnit.SECONDS);
                // A length of 0 makes HttpServer use chunked encoding; no body is written before
                // the exchange closes.
                exchange.sendResponseHeaders(200, 0);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        // Base URL with no path; each test appends the path it needs.
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so broadcasts with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers the five result names for both the Podcast39466 and Podcast39467 managers, so
        // one receiver sees results from either.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M66 + "broadcast." + name);
            filter.addAction(P + "Podcast39467.PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * LocalBroadcastManager delivers through the main looper, so the looper is idled first; this
     * throws if no broadcast has arrived at all.
     */
    private Intent last() {
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    private static String action(Intent intent) {
        // Keeps the text after the last dot, e.g. "...broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    /**
     * EXPAND request with the Podcast39466 arrays, a save file name and SAVE_AFTER_EXPANDING set,
     * which is why the first test expects PLAYLIST_SAVED right after PLAYLIST_EXPANDED.
     */
    private Intent expandIntent() {
        return new Intent(M66 + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Podcast39466_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Podcast39466_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast39466_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast39466_track_types)
                .putExtra(X + "FILENAME", "Podcast39466_playlist.json")
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Manager66 expandable() {
        // An empty playlist with only its id is installed as the current one before the service is
        // built, giving the manager a playlist to expand.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.id = "Podcast39466/podcast_playlist_1057606_456237_39466";
        Podcast39466_PlaylistManager.setCurrentPlaylist(template.build());
        return Robolectric.buildIntentService(Manager66.class).create().get();
    }

    @Test
    public void expandFetchesTheFeedsEpisodesAndSavesThem() {
        Manager66.feedUrl = feedUrl + "/feed.xml";
        // Gives the shadow player a 10-second duration for the second episode, so it can prepare
        // the track the service is expected to switch to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/two.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Manager66 manager = expandable();
        // The play request for index 1 arrives while the playlist is still empty; once the
        // playlist is expanded, the service must be on its second episode.
        service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Podcast39466/podcast_playlist_1057606_456237_39466"), 0, 1);
        // Runs on the test thread, so the fetch, parse and save have all finished when it returns.
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/two.mp3", service.getCurrentItem().url);
        assertEquals("PLAYLIST_EXPANDED", action(received.get(0)));
        assertEquals("PLAYLIST_SAVED", action(received.get(1)));
        Playlist playlist = Podcast39466_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.size());
        assertEquals("http://localhost/one.mp3", playlist.getItem(0).url);
        // "1:05" is 1 × 60 + 5 = 65 seconds.
        assertEquals(65, playlist.getItem(0).duration);
        // The channel title is expected as the album of every episode, including the item that
        // lacks a duration.
        assertEquals("Show", playlist.getItem(1).album);
        // The expected folder is the part of the id before the slash.
        assertEquals("Podcast39466", playlist.folder);
        assertTrue(app.getFileStreamPath("Podcast39466_playlist.json").exists());
    }

    @Test
    public void aPlayWaitingForAPlaylistPlaysTheExpandedOne() {
        // Index 2, the third track of the Podcast39467 arrays, is expected to resolve to this URL,
        // so the shadow player is given its duration first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/Podcast39467/episode3.mp3"),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.id = "Podcast39467/podcast_playlist_1057606_456237_39467";
        Podcast39467_PlaylistManager.setLoadedPlaylist(template.build());
        service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", template.id), 0, 1);
        // This uses the real Podcast39467 manager, with no feed override and no FILENAME or
        // SAVE_AFTER_EXPANDING extra.
        Robolectric.buildIntentService(Podcast39467_PlaylistManager.class).create().get()
                .onHandleIntent(new Intent(P + "Podcast39467.PlaylistManager.action.EXPAND")
                        .putExtra(X + "FILES_RES_ID", R.array.Podcast39467_track_files)
                        .putExtra(X + "TITLES_RES_ID", R.array.Podcast39467_track_titles)
                        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast39467_track_descriptions)
                        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast39467_track_types));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8080/Podcast39467/episode3.mp3", service.getCurrentItem().url);
    }

    @Test
    public void expandOfAFeedThatCannotBeFetchedIsAnError() {
        // No context matches this path, so the server answers 404, and the expansion must end in
        // an ERROR broadcast.
        Manager66.feedUrl = feedUrl + "/missing.xml";
        expandable().onHandleIntent(expandIntent());
        Intent error = last();
        assertEquals("ERROR", action(error));
        assertEquals("ERROR_EXPANDING", error.getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        Manager66.feedUrl = feedUrl + "/slow.xml";
        Manager66 manager = expandable();
        // The expansion blocks on the slow fetch, so it runs on its own thread while the test
        // thread sends the cancel.
        Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
        worker.start();
        // Waiting until the server holds the request makes sure the cancel lands mid-fetch, not
        // before the expansion starts.
        assertTrue(feedRequested.await(5, TimeUnit.SECONDS));
        manager.onStartCommand(new Intent(M66 + "action.CANCEL"), 0, 1);
        // Letting the stalled response finish allows the handler to return; the join is bounded so
        // a hung worker cannot stall the test.
        releaseFeed.countDown();
        worker.join(5000);
        Intent error = last();
        assertEquals("ERROR", action(error));
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(X + "STATUS"));
    }

    @Test
    public void saveThenLoadReadsTheSamePlaylistAndAgedOrMissingFilesAreNotLoaded() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast39467/podcast_playlist_1057606_456237_39467";
        Playlist saved = builder.addTracks(app, R.array.Podcast39467_track_files, R.array.Podcast39467_track_titles,
                R.array.Podcast39467_track_descriptions, R.array.Podcast39467_track_types).build();
        Podcast39467_PlaylistManager.setLoadedPlaylist(saved);
        Podcast39467_PlaylistManager manager = Robolectric.buildIntentService(Podcast39467_PlaylistManager.class).create().get();
        String m = P + "Podcast39467.PlaylistManager.action.";
        // SAVE writes the loaded playlist to p.json in the app's files directory, where the later
        // steps read and edit it.
        manager.onHandleIntent(new Intent(m + "SAVE").putExtra(X + "FILENAME", "p.json"));
        assertEquals("PLAYLIST_SAVED", action(last()));

        // The loaded playlist is cleared, so anything LOAD reports has to come from the file.
        Podcast39467_PlaylistManager.setLoadedPlaylist(null);
        manager.onHandleIntent(new Intent(m + "LOAD").putExtra(X + "FILENAME", "p.json"));
        Intent loaded = last();
        assertEquals("PLAYLIST_LOADED", action(loaded));
        assertEquals(saved.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
        Playlist read = Podcast39467_PlaylistManager.getLoadedPlaylist();
        assertEquals(saved.size(), read.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.getItem(i).url, read.getItem(i).url);
            assertEquals(saved.getItem(i).title, read.getItem(i).title);
        }

        File file = app.getFileStreamPath("p.json");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // 2 × 86,400,000 ms is 48 hours; against the one-day MAX_AGE below, 48 h > 24 h, so the
        // file counts as STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Rewrites only the first "timestamp" number, leaving the rest of the saved JSON
        // unchanged.
        Files.write(file.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo)
                .getBytes(StandardCharsets.UTF_8));
        manager.onHandleIntent(new Intent(m + "LOAD").putExtra(X + "FILENAME", "p.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        Intent stale = last();
        assertEquals("PLAYLIST_NOT_LOADED", action(stale));
        assertEquals("STALE", stale.getStringExtra(X + "STATUS"));

        manager.onHandleIntent(new Intent(m + "LOAD").putExtra(X + "FILENAME", "none.json"));
        Intent missing = last();
        assertEquals("PLAYLIST_NOT_LOADED", action(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(X + "STATUS"));

        // A lone brace is unreadable JSON; it is loaded through the Podcast39466 manager.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildIntentService(Podcast39466_PlaylistManager.class).create().get()
                .onHandleIntent(new Intent(M66 + "action.LOAD").putExtra(X + "FILENAME", "bad.json"));
        Intent unreadable = last();
        assertEquals("PLAYLIST_NOT_LOADED", action(unreadable));
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(X + "STATUS"));
        // After a failed load, the manager must no longer report itself as loading or expanding.
        assertFalse(Podcast39466_PlaylistManager.isLoadingOrExpanding((ContextWrapper) app));
    }
}
