/*
 * Runs playback as a service. onStartCommand turns the audio actions into startPlayback, pause,
 * stop, skip and rewind. playTrack builds a fresh AudioPlayer for each track and prepares it from
 * an asset, the audio cache's file or the url; onPrepared then leads to beginPlayback, which takes
 * audio focus and starts the player. Every state change goes through setPlaybackState, which
 * copies it to the playlist and the cache's record and broadcasts it with the current item. A PLAY
 * for a playlist not held yet waits in pendingPlayIntent until a playlist manager hands that
 * playlist over through the static hooks.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the current playlist with the framework MediaPlayer: the cached file when the
 * audio cache has one and caching is on, else the stream. It is started with the audio actions and
 * bound by the podcast screens, and tells them what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    enum FocusState { FOCUSED, NO_FOCUS }

    private static final String PREFIX = "com.MelroLio.EricThomasMotivationalApp.";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * While a track plays, the screens get a POSITION_CHANGED broadcast once a second.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist managers' static hand-over. */
    private static AudioService runningService;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected AudioPlayer player;
    protected AudioFocusHelper focusHelper;
    /**
     * FOCUSED only after a granted request. requestAudioFocus skips asking while focus is held,
     * and a permanent loss in AudioFocusHelper resets it.
     */
    protected FocusState focusState = FocusState.NO_FOCUS;
    /** Player type of the screens driving the service (2: podcast player); sent with every state. */
    public int playerType;
    public int currentTrackIndex = -1;
    private Playlist playlist;
    /**
     * True only when the track was prepared from its url and is a remote type. It decides between
     * STREAMING and PLAYING in the cache state.
     */
    private boolean streaming;
    /**
     * Holds a seek asked for before the player is prepared. beginPlayback applies it once, if it
     * is above zero, and then clears it.
     */
    private int pendingSeekMillis;
    /** A PLAY for a playlist the service does not hold yet, waiting for its manager to load it. */
    private Intent pendingPlayIntent;
    private AudioFocusRequest focusRequest;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself until releasePlayer, onPlayPaused or onPlayStopped removes it. onPlayStarted
     * removes it before posting, so only one loop runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From now on, playTrack may play the cache's files, and setPlaybackState and
            // savePosition update its records.
            audioCacheService = ((ServiceBinder<AudioCacheService>) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /** A playlist manager loaded a playlist: a PLAY waiting for it now plays. */
    static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager expanded a playlist: a PLAY waiting for it now plays. */
    static void onPlaylistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The check and the hand-over run on the main looper, the thread of onStartCommand and the
     * service's handler, whatever thread the manager calls from.
     */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service == null || service.pendingPlayIntent == null || playlist == null) {
                    return;
                }
                Intent intent = service.pendingPlayIntent;
                // The playlist is taken only if it is the one the waiting PLAY named and the
                // requested index is valid in it; otherwise the request keeps waiting.
                if (playlist.id != null && playlist.id.equals(intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID"))
                        && playlist.isValidIndex(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1))) {
                    service.pendingPlayIntent = null;
                    service.setPlaylist(playlist);
                    service.startPlayback(intent);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the static hand-over. The handler is on the main looper, so position updates
        // run on the main thread.
        runningService = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public void onDestroy() {
        // Stopping first saves the position while the cache is still bound; only then is the cache
        // unbound.
        stop();
        setCacheEnabled(false);
        // Cleared only if no newer instance has replaced it.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            startPlayback(intent);
        } else if (getPauseAction().equals(action)) {
            // IGNORE_PAUSE_IF_STOPPED defaults to false, so a plain PAUSE while stopped sends the
            // Stopped state once more.
            pause(intent.getBooleanExtra(PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED", false));
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    /** Next track. */
    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    /** Previous track. */
    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Another playlist stops what is playing; the same playlist (same id) keeps the current track. */
    public void setPlaylist(Playlist newPlaylist) {
        // A first playlist is simply taken. A different one stops playback and resets the track
        // index, so the next PLAY loads a track instead of resuming the old index.
        if (playlist != null && !playlist.isSamePlaylist(newPlaylist)) {
            stop();
            currentTrackIndex = -1;
        }
        playlist = newPlaylist;
    }

    /** Binds the audio cache, whose downloaded files are then played instead of the streams. */
    public void setCacheEnabled(boolean enabled) {
        if (enabled && !cacheBound) {
            // cacheBound records whether bindService succeeded, so a failed bind is never unbound.
            // audioCacheService stays null until onServiceConnected runs.
            cacheBound = bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        } else if (!enabled && cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Cleared at once, because onServiceDisconnected is not called for an unbind.
            audioCacheService = null;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /** Never null: the empty item when no track is loaded. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist == null ? null : playlist.getItem(currentTrackIndex);
        return item == null ? AudioItem.empty() : item;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return player == null ? -1 : player.getCurrentPosition();
    }

    public int getDuration() {
        return player == null ? -1 : player.getDuration();
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is loaded in the player. */
    public boolean isActive() {
        return player != null && playbackState != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return isActive() && streaming;
    }

    public boolean isPlayingCachedFile() {
        return isActive() && !streaming;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return item.isInvalid() ? getString(R.string.no_track) : item.title;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
        } else {
            // While the player is not prepared, the seek waits in pendingSeekMillis for
            // beginPlayback; a later seek before then replaces it.
            pendingSeekMillis = millis;
        }
    }

    /**
     * PLAY: TRACK_INDEX (default the current track; the first when it names none), SEEK_TO (ms), PLAYER_TYPE. The current track
     * resumes when paused; another one is loaded. With a PLAYLIST_ID the service does not hold, the
     * PLAYLIST_LOAD_INTENT is sent and the request waits for the manager's playlist.
     */
    void startPlayback(Intent intent) {
        if (intent.hasExtra(PREFIX + "extra.PLAYER_TYPE")) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        }
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // A PLAY naming a playlist other than the one held is kept and the manager is asked to
        // load that playlist. handOver replays the PLAY when the playlist arrives, and a newer
        // such PLAY replaces the waiting one.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlayIntent = intent;
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                broadcastError(e.toString());
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", -1);
        // The same track is already loaded (preparing, playing or paused), so it is only sought
        // and resumed, never restarted. A preparing track is left for onPrepared to start.
        if (index == currentTrackIndex && player != null && playbackState != PlaybackState.Stopped) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playbackState != PlaybackState.Preparing && !player.isPlaying()) {
                beginPlayback();
            }
            return;
        }
        // A missing or negative SEEK_TO becomes 0, which beginPlayback treats as no seek.
        playTrack(index, Math.max(seekTo, 0));
    }

    /** Loads the track of the playlist at index and plays it from seekMillis once prepared. */
    private void playTrack(int index, int seekMillis) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The track left for another, or ended before it, keeps its position and is stopped, as the stop action leaves it.
        if (playbackState != PlaybackState.Stopped && index != currentTrackIndex) {
            stop();
        }
        // The old player is released before the new one is built, even for the same index after a
        // stop, so the service never holds two players.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // Compared before currentTrackIndex is overwritten, so TRACK_CHANGED goes out only when
        // the track really changes.
        boolean trackChanged = index != currentTrackIndex;
        currentTrackIndex = index;
        pendingSeekMillis = seekMillis;
        player = new AudioPlayer(getAudioAttributes(), this, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track's position goes back to 0 so it starts over next time. The
                // player is released before onPlayCompleted may build the next one.
                savePosition(getCurrentItem().url, 0);
                releasePlayer();
                onPlayCompleted();
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                broadcastError("MediaPlayer error " + what + "/" + extra);
                // Returning true tells MediaPlayer the error was handled, so it does not also call
                // the completion listener.
                stop();
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                broadcastPosition();
            }
        });
        // Preparing is broadcast before prepare is called, so the screens can show loading;
        // setPlaybackState leaves the cache record alone for Preparing.
        setPlaybackState(PlaybackState.Preparing);
        if (trackChanged) {
            broadcastTrackChanged(index);
        }
        onSourceChanged(item.title);
        try {
            if (item.isAsset()) {
                // An asset's url is relative to the playlist folder: folder "audio" and url
                // "ep1.mp3" open "audio/ep1.mp3", and an empty folder opens the url as it is.
                player.prepare(getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url));
                streaming = false;
            } else if (audioCacheService != null && audioCacheService.isCached(item.url)) {
                player.prepare(audioCacheService.getFilePath(item.url));
                streaming = false;
            } else {
                player.prepare(item.url);
                // Local files and other non-remote types also take this branch, but they do not
                // count as streaming.
                streaming = item.isRemote();
            }
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened ends in an ERROR broadcast and a stop, so the screens
            // are not left in Preparing.
            broadcastError(e.toString());
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Paused while preparing: it stays paused until played again.
        if (playbackState == PlaybackState.Paused) {
            return;
        }
        // Playing is set before beginPlayback, so its own state check does not broadcast a second
        // time; the notification puts the service in the foreground.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        beginPlayback();
    }

    /** Starts or resumes the prepared track, with audio focus. */
    void beginPlayback() {
        if (player == null || !player.isPrepared()) {
            // A resume asked for before preparation finished turns Paused back into Preparing.
            // onPrepared then no longer returns early and starts the track itself.
            if (player != null && playbackState == PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Preparing);
            }
            return;
        }
        // Asked on every start but sent to the system only when focus is not held; playback starts
        // even if the request is refused.
        requestAudioFocus();
        // Seeks are applied here, after preparation and before start: a PLAY with SEEK_TO 90000
        // starts 90 s in.
        if (pendingSeekMillis > 0) {
            player.seekTo(pendingSeekMillis);
        }
        pendingSeekMillis = 0;
        player.start();
        if (playbackState != PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getCurrentTitle());
        }
        onPlayStarted();
    }

    /** Pauses what plays; a stopped player is left alone when ignoreIfStopped, else its state is sent again. */
    void pause(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            if (player != null) {
                player.pause();
                // The position is stored on pause so the track can resume from it. It is clamped
                // to 0 because a player still preparing reports -1.
                savePosition(getCurrentItem().url, Math.max(player.getCurrentPosition(), 0));
            }
            // A preparing track also becomes Paused, and onPrepared then keeps it from starting.
            setPlaybackState(PlaybackState.Paused);
            onPlayPaused();
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            beginPlayback();
        }
    }

    /** Next track. */
    void skip() {
        // Playlist.next with MANUAL moves the current index; when it answers false, nothing
        // changes.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            changeTrack(playlist.getCurrentIndex());
        }
    }

    /** Previous track. */
    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            // previous is called whenever the playlist has tracks, and the index it leaves is then
            // loaded or only selected.
            playlist.previous();
            changeTrack(playlist.getCurrentIndex());
        }
    }

    /** Plays the track when something was playing, else only makes it the current one. */
    private void changeTrack(int index) {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            playTrack(index, 0);
        } else {
            // When idle, stop saves the old track's position and sends Stopped. The new index is
            // then only recorded and announced, without building a player.
            stop();
            currentTrackIndex = index;
            broadcastTrackChanged(index);
        }
    }

    void stop() {
        if (player != null && player.isPrepared()) {
            // Only a prepared player has a real position; a track still preparing keeps the
            // position stored before.
            savePosition(getCurrentItem().url, Math.max(player.getCurrentPosition(), 0));
        }
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        // Every stop gives up focus and removes the foreground notification, whatever the previous
        // state was.
        regainAudioFocus();
        stopForeground(true);
        onPlayStopped();
    }

    /** URL: plays the data uri as a one-track playlist (extras TITLE, DESCRIPTION). */
    void handleUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String url = uri.toString();
        // The url serves as the playlist's id and as its one track's url. setPlaylist then stops
        // whatever other playlist was playing.
        Playlist single = new Playlist.PlaylistBuilder(url, intent.getStringExtra(PREFIX + "extra.TITLE"))
                .addTracks(new String[] {url}, new String[] {intent.getStringExtra(PREFIX + "extra.TITLE")},
                        new String[] {intent.getStringExtra(PREFIX + "extra.DESCRIPTION")}, new String[] {"remote"})
                .build();
        setPlaylist(single);
        playTrack(0, 0);
    }

    private void releasePlayer() {
        // Position updates stop with the player, so no update runs for a player that is gone.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // The cache's record of the current track follows the player: the screens show it as its state.
        if (audioCacheService != null && state != PlaybackState.Preparing && !getCurrentItem().isInvalid()) {
            // Paused maps to PAUSED and Stopped to STOPPED. Playing maps to STREAMING for a
            // network stream and to PLAYING for an asset or cached file.
            audioCacheService.setState(getCurrentItem().url, state == PlaybackState.Paused ? CacheItem.CacheItemState.PAUSED
                    : state == PlaybackState.Stopped ? CacheItem.CacheItemState.STOPPED
                    : streaming ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // Every state broadcast carries the current item, or the empty item when no track is
        // loaded.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /** A new track was loaded: tells the screens its text changed. */
    protected void onSourceChanged(String songTitleIn) {
        broadcastManager.sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED"));
    }

    /** Keeps the position in the audio cache (the screens show it) and in the playlist. */
    protected void savePosition(String sourceIn, long positionIn) {
        if (audioCacheService != null) {
            audioCacheService.setProgress(sourceIn, (int) positionIn);
        }
        // The playlist keeps the position only when the url is its current track's, so saving for
        // a track being left does not overwrite the new one's.
        if (playlist != null && sourceIn.equals(playlist.getTrackUrl(playlist.getCurrentIndex()))) {
            playlist.position = (int) positionIn;
        }
    }

    protected void onPlayStarted() {
        handler.removeCallbacks(positionUpdater);
        // Removing the updater first keeps a second start from running two update loops.
        handler.post(positionUpdater);
    }

    protected void onPlayPaused() {
        handler.removeCallbacks(positionUpdater);
        // One last position is sent, so the screens show where playback paused.
        broadcastPosition();
    }

    /** At a track's end: the next track per the playlist's repeat mode, or stop. */
    protected void onPlayCompleted() {
        // AUTO lets the playlist's repeat mode decide; when next answers false, the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTO)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    protected void onPlayStopped() {
        handler.removeCallbacks(positionUpdater);
    }

    /** Stream the player's audio goes to. */
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /** Stream used when the user turned getStreamType()'s volume all the way down. */
    int getFallbackStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // If the music volume is at 0, the fallback stream is used; here both methods give
        // STREAM_MUSIC.
        int stream = audioManager.getStreamVolume(getStreamType()) > 0 ? getStreamType() : getFallbackStreamType();
        return new AudioAttributes.Builder().setLegacyStreamType(stream).build();
    }

    AudioFocusRequest buildFocusRequest() {
        // Built once and reused, so the request that is abandoned is the same object that was
        // requested, as abandonAudioFocusRequest needs.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusHelper).build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        if (focusState != FocusState.FOCUSED && focusHelper != null) {
            // AudioFocusRequest exists only from Android O; older versions use the deprecated
            // listener call.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.requestFocus(buildFocusRequest())
                    : focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            if (granted) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    /** Gives the audio focus back. */
    void regainAudioFocus() {
        if (focusState == FocusState.FOCUSED && focusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.abandonFocus(buildFocusRequest())
                    : focusHelper.abandonFocus();
            // focusState changes only when the system confirms. A failed abandon leaves it
            // FOCUSED, and the next stop tries again.
            if (abandoned) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    /** Ongoing media notification with the text; keeps the service in the foreground while it plays. */
    void updateNotification(String text) {
        // Creating a channel that already exists does nothing more, so it is created on every
        // update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
                .setContentText(text).setOngoing(true).setShowWhen(false).setCategory(Notification.CATEGORY_TRANSPORT)
                .build());
    }

    private void broadcastPosition() {
        // Nothing is sent while no track is prepared, since the player would report -1.
        if (isPrepared()) {
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition());
            intent.putExtra(PREFIX + "extra.FILE", getCurrentItem().url);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = broadcastIntent("TRACK_CHANGED");
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
