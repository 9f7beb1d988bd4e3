/*
 * Robolectric tests for the episode list screen and the episode screen, run against real
 * AudioService and AudioCacheService instances whose episode URLs point at a loopback HTTP server
 * started for each test. setUp creates both services, registers them with a StartedServices helper
 * and answers the screens' binds with their binders. Each test then acts through clicks, context
 * menus and options menus, and calls services.run() or services.waitFor(...) so that started
 * service intents and main-looper work are done before it asserts. Checks that wait on a download
 * poll through waitFor. tearDown stops the server and registers null for two cache map names.
 */
package com.MelroLio.EricThomasMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast39467Test {
    /**
     * Prefix of the action names that bind() registers, for example P + "audio.action.START" for
     * the audio service.
     */
    private static final String P = "com.MelroLio.EricThomasMotivationalApp.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared with every helper here: its controllers map sends started intents for the two
     * services to the same instances this test holds in audio and cache.
     */
    private final StartedServices services = new StartedServices();
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which openList and the tests read back through
        // getAddress().getPort(); a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths under /slow get a chunked reply (length 0 in sendResponseHeaders) of 500
            // blocks of 2048 bytes with 20 ms between them, about ten seconds, long enough to see
            // DOWNLOADING and cancel it; any other path gets exactly 2048 bytes in one write.
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.sendResponseHeaders(200, slow ? 0 : 2048);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 500 : 1); i++) {
                    out.write(new byte[2048]);
                    out.flush();
                    // The fast path sleeps 0 ms, so its single block is sent without delay.
                    Thread.sleep(slow ? 20 : 0);
                }
            } catch (Exception cancelled) {
                // The download was cancelled.
            }
        });
        server.start();
        // The player plays the episodes, streamed or downloaded: ten seconds each.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The services are created but not started; putting them in the controllers map under
        // their class names makes StartedServices deliver startService intents to these instances
        // instead of building new ones.
        ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
        services.controllers.put(AudioService.class.getName(), audioController);
        services.controllers.put(AudioCacheService.class.getName(), cacheController);
        audio = audioController.get();
        cache = cacheController.get();
        // Runs after create() because each binder comes from the service's onBind(null).
        bind("audio.action.START", AudioService.class, audio);
        bind("AudioCache.action.START", AudioCacheService.class, cache);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges, such as a slow download
        // still sleeping.
        server.stop(0);
        for (String name : new String[] {"audio_cache.dat", "Podcast39467_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /**
     * The shadow application returns the given binder only for a bindService whose Intent matches
     * this one: action P + action, no data, and the service's component.
     */
    private void bind(String action, Class<? extends Service> type, Service service) {
        ComponentName name = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + action, null, app, type), name, service.onBind(null));
    }

    /** The list screen, bound to both services, its episodes served by the loopback server. */
    private Podcast39467 openList() throws Exception {
        // setup() takes the screen through create, start and resume; services.run() then delivers
        // any services the screen started, so the playlist is read from a running AudioService.
        Podcast39467 list = Robolectric.buildActivity(Podcast39467.class).setup().get();
        services.run();
        Playlist playlist = audio.getPlaylist();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (int i = 0; i < playlist.size(); i++) {
            playlist.getItem(i).url = base + "episode" + i + ".mp3";
        }
        return list;
    }

    /**
     * Collects the titles of visible items only, in menu order, so a menu's options can be
     * compared per playback or cache state.
     */
    private static List<String> titles(android.view.Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** Long-presses a row: the row fills a context menu as the framework's would be filled. */
    private ContextMenu longPress(Podcast39467 list, int row) throws Exception {
        // ContextMenuBuilder is a hidden framework class, so it is built by reflection;
        // createContextMenu on the row view fills it through the row's context-menu listener, as a
        // long press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Matches on the exact title whether or not the item is visible, and fails the test with the
     * missing title instead of returning null.
     */
    private static MenuItem item(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private Podcast39467_Episode openEpisode(Podcast39467 list, int row) throws Exception {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast39467_Episode episode = Robolectric.buildActivity(Podcast39467_Episode.class, intent).setup().get();
        services.run();
        return episode;
    }

    @Test
    public void listOpensWithTitleAndFixedEpisodes() throws Exception {
        Podcast39467 list = openList();
        assertEquals("Episodes", list.getTitle().toString());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Episode 2", ((TextView) rows.getChildAt(1).findViewById(R.id.title_text)).getText().toString());
        // Play without choosing a row starts from the first track, as the index check below shows.
        list.findViewById(R.id.play).performClick();
        services.run();
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
    }

    @Test
    public void tappingAnEpisodeOpensItsEpisodeScreen() throws Exception {
        Podcast39467_Episode episode = openEpisode(openList(), 1);
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
        assertEquals("The second episode", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void longPressMenuStreamsPausesStopsRewindsDownloadsDeletesAndShares() throws Exception {
        Podcast39467 list = openList();
        ContextMenu menu = longPress(list, 0);
        // An idle, uncached episode offers these four items in this order.
        assertEquals(List.of("Download and play", "Download", "Stream", "Share"), titles(menu));
        list.onContextItemSelected(item(menu, "Stream"));
        services.run();
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        assertEquals("Streaming", ((TextView) ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0)
                .findViewById(R.id.status_text)).getText().toString());
        // Seeking to 3000 ms first lets the Rewind check below see the position return to 0.
        audio.seekTo(3000);
        services.run();
        menu = longPress(list, 0);
        // containsAll is used because other items may stay visible while playing.
        assertTrue(titles(menu).containsAll(List.of("Pause", "Stop", "Rewind")));
        list.onContextItemSelected(item(menu, "Pause"));
        services.run();
        assertTrue(audio.isPaused());
        list.onContextItemSelected(item(longPress(list, 0), "Rewind"));
        services.run();
        assertEquals(0, audio.getCurrentPosition());
        list.onContextItemSelected(item(longPress(list, 0), "Stop"));
        services.run();
        assertTrue(audio.isStopped());
        assertTrue(titles(longPress(list, 0)).contains("Stream"));

        // The URL is read before the download starts; the download finishes in the background, so
        // its result is polled with waitFor.
        String second = audio.getPlaylist().getTrackUrl(1);
        list.onContextItemSelected(item(longPress(list, 1), "Download"));
        services.waitFor(() -> cache.isCached(second));
        // Once cached, a row offers Play and Delete instead of the stream and download options.
        assertEquals(List.of("Play", "Delete", "Share"), titles(longPress(list, 1)));
        list.onContextItemSelected(item(longPress(list, 1), "Delete"));
        services.waitFor(() -> !cache.isCached(second));

        // The chained assignment points item 2 at /slow and keeps that URL in slow, giving about
        // ten seconds in which the item is DOWNLOADING and can be cancelled.
        String slow = audio.getPlaylist().getItem(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        list.onContextItemSelected(item(longPress(list, 2), "Download"));
        services.waitFor(() -> cache.getState(slow) == CacheItem.CacheItemState.DOWNLOADING);
        list.onContextItemSelected(item(longPress(list, 2), "Cancel download"));
        services.waitFor(() -> cache.getState(slow) == CacheItem.CacheItemState.CANCELLED);

        // Replacing "slow" gives .../episode2.mp3, a fast 2048-byte reply, so Download and play
        // can cache the file and then start track 2.
        String third = audio.getPlaylist().getItem(2).url = slow.replace("slow", "episode2");
        list.onContextItemSelected(item(longPress(list, 2), "Download and play"));
        services.waitFor(() -> audio.isPlaying() && audio.currentTrackIndex == 2);
        assertTrue(cache.isCached(third));

        list.onContextItemSelected(item(longPress(list, 0), "Share"));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 1"));
    }

    @Test
    public void switchingEpisodesResumesWhereLeftAndAnEndedEpisodePlaysAgainFromTheStart() throws Exception {
        Podcast39467 list = openList();
        list.onContextItemSelected(item(longPress(list, 0), "Stream"));
        services.run();
        // Track 0 is left at 3000 ms; after switching to track 1 and back, a position from 3000 up
        // to 3999 ms shows it resumed, with a little room for playback time.
        audio.seekTo(3000);
        services.run();
        list.onContextItemSelected(item(longPress(list, 1), "Stream"));
        services.run();
        assertEquals(1, audio.currentTrackIndex);
        list.onContextItemSelected(item(longPress(list, 0), "Stream"));
        services.run();
        assertTrue(audio.getCurrentPosition() >= 3000 && audio.getCurrentPosition() < 4000);

        list.onContextItemSelected(item(longPress(list, 2), "Stream"));
        services.run();
        // Eleven seconds of looper time exceed the ten-second episode, so track 2 plays to its end
        // and the player stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(audio.isStopped());
        // Streaming an ended episode again starts it near the beginning, under 1000 ms.
        list.onContextItemSelected(item(longPress(list, 2), "Stream"));
        services.run();
        assertTrue(audio.isPlaying() && audio.getCurrentPosition() < 1000);

        // With repeat-all on, the end of track 2 wraps to track 0; track 2's cache state turns
        // STOPPED and its row offers Stream again.
        assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_all));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        services.run();
        assertTrue(audio.isPlaying() && audio.currentTrackIndex == 0);
        assertEquals(CacheItem.CacheItemState.STOPPED, cache.getState(audio.getPlaylist().getTrackUrl(2)));
        assertTrue(titles(longPress(list, 2)).contains("Stream"));
    }

    @Test
    public void optionsMenuSharesStopsGoesToCurrentTrackSetsRepeatAndOpensPreferences() throws Exception {
        Podcast39467 list = openList();
        list.onContextItemSelected(item(longPress(list, 1), "Stream"));
        services.run();
        assertTrue(audio.isPlaying());

        // The options-menu share uses the track being played, Episode 2 here, not a selected row.
        assertTrue(shadowOf(list).clickMenuItem(R.id.share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 2"));
        assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
        // -1 as the default tells a missing TRACK_INDEX extra apart from index 0.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_all));
        // The repeat mode is read straight from the playlist, with no services.run() in between.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertTrue(shadowOf(list).clickMenuItem(R.id.stop));
        services.run();
        assertTrue(audio.isStopped());
        assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeScreenPlaysPausesSeeksAndRunsItsMenu() throws Exception {
        // Stored before any screen opens, so Play on the episode screen downloads first;
        // isPlayingCachedFile() below confirms the played file is the cached one.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast39467 list = openList();
        Podcast39467_Episode episode = openEpisode(list, 0);
        String url = audio.getPlaylist().getTrackUrl(0);
        episode.findViewById(R.id.play).performClick();
        services.waitFor(() -> audio.isPlaying());
        assertTrue(cache.isCached(url) && audio.isPlayingCachedFile() && audio.currentTrackIndex == 0);
        episode.findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(audio.isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // fromUser true makes the call look like a user drag to 4000 ms; idling the main looper is
        // enough for the seek to reach the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, audio.getCurrentPosition());

        assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
        services.run();
        assertEquals(0, audio.getCurrentPosition());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Episode 1"));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        services.run();
        assertTrue(audio.isStopped());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        services.waitFor(() -> cache.isCached(url));
        // After a download the options menu shows Delete.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
        services.waitFor(() -> !cache.isCached(url));

        // Track 1 is started from the list while the episode screen still shows Episode 1;
        // goto_current_track then moves that screen to the playing episode.
        list.onContextItemSelected(item(longPress(list, 1), "Stream"));
        services.run();
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }
}
