/*
 * Robolectric tests that drive AudioService and SoundboardService with a playlist built from the
 * Podcast39467 track arrays. Every track is registered with ShadowMediaPlayer as 10 s long and
 * prepared at once. After each command the main looper is idled so posted work runs, and moving
 * the clock 11 s plays a track to its end. A receiver logs each STATE_CHANGED broadcast as the
 * state text, a space and the player type.
 */
package com.MelroLio.EricThomasMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.MelroLio.EricThomasMotivationalApp.";
    private Context app;
    private Playlist playlist;
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast39467/podcast_playlist_1057606_456237_39467";
        playlist = builder.addTracks(app, R.array.Podcast39467_track_files, R.array.Podcast39467_track_titles,
                R.array.Podcast39467_track_descriptions, R.array.Podcast39467_track_types).build();
        for (int i = 0; i < playlist.size(); i++) {
            // MediaInfo(10000, 0) gives a 10000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getTrackUrl(i)),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast without a player type; a typical entry is "Playing 2".
                states.add(intent.getStringExtra(P + "extra.STATE") + " " + intent.getIntExtra(P + "extra.PLAYER_TYPE", -1));
            }
        }, filter);
    }

    /**
     * A negative trackIndex sends the bare action. Otherwise the track index and player type 2 are
     * added, and that 2 is the value the state log later shows.
     */
    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs callbacks the service posted, such as prepare completion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseStopNextPreviousSeekAndRepeat() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        // Index 1 is the second track; the log must end with "Playing 2", where 2 is the player
        // type.
        send(service, P + "audio.action.PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals(playlist.getTrackUrl(1), service.getCurrentItem().url);
        assertEquals("Playing 2", states.get(states.size() - 1));

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        service.seekTo(4000);
        // The seek completes only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getCurrentPosition());

        // Skip and rewind move one track forward or back and keep playing.
        send(service, service.getSkipAction(), -1);
        assertEquals(2, service.currentTrackIndex);
        send(service, service.getRewindAction(), -1);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        // With ONE_TRACK, the end of track 1 replays it. With OFF, the next 11 s move on to track
        // 2, and the test expects the end of track 2 to stop the service.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(2, service.currentTrackIndex);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isStopped());

        send(service, P + "audio.action.PLAY", 0);
        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // The stop is logged with the player type taken from the preceding PLAY.
        assertEquals("Stopped 2", states.get(states.size() - 1));
    }

    @Test
    public void pauseWhileBufferingHoldsOncePrepared() {
        // A 500 ms preparation delay keeps track 0 buffering when the pause arrives, and after 1 s
        // the prepared player must still be paused and not start on its own.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getTrackUrl(0)), new ShadowMediaPlayer.MediaInfo(10000, 500));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        send(service, P + "audio.action.PLAY", 0);
        send(service, service.getPauseAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isPaused());
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOfAPlaylistTheServiceLacksHasItsManagerLoadItFirst() throws Exception {
        // Only the manager holds the playlist and saves it; the service never receives setPlaylist
        // in this test.
        Podcast39467_PlaylistManager.setLoadedPlaylist(playlist);
        Podcast39467_PlaylistManager manager = Robolectric.buildIntentService(Podcast39467_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(P + "Podcast39467.PlaylistManager.action.SAVE")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Podcast39467_playlist.json"));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Sending the play PendingIntent starts the service. The test expects the service in turn
        // to start the manager to load the playlist, so both started intents are delivered by hand
        // in start order.
        Podcast39467.buildPlayIntent(app, playlist, 2, null, 1).send();
        service.onStartCommand(shadowOf((Application) app).getNextStartedService(), 0, 1);
        manager.onHandleIntent(shadowOf((Application) app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(playlist.getTrackUrl(2), service.getCurrentItem().url);
    }

    @Test
    public void soundboardCommandsAndNoisyOutput() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist);
        // Soundboard actions share this prefix; PLAY_IF_PAUSED and PAUSE_IF_PLAYING act only in
        // the matching state.
        String s = P + "soundboard.action.";
        send(service, s + "PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(playlist.getTrackUrl(0), service.getCurrentItem().url);
        send(service, s + "PAUSE", -1);
        assertTrue(service.isPaused());
        send(service, s + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        send(service, s + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(service, s + "PLAY", 0);
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service.getCurrentPosition());
        // Playing the current track again restarts it from position 0.
        send(service, s + "PLAY", 0);
        assertEquals(0, service.getCurrentPosition());

        // The audio-becoming-noisy broadcast, sent for example when headphones are unplugged, must
        // pause playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());

        send(service, s + "PLAY", 0);
        send(service, s + "SKIP", -1);
        assertEquals(1, service.currentTrackIndex);
        send(service, s + "REWIND", -1);
        assertEquals(0, service.currentTrackIndex);
        send(service, s + "STOP", -1);
        assertTrue(service.isStopped());
    }
}
