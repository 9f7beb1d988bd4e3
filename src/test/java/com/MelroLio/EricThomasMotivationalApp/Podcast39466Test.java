/*
 * End-to-end Robolectric tests of the Podcast39466 list and episode screens. They run against
 * in-process audio and cache services, with the feed and episode bodies served by a loopback HTTP
 * server. Started intents for the playlist manager run synchronously on
 * PlaylistManagerTest.Manager66, which reads the feed from that server. Tests drive the screens
 * through clicks, options menus and context menus, then poll with services.waitFor until the
 * service or UI state matches. The slow flag throttles the server so downloads can be cancelled
 * mid-transfer; feedRequests counts feed fetches; tearDown resets the static cache-map and
 * playlist state.
 */
package com.MelroLio.EricThomasMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Podcast39466Test {
    private static final String P = "com.MelroLio.EricThomasMotivationalApp.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The playlist manager runs as the test's subclass, which reads the feed from the loopback server. */
    private final StartedServices services = new StartedServices() {
        @Override
        boolean handle(Intent intent) {
            // Only intents aimed at Podcast39466_PlaylistManager are handled here, each on a fresh
            // Manager66; every other component gets false.
            if (!intent.getComponent().getClassName().equals(Podcast39466_PlaylistManager.class.getName())) {
                return false;
            }
            Robolectric.buildIntentService(PlaylistManagerTest.Manager66.class).create().get().onHandleIntent(intent);
            return true;
        }
    };
    /**
     * Counts feed fetches; a count that stays at 1 after the list is reopened shows the episodes
     * came from the saved playlist, not the network.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    private HttpServer server;
    private String base;
    /**
     * Written by the test thread and read by the server thread, so volatile makes each change
     * visible to the next chunk the server writes.
     */
    private volatile boolean slow;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted, so code that checks the storage state sees it as
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One root context serves every path: /feed.xml gets the feed, and any other path gets
        // 30,000 zero bytes as an episode body.
        server.createContext("/", exchange -> {
            boolean feed = exchange.getRequestURI().getPath().equals("/feed.xml");
            byte[] body = feed ? feed().getBytes(StandardCharsets.UTF_8) : new byte[30000];
            if (feed) {
                feedRequests.incrementAndGet();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 30,000 bytes go out in 30 chunks of 1,000; with slow set, each chunk waits 100
                // ms, so a download takes about 3 seconds, which leaves time to cancel it.
                for (int i = 0; i < body.length; i += 1000) {
                    out.write(body, i, Math.min(1000, body.length - i));
                    out.flush();
                    Thread.sleep(slow ? 100 : 0);
                }
            } catch (Exception cancelled) {
                // the download was cancelled
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points Manager66 at this server's feed, now that the port is known.
        PlaylistManagerTest.Manager66.feedUrl = base + "/feed.xml";
        // Every episode, streamed or downloaded, plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Both services are created and registered before any screen opens, so the screens bind to
        // these instances.
        audio = bind(AudioService.class, P + "audio.action.START");
        cache = bind(AudioCacheService.class, P + "AudioCache.action.START");
    }

    private String feed() {
        // Built per request because the enclosure URLs need the server's port; the durations 1:05
        // and 2:00 are what the screens are expected to show.
        return "<rss><channel><title>Show</title>"
                + "<item><title>One</title><description>First talk</description><pubDate>Mon, 01 Jan 2024 00:00:00 GMT</pubDate>"
                + "<itunes:duration>1:05</itunes:duration><enclosure url=\"" + base + "/one.mp3\"/></item>"
                + "<item><title>Two</title><description>Second talk</description><pubDate>Tue, 02 Jan 2024 00:00:00 GMT</pubDate>"
                + "<itunes:duration>2:00</itunes:duration><enclosure url=\"" + base + "/two.mp3\"/></item>"
                + "</channel></rss>";
    }

    /** The service the screens bind to, as the framework hands it to them. */
    private <T extends Service> T bind(Class<T> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.controllers.put(type.getName(), controller);
        // Makes a bindService call with this intent return this instance's binder, rather than a
        // new service being created.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
        return controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // These cache maps and the current playlist are static and would otherwise outlive one
        // test.
        for (String name : new String[] {"audio_cache.dat", "Podcast39466_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        Podcast39466_PlaylistManager.setCurrentPlaylist(null);
    }

    private Podcast39466 openList() throws Exception {
        // setup drives the activity through create, start and resume; the list then waits for both
        // feed rows to be laid out.
        Podcast39466 list = Robolectric.buildActivity(Podcast39466.class).setup().get();
        services.waitFor(() -> rows(list).getChildCount() == 2);
        return list;
    }

    private static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheFeedsEpisodesAndReloadsThemFromTheSavedPlaylist() throws Exception {
        Podcast39466 list = openList();
        assertEquals("Podcast", list.getTitle().toString());
        assertEquals("One", text(rows(list).getChildAt(0), R.id.title_text));
        assertEquals("2:00", text(rows(list).getChildAt(1), R.id.duration_text));
        assertEquals(1, feedRequests.get());
        // Pressing play is expected to start the first episode.
        list.findViewById(R.id.play).performClick();
        services.waitFor(() -> audio.isPlaying() && audio.currentTrackIndex == 0);

        // Clearing the in-memory playlist forces the reopened list to load it again, and the fetch
        // count below shows it did not refetch the feed.
        Podcast39466_PlaylistManager.setCurrentPlaylist(null);
        Podcast39466 again = openList();
        assertEquals("Two", text(rows(again).getChildAt(1), R.id.title_text));
        assertEquals(1, feedRequests.get());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerUntilDone() throws Exception {
        Podcast39466 list = openList();
        MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        // While refreshing, the menu item shows an action view as a spinner, which is expected to
        // be removed once the second fetch is done.
        list.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        services.waitFor(() -> feedRequests.get() == 2);
        assertNull(refresh.getActionView());
        assertEquals(2, rows(list).getChildCount());
    }

    private Podcast39466_Episode openEpisode(Podcast39466 list, int row) throws Exception {
        rows(list).getChildAt(row).performClick();
        // The row click must start the episode page; its intent is then used to build that
        // activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Podcast39466_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast39466_Episode episode = Robolectric.buildActivity(Podcast39466_Episode.class, intent).setup().get();
        services.waitFor(() -> true);
        return episode;
    }

    @Test
    public void tappingAnEpisodeOpensItsPage() throws Exception {
        Podcast39466_Episode episode = openEpisode(openList(), 1);
        View page = episode.getWindow().getDecorView();
        assertEquals("Two", text(page, R.id.title_text));
        // Row 1 is zero-based, so the second of two episodes reads "2 of 2".
        assertEquals("2 of 2", text(page, R.id.track_text));
        assertTrue(text(page, R.id.date_text).length() > 0);
        assertEquals("Second talk", text(page, R.id.description_text));
        assertEquals("2:00", text(page, R.id.time_total));
    }

    /** Long-presses the row and picks the entry with that title from its context menu. */
    private void longPress(Activity list, int row, String title) throws Exception {
        longPress(list, rows(list).getChildAt(row), title);
    }

    /** Long-presses the view and picks the entry with that title from its context menu. */
    private void longPress(Activity screen, View view, String title) throws Exception {
        // A context menu is built through reflection and filled by the view as a long press would;
        // the first entry whose title matches is selected, and an AssertionError is thrown when
        // none does.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(title + " not offered");
    }

    @Test
    public void longPressMenuPlaysDownloadsDeletesAndShares() throws Exception {
        Podcast39466 list = openList();
        String two = base + "/two.mp3";
        longPress(list, 0, "Share");
        // With a readable pubDate, the shared text puts the show name and a date in parentheses.
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to One (Show, "));
        // An unreadable pubDate is expected to drop the date, leaving just "(Show)" before the
        // URL.
        audio.getPlaylist().getItem(1).pubDate = "sometime last week";
        longPress(list, 1, "Share");
        assertEquals("Listening to Two (Show) " + two, shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        longPress(list, 0, "Stream");
        services.waitFor(() -> audio.isPlaying() && audio.currentTrackIndex == 0);
        longPress(list, 0, "Pause");
        services.waitFor(() -> audio.isPaused());
        // After a seek to 5 seconds, Rewind is expected to bring the position back under 1 second
        // and reset the cached progress to 0.
        audio.seekTo(5000);
        longPress(list, 0, "Rewind");
        services.waitFor(() -> audio.getCurrentPosition() < 1000 && cache.getProgress(base + "/one.mp3") == 0);
        longPress(list, 0, "Stop");
        services.waitFor(() -> audio.isStopped());

        // Throttling keeps the download running for about 3 seconds, so the cancel arrives while
        // the state is still DOWNLOADING.
        slow = true;
        longPress(list, 1, "Download");
        services.waitFor(() -> cache.getState(two) == CacheItem.CacheItemState.DOWNLOADING);
        longPress(list, 1, "Cancel download");
        services.waitFor(() -> cache.getState(two) == CacheItem.CacheItemState.CANCELLED);
        // Unthrottled, the next download finishes quickly and the row's status turns to
        // "Downloaded".
        slow = false;
        longPress(list, 1, "Download");
        services.waitFor(() -> cache.isCached(two) && text(rows(list).getChildAt(1), R.id.status_text).equals("Downloaded"));
        longPress(list, 1, "Delete");
        services.waitFor(() -> !cache.isCached(two));
        longPress(list, 1, "Download and play");
        services.waitFor(() -> cache.isCached(two) && audio.isPlaying() && audio.currentTrackIndex == 1);
    }

    private Intent menu(Activity screen, int id) throws Exception {
        // Returns the next started activity, which is null for items that start none; callers then
        // ignore it.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        services.waitFor(() -> true);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void optionsMenuSharesStopsGoesToTheTrackSetsRepeatAndOpensPreferences() throws Exception {
        Podcast39466 list = openList();
        // After next, the service is expected to be on the first track.
        list.findViewById(R.id.next).performClick();
        services.waitFor(() -> audio.currentTrackIndex == 0);
        list.findViewById(R.id.play).performClick();
        services.waitFor(() -> audio.isPlaying() && audio.currentTrackIndex == 0);

        assertEquals("Listening to One " + base + "/one.mp3", menu(list, R.id.share).getStringExtra(Intent.EXTRA_TEXT));
        // "Go to current track" carries the playing index in a TRACK_INDEX extra.
        assertEquals(0, menu(list, R.id.goto_current_track).getIntExtra("TRACK_INDEX", -1));
        for (int id : new int[] {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off}) {
            menu(list, id);
            Playlist.RepeatMode mode = audio.getPlaylist().repeatMode;
            // Each chosen mode must be saved by name under REPEAT_MODE in the preferences file
            // named after SoundBoardActivity.
            assertEquals(mode.name(), app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            // Mapping checked: repeat_mode_single gives ONE_TRACK, repeat_mode_all gives
            // ALL_TRACKS and repeat_mode_off gives OFF.
            assertEquals(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF : id == R.id.repeat_mode_all
                    ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.ONE_TRACK, mode);
        }
        menu(list, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(PodcastPreferences.class.getName(), menu(list, R.id.preferences).getComponent().getClassName());
    }

    @Test
    public void episodePagePlaysPerPlayModePausesSeeksAndItsMenuActsOnTheEpisode() throws Exception {
        // commit writes the preference before the screens open; in DOWNLOAD mode, play is expected
        // to download first and then play the cached file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast39466_Episode episode = openEpisode(openList(), 0);
        View page = episode.getWindow().getDecorView();
        String one = base + "/one.mp3";
        page.findViewById(R.id.play).performClick();
        services.waitFor(() -> audio.isPlaying());
        assertTrue(cache.isCached(one) && audio.isPlayingCachedFile() && audio.currentTrackIndex == 0);

        page.findViewById(R.id.pause).performClick();
        services.waitFor(() -> audio.isPaused() && text(page, R.id.status_text).equals("Paused"));
        SeekBar bar = (SeekBar) page.findViewById(R.id.seekbar);
        // fromUser is true, as if dragged by hand; a 20,000 ms seek is expected to move both the
        // player and the cached progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        services.waitFor(() -> audio.getCurrentPosition() == 20000 && cache.getProgress(one) == 20000);
        page.findViewById(R.id.play).performClick();
        services.waitFor(() -> audio.isPlaying() && text(page, R.id.status_text).equals("Playing"));
        menu(episode, R.id.rewind);
        services.waitFor(() -> audio.getCurrentPosition() < 1000);
        menu(episode, R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(menu(episode, R.id.share).getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to One (Show, "));

        menu(episode, R.id.delete);
        services.waitFor(() -> !cache.isCached(one) && text(page, R.id.status_text).equals("Deleted"));
        // Throttled so the download is still running when the cancel arrives and the status reads
        // "Download cancelled".
        slow = true;
        menu(episode, R.id.download);
        services.waitFor(() -> text(page, R.id.status_text).startsWith("Downloading"));
        menu(episode, R.id.cancel_download);
        services.waitFor(() -> text(page, R.id.status_text).equals("Download cancelled"));
        slow = false;
        menu(episode, R.id.download);
        services.waitFor(() -> cache.isCached(one) && text(page, R.id.status_text).equals("Downloaded"));
        menu(episode, R.id.delete);
        services.waitFor(() -> !cache.isCached(one));
        // The play button's context menu offers Stream, which must play from the network even
        // though the default play mode is DOWNLOAD.
        longPress(episode, page.findViewById(R.id.play), "Stream");
        services.waitFor(() -> audio.isStreaming() && audio.isPlaying());
    }
}
