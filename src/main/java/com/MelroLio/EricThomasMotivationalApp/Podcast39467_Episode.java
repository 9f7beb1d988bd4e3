/*
 * Shows one podcast episode and drives its playback and offline caching through two bound
 * services: AudioService plays the audio and AudioCacheService downloads files, stores per-URL
 * playback positions and reports cache states. The activity shares the fields playlist,
 * trackIndex, audioService and audioCacheService across all its methods. loadTrack fills the
 * screen for one playlist index, and playTrack, pausePlayback and the menu handlers send actions
 * to the services either directly or through startService intents. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds and unregisters
 * them. While the services are bound, their callbacks and broadcasts keep the seek bar, status
 * text, play/pause buttons and menu items in step with the service state.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MelroLio.EricThomasMotivationalApp.AudioService.PlaybackState;

import java.util.Date;

public class Podcast39467_Episode extends AndromoActivity {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker navigationHelper = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Static switch that both onCreateContextMenu and onPrepareOptionsMenu check before offering
     * any download entries; it is assigned only here.
     */
    private static boolean canDownload = true;
    /**
     * -1 means the analytics index has not been looked up yet; onCreate resolves it once through
     * AppConfig.getActivityIndex.
     */
    int analyticsId = -1;
    /**
     * Index into playlist of the episode on screen; -1 means nothing loaded. It is set only by
     * loadTrack (when the index yields an item) or restored from the "Track" key that
     * onSaveInstanceState writes.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu keeps the share item pinned as an action; when false it
     * removes the item.
     */
    private boolean useShareMenu = true;
    /**
     * Mode that play taps and the generic play menu item use; onStart replaces this default with
     * the value from PodcastPreferences.getPlayMode.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Playlist whose items this screen shows; it may be replaced by the service's own instance in
     * onServiceConnected so that current index and state follow the service.
     */
    private Playlist playlist;
    /**
     * Options menu items are captured in onCreateOptionsMenu and stay null until the menu exists,
     * so every updater checks them for null.
     */
    private MenuItem gotoCurrentItem;
    private TextView statusText;
    private TextView timeTotal;
    private SeekBar seekBar;
    /**
     * Created on the thread that builds the activity, so delayed runnables posted here run on the
     * UI thread; it is used to restore the status text a few seconds after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * audioBound becomes true only after onServiceConnected receives a non-null service;
     * audioBindRequested stops onStart from issuing a second bind while one is pending. onStop
     * resets both after unbinding.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    /**
     * Tint used for the control icons and texts; applyToolbarColor overwrites it with either an
     * explicit colour or one taken from the toolbar theme.
     */
    private int toolbarColor = -536870913;
    /**
     * One instance of each listener is shared by the play button, the pause button and the buttons
     * container, whose listener updateControlButtons swaps.
     */
    private Podcast39467_Episode.PlayClickListener playListener = new Podcast39467_Episode.PlayClickListener();
    private Podcast39467_Episode.PauseClickListener pauseListener = new Podcast39467_Episode.PauseClickListener();
    /**
     * The current-time TextView doubles as the blinking view; it is looked up only inside
     * setCurrentTimeText, and blinkVisible holds the visibility the next blink tick will apply.
     */
    private TextView blinkingText;
    private boolean blinkVisible;
    /**
     * Background colour taken from onToolbarSwatchReady and applied to the controls and header
     * layouts.
     */
    private int swatchColor;
    private LocalBroadcastManager localBroadcastManager;
    private Podcast39467_Episode.AudioServiceReceiver audioServiceReceiver;
    /**
     * Same bound/requested pair as for the audio service, here for AudioCacheService; onStop
     * clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast39467_Episode.AudioCacheServiceReceiver audioCacheServiceReceiver;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Connection for AudioService: on connect it reconciles the activity's playlist with the one
     * the service holds and refreshes the seek bar.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; if that reference yields null the
            // connection is ignored and audioBound stays false.
            Podcast39467_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (Podcast39467_Episode.this.audioService == null) {
                return;
            }

            Podcast39467_Episode.this.audioBound = true;
            // The seek bar is refreshed before the playlist is reconciled, so it reflects whatever
            // the service was playing at connect time.
            Podcast39467_Episode.this.updateSeekBar();
            // Three cases when this screen already has a playlist: the service holds none, so ours
            // is installed; the service holds the same playlist, so its instance is adopted and
            // shares its current index; the service holds another playlist, which is replaced only
            // when it is not preparing, playing or paused.
            if (Podcast39467_Episode.this.playlist != null) {
                Playlist servicePlaylist = Podcast39467_Episode.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast39467_Episode.this.audioService.setPlaylist(Podcast39467_Episode.this.playlist);
                    Podcast39467_Episode.this.audioService.playerType = 2;
                } else if (Podcast39467_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Podcast39467_Episode.this.playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
                    Podcast39467_Episode.this.audioService.setPlaylist(Podcast39467_Episode.this.playlist);
                    Podcast39467_Episode.this.audioService.playerType = 2;
                }

                // Forces onPrepareOptionsMenu to run again so the go-to-current-track item
                // reflects the playlist just reconciled.
                Podcast39467_Episode.this.supportInvalidateOptionsMenu();
                AudioItem currentItem;
                // If the service is paused on the very track shown, the current time stays steady
                // instead of blinking.
                if (Podcast39467_Episode.this.audioService != null && Podcast39467_Episode.this.playlist.getCurrentIndex() == Podcast39467_Episode.this.trackIndex && Podcast39467_Episode.this.audioService.playbackState == PlaybackState.Paused) {
                    currentItem = Podcast39467_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(Podcast39467_Episode.this.audioService.getCurrentItem())) {
                        Podcast39467_Episode.this.stopBlinking();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it is non-empty, was set with player type 2, and names this activity class
                // (equal to activityClassName, or the class name contains its folder); it then
                // shows the service's current track.
                Playlist servicePlaylist = Podcast39467_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast39467_Episode.this.audioService.getPlayerType() == 2) {
                    String currentClass = Podcast39467_Episode.this.getClass().getName();
                    if (currentClass.equals(servicePlaylist.activityClassName) || currentClass.contains(servicePlaylist.folder)) {
                        Podcast39467_Episode.this.playlist = servicePlaylist;
                        Podcast39467_Episode.this.loadTrack(Podcast39467_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every null check on audioService treat the service as
            // absent until the next connection.
            Podcast39467_Episode.this.audioBound = false;
            Podcast39467_Episode.this.audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Connection for AudioCacheService; unlike the audio connection, it marks the service
            // bound even when the reference yields null.
            Podcast39467_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast39467_Episode.this.cacheServiceBound = true;
            if (Podcast39467_Episode.this.audioCacheService != null) {
                // Selects the shared cache file first and then merges this podcast's own cache
                // file into it; onStart repeats the same pair when the service is already bound.
                Podcast39467_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast39467_Episode.this.audioCacheService.mergeFile("Podcast39467_cache.dat");
                if (Podcast39467_Episode.this.playlist != null) {
                    // Now that cache states are available, the status text and saved position for
                    // the shown track can be filled in.
                    AudioItem currentItem = Podcast39467_Episode.this.playlist.getItem(Podcast39467_Episode.this.trackIndex);
                    if (currentItem != null) {
                        Podcast39467_Episode.this.updateCacheState(currentItem.url);
                        // Saved progress is restored only when the service is not on this exact
                        // track; otherwise updateSeekBar and progressUpdater own the seek bar
                        // position.
                        boolean serviceActive = Podcast39467_Episode.this.audioService != null && Podcast39467_Episode.this.playlist.isSamePlaylist(Podcast39467_Episode.this.audioService.getPlaylist()) && Podcast39467_Episode.this.audioService.currentTrackIndex == Podcast39467_Episode.this.trackIndex;
                        if (!serviceActive) {
                            Podcast39467_Episode.this.restoreProgress(currentItem.url);
                        }
                    }

                    // Menu visibility depends on cache state, so it is recomputed once the service
                    // is available.
                    Podcast39467_Episode.this.updateMenuItems();
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast39467_Episode.this.cacheServiceBound = false;
            Podcast39467_Episode.this.audioCacheService = null;
        }
    };
    // Toggles the current time text on every tick so that it blinks.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Podcast39467_Episode.this.blinkingText != null) {
                if (Podcast39467_Episode.this.blinkVisible) {
                    Podcast39467_Episode.this.blinkingText.setVisibility(View.VISIBLE);
                } else {
                    Podcast39467_Episode.this.blinkingText.setVisibility(View.INVISIBLE);
                }

                // The flag flips after each tick, so successive ticks alternate; startBlinking
                // forces the text visible when blinking starts.
                Podcast39467_Episode.this.blinkVisible = !Podcast39467_Episode.this.blinkVisible;
            }

        }
    });
    /**
     * Polls the service once a second to move the seek bar and time text; updateSeekBar posts it
     * on the seek bar. It keeps rescheduling itself only while the service is playing, so after a
     * pause or stop at most one more tick runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast39467_Episode.this.seekBar != null && Podcast39467_Episode.this.audioService != null && (Podcast39467_Episode.this.audioService.isPlaying() || Podcast39467_Episode.this.audioService.isPaused())) {
                // The bar is moved only when the service plays this playlist at this screen's
                // track index; for other tracks the loop continues but leaves the bar alone.
                boolean showProgress = Podcast39467_Episode.this.playlist != null && Podcast39467_Episode.this.playlist.isSamePlaylist(Podcast39467_Episode.this.audioService.getPlaylist()) && Podcast39467_Episode.this.audioService.currentTrackIndex == Podcast39467_Episode.this.trackIndex;
                if (showProgress) {
                    int pos = Podcast39467_Episode.this.audioService.getCurrentPosition();
                    // A position of zero or less shows "0:00" with the bar at the start.
                    if (pos > 0) {
                        Podcast39467_Episode.this.seekBar.setProgress(pos);
                        Podcast39467_Episode.this.setCurrentTimeText(com.MelroLio.EricThomasMotivationalApp.TimeFormat.formatMillis(pos));
                    } else {
                        Podcast39467_Episode.this.seekBar.setProgress(0);
                        Podcast39467_Episode.this.setCurrentTimeText("0:00");
                    }
                }

                if (Podcast39467_Episode.this.audioService.isPlaying()) {
                    // Posting on the seek bar ties the callback to that view; if seekBar or
                    // audioService is null on a later tick, the chain ends.
                    Podcast39467_Episode.this.seekBar.postDelayed(Podcast39467_Episode.this.progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * Lazily finds the seek bar; onStop nulls the field so the view is looked up again after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Prefers the cache service's state for uri and returns fallback when no cache service is
     * bound or its state is NONE. Example: called with PLAYING while the cache reports STREAMING
     * returns STREAMING; with the cache at NONE it returns PLAYING.
     */
    private com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState resolveCacheState(String uri, com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState fallback) {
        com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState state = com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.NONE;
        if (this.audioCacheService != null) {
            state = this.audioCacheService.getState(uri);
        }

        if (state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.NONE) {
            return state;
        } else {
            return fallback;
        }
    }

    /**
     * A color of -1 asks for the text colour of the toolbar_theme attribute; if that attribute
     * resolves to 0, toolbarColor keeps its previous value. The chosen colour then tints the play
     * and pause icons with SRC_IN and colours the five text views, skipping any view not found.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeAttribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttribute != 0) {
                Context context = ThemeUtils.createThemedContext(this, themeAttribute);
                color = ThemeUtils.getTextColor(context);
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.toolbarColor);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.toolbarColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.toolbarColor);
        }

    }

    /**
     * Starting the service before binding lets it keep playing after this activity unbinds in
     * onStop. When already bound no onServiceConnected will follow, so the seek bar is refreshed
     * here instead.
     */
    private void startAndBindAudio(Intent intent) {
        this.startService(intent);
        if (!this.audioBound) {
            this.audioBindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updateSeekBar();
        }

    }

    /**
     * Adds the item only when its id is not yet in the menu, so the same id is never added twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }

    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from
     * CacheItemState.getLabel.
     */
    private void updateStatusText(com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState state) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            // Example: DOWNLOADED shows its label, while READY leaves the line blank.
            if (state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.STOPPED && state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.READY) {
                this.statusText.setText(state.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }
    }

    /**
     * Plays the shown track only when a playlist exists and trackIndex is valid. Local files and
     * resources are sent to AudioService directly; remote items need the cache service and are
     * played from cache if cached, streamed when mode is STREAM, and otherwise queued for download
     * with an autoplay intent. Every play path seeks to the seek bar's current progress and stores
     * that value as the item's saved progress.
     */
    private void playTrack(PlayMode mode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            int seekTo;
            // The service is given this playlist with player type 2 and caching enabled before any
            // PLAY intent names a track index in it.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setCacheEnabled(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                // Remote items take this branch; local files and resources fall through to the
                // else branch below. Invalid or non-remote items in this branch do nothing.
                if (!item.isLocalFile() && !item.isResource()) {
                    if (!item.isInvalid() && item.isRemote()) {
                        // Without the cache service the code cannot tell whether the file is
                        // cached, so it shows an error toast and returns without playing.
                        if (this.audioCacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A cached copy is played instead of streaming; the status shows PLAYING
                        // unless the service is already streaming this same URL, in which case it
                        // shows STREAMING.
                        if (this.audioCacheService.isCached(item.url)) {
                            Intent playIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 2);
                            seekTo = this.getSeekProgress();
                            playIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.SEEK_TO", seekTo);
                            this.audioCacheService.setProgress(item.url, seekTo);
                            com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState state = com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.PLAYING;
                            if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isStreaming()) {
                                state = com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.STREAMING;
                            }

                            this.updateStatusText(state);
                            this.startAndBindAudio(playIntent);
                        } else if (mode == PlayMode.STREAM) {
                            Intent playIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 2);
                            seekTo = this.getSeekProgress();
                            playIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.SEEK_TO", seekTo);
                            this.audioCacheService.setProgress(item.url, seekTo);
                            com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState state = com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.STREAMING;
                            if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isPlayingCachedFile()) {
                                state = com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.PLAYING;
                            }

                            this.updateStatusText(state);
                            this.startAndBindAudio(playIntent);
                        } else if (this.isDownloadable(item.url)) {
                            String fromUri = item.url;
                            if (fromUri != null && fromUri.length() > 0) {
                                // Downloads need writable external storage; otherwise a toast
                                // explains and nothing is queued.
                                if (StorageUtils.isWritable()) {
                                    this.audioCacheService.setProgress(item.url, this.getSeekProgress());
                                    // The PendingIntent built with a new request code lets the
                                    // download start playback of this playlist track when it
                                    // finishes; a false result means the download did not start
                                    // and a toast reports it.
                                    boolean started = this.audioCacheService.download(fromUri, false, true, Podcast39467.buildPlayIntent(this, this.playlist, this.trackIndex, item.title, RequestCodes.next()));
                                    if (!started) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // Local files and resources never use the cache for playback; the cache
                    // service, if bound, is still used to remember the start position.
                    Intent playIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 2);
                    seekTo = this.getSeekProgress();
                    playIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.SEEK_TO", seekTo);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(item.url, seekTo);
                    }
                    this.updateStatusText(com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.PLAYING);
                    this.startAndBindAudio(playIntent);
                }

            }
        }
    }

    /**
     * Shows exactly one of play or pause and points the container's click listener at the opposite
     * action, so tapping the controls area pauses while playing and plays otherwise. Views are
     * looked up lazily and any missing one is skipped.
     */
    private void updateControlButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.buttonsLayout == null) {
            this.buttonsLayout = this.findViewById(R.id.buttons);
        }

        if (this.buttonsLayout != null) {
            this.buttonsLayout.setOnClickListener(playing ? this.pauseListener : this.playListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Returns false without a cache service; otherwise true for every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING. Example: a file in ERROR or CANCELLED state can be
     * downloaded again.
     */
    private boolean isDownloadable(String fromUri) {
        if (this.audioCacheService == null) {
            return false;
        } else {
            com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState state = this.audioCacheService.getState(fromUri);
            return state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.QUEUED && state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.DOWNLOADING && state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.DOWNLOADED && state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.PLAYING;
        }
    }

    /**
     * Fills every episode view for index, then syncs cache state, saved progress, duration, menus
     * and playback indicators. If there is no playlist or the index yields no item, nothing
     * changes, including trackIndex.
     */
    private void loadTrack(int index) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String published = "";
                // A parseable pubDate is shown relative to now in abbreviated form; an unparseable
                // one is shown as the raw string, and an empty one hides the date view.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date pubDate = DateParser.parse(item.pubDate);
                    Date currentDate = new Date();
                    if (pubDate != null) {
                        published = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        published = item.pubDate;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                String section;
                // Shows the 1-based position: index 2 in a playlist of 10 items formats x_of_y
                // with 3 and 10.
                if (this.trackIndex != -1 && this.playlist != null) {
                    section = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackText != null) {
                        trackText.setText(section);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (published != null && published.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(published);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by the no_description string rather than
                    // leaving stale text from the previous track.
                    descriptionText.setText(description == null ? this.getString(R.string.no_description) : description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache state first; the download progress bar stays
                // visible only while this URL is DOWNLOADING.
                this.updateCacheState(item.url);
                String fromUri = item.url;
                com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState state = this.audioCacheService != null ? this.audioCacheService.getState(fromUri) : com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.NONE;
                if (state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // Saved progress is restored before the duration is applied, and only positive
                // saved positions move the bar.
                this.restoreProgress(item.url);
                // item.duration is in seconds while the seek bar works in milliseconds: 125
                // seconds gives a maximum of 125000. A duration of 0 leaves the previous maximum
                // and total text in place.
                if (item.duration > 0) {
                    this.setTotalTimeText(com.MelroLio.EricThomasMotivationalApp.TimeFormat.formatSeconds(item.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                // Both updaters compare before invalidating, so loading a track redraws the
                // options menu only when a visibility actually changed.
                this.updateGotoItem();
                this.updateMenuItems();
                // Mirrors the service's playback state onto the controls using the same rules as
                // the STATE_CHANGED broadcast handler: playing and stopped blink the time, paused
                // holds it steady.
                if (this.audioService != null) {
                    this.updateControlButtons(this.audioService.isPlaying());
                    PlaybackState playbackState = this.audioService.getState();
                    if (playbackState == PlaybackState.Playing) {
                        this.updateSeekBar();
                        this.startBlinking();
                        section = this.getCurrentFileUri();
                        state = CacheItem.CacheItemState.PLAYING;
                        state = this.resolveCacheState(section, state);
                        this.updateStatusText(state);
                    } else if (playbackState == PlaybackState.Paused) {
                        this.stopBlinking();
                        state = CacheItem.CacheItemState.PAUSED;
                        this.updateStatusText(state);
                    } else if (playbackState == PlaybackState.Stopped) {
                        // After a stop the bar and time return to 0:00 and the status prefers the
                        // cache state, falling back to STOPPED.
                        this.resetProgress();
                        this.startBlinking();
                        section = this.getCurrentFileUri();
                        state = CacheItem.CacheItemState.STOPPED;
                        state = this.resolveCacheState(section, state);
                        this.updateStatusText(state);
                    } else if (playbackState == PlaybackState.Preparing) {
                        this.startBlinking();
                        if (this.playlist != null) {
                            AudioItem preparingItem = this.playlist.getItem(this.trackIndex);
                            // "Buffering" is shown only for a remote item with no cached copy, or
                            // when no cache service is bound to check.
                            if (preparingItem != null && preparingItem.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(preparingItem.url))) {
                                this.setStatusText(this.getString(R.string.buffering));
                            }
                        }
                    }
                }

                this.getActivityTitleForAnalytics();
                section = "Podcast (" + AppConfig.getActivityName(this, this.analyticsId) + ")";
            }

        }
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on;
     * isPlayingCurrentTrack below additionally requires the service's track index to equal
     * trackIndex.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if (this.audioCacheService == null) {
            return false;
        } else {
            com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState state = this.audioCacheService.getState(fromUri);
            return state == com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.QUEUED || state == com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.DOWNLOADING;
        }
    }

    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Null or empty URIs never match, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(this.getCurrentFileUri());
    }

    /**
     * Acts only when the service is on this exact track; the cache entry is marked PAUSED before
     * the PAUSE action is sent to the service.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setState(this.getCurrentFileUri(), CacheItem.CacheItemState.PAUSED);
            }

            Intent pauseIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            this.startService(pauseIntent);
        }

    }

    private void setStatusText(String text) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(text);
        }

    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the bar cannot be found; playTrack
     * passes this as the start position.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (this.getSeekBar() != null) {
            progress = this.seekBar.getProgress();
        }

        return progress;
    }

    /**
     * Does nothing without a cache service, leaving the current status text in place.
     */
    private void updateCacheState(String fromUri) {
        if (this.audioCacheService != null) {
            com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState state = this.audioCacheService.getState(fromUri);
            this.updateStatusText(state);
        }

    }

    /**
     * Returns the URL of the item at trackIndex, or an empty string when there is no playlist or
     * no such item.
     */
    private String getCurrentFileUri() {
        String fromUri = "";
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                fromUri = item.url;
            }
        }

        return fromUri;
    }

    /**
     * Only a positive saved position is applied; a saved 0 leaves the bar and time text as they
     * are.
     */
    private void restoreProgress(String uri) {
        if (this.audioCacheService != null) {
            int seekTo = this.audioCacheService.getProgress(uri);
            if (seekTo > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(seekTo);
                this.setCurrentTimeText(com.MelroLio.EricThomasMotivationalApp.TimeFormat.formatMillis(seekTo));
            }
        }

    }

    /**
     * Looks the progress bar up lazily and hides it without resetting its values.
     */
    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (this.timeTotal != null) {
            this.timeTotal.setText(text);
        }

    }

    /**
     * Visible only when the service plays this playlist and its current index differs from the
     * track on screen, letting the user jump back to it. The menu is invalidated only when
     * visibility changes.
     */
    private void updateGotoItem() {
        if (this.gotoCurrentItem != null) {
            boolean changed = false;
            boolean wasVisible = this.gotoCurrentItem.isVisible();
            boolean visible = this.audioService != null && this.trackIndex != -1 && this.isPlayingPlaylist() && (this.playlist == null || this.playlist.getCurrentIndex() != this.trackIndex);
            changed = wasVisible != visible;
            if (changed) {
                this.gotoCurrentItem.setVisible(visible);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.blinkingText == null) {
            this.blinkingText = (TextView) findViewById(R.id.time_current);
        }

        if (this.blinkingText != null) {
            this.blinkingText.setText(text);
        }

    }

    // Shows or hides the download, cancel and delete items; the menu is invalidated only when one of them changed.
    private void updateMenuItems() {
        boolean changed = false;
        if (this.audioCacheService != null && this.playlist != null) {
            String fromUri = this.getCurrentFileUri();
            // downloadable means the item is remote and has no cached copy; all three item
            // decisions below start from it.
            boolean downloadable = false;
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isRemote() && !this.audioCacheService.isCached(fromUri)) {
                downloadable = true;
            }

            boolean visible;
            boolean wasVisible;
            if (this.downloadItem != null) {
                wasVisible = this.downloadItem.isVisible();
                visible = false;
                if (downloadable && this.isDownloadable(fromUri)) {
                    visible = true;
                }

                if (wasVisible != visible) {
                    this.downloadItem.setVisible(visible);
                    changed = true;
                }
            }

            // Cancel is offered only while the state is exactly DOWNLOADING.
            if (this.cancelDownloadItem != null) {
                wasVisible = this.cancelDownloadItem.isVisible();
                visible = false;
                if (downloadable) {
                    com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState state = null;
                    if (this.audioCacheService != null) {
                        state = this.audioCacheService.getState(fromUri);
                    }

                    visible = state == com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.DOWNLOADING;
                }

                if (wasVisible != visible) {
                    this.cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }

            // Delete appears for any remote item that has a cached copy.
            if (this.deleteItem != null) {
                wasVisible = this.deleteItem.isVisible();
                visible = false;
                if (item != null && item.isRemote() && this.audioCacheService.isCached(this.getCurrentFileUri())) {
                    visible = true;
                }

                if (wasVisible != visible) {
                    this.deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or a playlist no cache action can run, so every visible
            // cache item is hidden.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            this.supportInvalidateOptionsMenu();
        }

    }

    /**
     * Looks the seek bar up lazily, moves it to 0 and sets the time text to "0:00".
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Always re-finds the seek bar and acts only when a service is bound. When the service is
     * prepared on this track, maximum, position and total time come from the service and polling
     * starts if it is playing; otherwise the bar shows the position saved in the cache. It then
     * installs the drag listener and updates the play/pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean playingTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            String timeText;
            int millis;
            if (this.audioService.isPrepared() && playingTrack) {
                // The service duration is in milliseconds and replaces the item.duration * 1000
                // maximum set by loadTrack.
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getCurrentPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    timeText = com.MelroLio.EricThomasMotivationalApp.TimeFormat.formatMillis(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }

                this.setCurrentTimeText(timeText);
                millis = this.audioService.getDuration();
                if (millis > 0) {
                    timeText = com.MelroLio.EricThomasMotivationalApp.TimeFormat.formatMillis(millis);
                } else {
                    timeText = "0:00";
                }

                this.setTotalTimeText(timeText);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem current = null;
                if (this.playlist != null) {
                    current = this.playlist.getItem(this.trackIndex);
                }

                // With no cache service or no item, the bar goes to 0 and the time text is left as
                // it was.
                if (this.audioCacheService != null && current != null) {
                    millis = this.audioCacheService.getProgress(current.url);
                    if (millis > 0) {
                        this.seekBar.setProgress(millis);
                        timeText = com.MelroLio.EricThomasMotivationalApp.TimeFormat.formatMillis(millis);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here, so the programmatic setProgress calls from the
                    // poller never feed back into a seek. A drag seeks the service only for the
                    // playing track, but always stores the position in the cache so the next play
                    // starts there.
                    if (fromUser && Podcast39467_Episode.this.audioService != null) {
                        boolean playingTrack = Podcast39467_Episode.this.playlist != null && Podcast39467_Episode.this.playlist.isSamePlaylist(Podcast39467_Episode.this.audioService.getPlaylist()) && Podcast39467_Episode.this.audioService.currentTrackIndex == Podcast39467_Episode.this.trackIndex;
                        if (playingTrack) {
                            Podcast39467_Episode.this.audioService.seekTo(progress);
                        }

                        Podcast39467_Episode.this.setCurrentTimeText(com.MelroLio.EricThomasMotivationalApp.TimeFormat.formatMillis(progress));
                        if (Podcast39467_Episode.this.audioCacheService != null) {
                            Podcast39467_Episode.this.audioCacheService.setProgress(Podcast39467_Episode.this.getCurrentFileUri(), progress);
                        }
                    }

                }
            });
            // The pause button shows only when the service is playing this very track.
            this.updateControlButtons(this.audioService.isPlaying() && playingTrack);
        }

    }

    private void stopBlinking() {
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
    }

    /**
     * Blinking needs blinkingText, which only setCurrentTimeText assigns, so blinking cannot start
     * before the time text has been set at least once.
     */
    private void startBlinking() {
        if (this.blinkController != null && this.blinkingText != null) {
            this.blinkController.start();
            this.blinkingText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast39467_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The activity finishes itself before the default back handling runs.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the long-press menu ids 11 to 19 that onCreateContextMenu adds. Cases that break out
     * of the switch or to label70 reach the analytics title call; those that break to label71 skip
     * it; every handled id returns true. Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        label71:
        {
            label70:
            {
                Intent fileIntent = null;
                int id = item.getItemId();
                AudioItem trackItem;
                switch (id) {
                    // Id 11, download and play: the PendingIntent gets a new request code from
                    // RequestCodes.next() each time. When the cache service is not bound, the same
                    // request is sent as a DOWNLOAD intent with the autoplay extras.
                    case 11:
                        if (this.playlist == null) {
                            return true;
                        }

                        trackItem = this.playlist.getItem(this.trackIndex);
                        if (trackItem == null) {
                            return true;
                        }

                        int autoplayId = RequestCodes.next();
                        String title = trackItem.title;
                        PendingIntent autoplayIntent = Podcast39467.buildPlayIntent(this, this.playlist, this.trackIndex, title, autoplayId);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(this.getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            fileIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            fileIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", this.getCurrentFileUri());
                            fileIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", true);
                            fileIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(fileIntent);
                        }
                        break;
                    // Id 12, download only: uses downloadAutoplay with false when bound, otherwise
                    // a DOWNLOAD intent with AUTOPLAY false.
                    case 12:
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadAutoplay(this.getCurrentFileUri(), false);
                        } else {
                            Intent downloadIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", this.getCurrentFileUri());
                            downloadIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }

                        return true;
                    // Id 13 cancels the download only when the cache service is bound; there is no
                    // intent fallback.
                    case 13:
                        if (this.audioCacheService != null) {
                            this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                        }

                        return true;
                    // Id 14 always streams, while id 15 uses the mode from preferences.
                    case 14:
                        this.playTrack(PlayMode.STREAM);
                        break label70;
                    case 15:
                        this.playTrack(this.playbackMode);
                        break label70;
                    // Ids 16 and 17 pause or stop only when the service is on this track or this
                    // playlist respectively.
                    case 16:
                        if (this.isPlayingCurrentTrack()) {
                            this.pausePlayback();
                            break label71;
                        }
                        break label71;
                    case 17:
                        if (this.isPlayingPlaylist()) {
                            Intent stopIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                            this.startService(stopIntent);
                            break label71;
                        }
                        break label71;
                    // Id 18, rewind: seeks the service to 0 and zeroes the saved progress of the
                    // playlist's current item, which may differ from the track shown; the seek bar
                    // is reset only when the shown track is the one playing.
                    case 18:
                        if (this.isPlayingPlaylist()) {
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null && this.playlist != null) {
                                trackItem = this.playlist.getCurrentItem();
                                if (trackItem != null) {
                                    this.audioCacheService.setProgress(trackItem.url, 0);
                                }
                            }

                            if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                                this.seekBar.setProgress(0);
                                this.setCurrentTimeText("0:00");
                            }
                        }
                        break label71;
                    // Id 19 deletes the cached file directly when bound, otherwise through a
                    // DELETE intent to AudioCacheService.
                    case 19:
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(this.getCurrentFileUri());
                            break label71;
                        }

                        fileIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        fileIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", this.getCurrentFileUri());
                        this.startService(fileIntent);
                        break label71;
                    default:
                        return super.onContextItemSelected(item);
                }
            }

            this.getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Builds the controls and wires the buttons; track loading and service binding mostly happen
     * in onStart, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast39467_activity_title);
        // The controls stub is inflated with episode_controls before the button lookups below, so
        // views from that layout can be found; if inflation returns null the stub is hidden.
        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playListener);
            // Registering play, pause and the container for context menus makes a long press on
            // any of them open onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsLayout == null) {
            this.buttonsLayout = this.findViewById(R.id.buttons);
        }

        if (this.buttonsLayout != null) {
            this.registerForContextMenu(this.buttonsLayout);
        }

        if (this.analyticsId == -1) {
            this.analyticsId = AppConfig.getActivityIndex(this, "com.MelroLio.EricThomasMotivationalApp.Podcast39467");
        }

        Intent intent;
        int trackIndex;
        // Only the index is restored here; onStart loads the playlist and then calls loadTrack
        // with the restored index.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            intent = this.getIntent();
            if (intent != null) {
                trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast39467_PlaylistManager.getLoadedPlaylist();
                this.loadTrack(trackIndex);
            }
        }

        // The content banner is loaded here and again in onDelayedAdLoad.
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor take its colour from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.audioCacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                boolean available;
                // Example: a remote, uncached item in state NONE with canDownload set gets
                // download-and-play (11), download (12) and stream (14).
                if (item != null && item.isRemote() && !this.audioCacheService.isCached(this.getCurrentFileUri())) {
                    if (canDownload) {
                        available = this.isDownloadable(this.getCurrentFileUri());
                        if (available) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }

                    boolean queued = this.isQueuedOrDownloading(this.getCurrentFileUri());
                    if (queued) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    available = false;
                    String url = this.getCurrentFileUri();
                    if (this.audioCacheService != null) {
                        com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState state = this.audioCacheService.getState(url);
                        available = state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.STREAMING && state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.DOWNLOADING && state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.DOWNLOADED && state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.PLAYING && state != com.MelroLio.EricThomasMotivationalApp.CacheItem.CacheItemState.PAUSED;
                    }

                    if (available) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService == null) {
                    if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind is offered only when the seek bar exists and is past 0.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (this.audioCacheService.isCached(this.getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }

        }
    }

    /**
     * Inflates the options menu and keeps references to the goto, download, cancel and delete
     * items for updateGotoItem, updateMenuItems and onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // The share item is forced to always show as an action with its own icon; when
        // useShareMenu is false it is removed instead.
        if (this.useShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a new launch of an existing instance: the intent is replaced so later getIntent
     * calls see it, the loaded playlist is adopted if there is one, and a TRACK_INDEX extra other
     * than -1 is loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist newPlaylist = Podcast39467_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                this.loadTrack(newTrackIndex);
            }
        }

    }

    /**
     * Options menu handlers; the cache actions mirror the context menu, and every handled id
     * returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent fileIntent = null;
        switch(item.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                }

                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(this.getCurrentFileUri());
                } else {
                    fileIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    fileIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(fileIntent);
                }

                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadAutoplay(this.getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", this.getCurrentFileUri());
                    downloadIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }

                return true;
            // Jumps to the playlist's current track, or shows a toast when no track is current or
            // there is no playlist.
            case R.id.goto_current_track:
                int currentIndex = -1;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.loadTrack(currentIndex);
                        return true;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                this.startActivity(preferencesIntent);
                return true;
            // Same rewind behaviour as context menu id 18.
            case R.id.rewind:
                if (this.isPlayingPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem trackItem = this.playlist.getCurrentItem();
                        if (trackItem != null) {
                            this.audioCacheService.setProgress(trackItem.url, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }

                return true;
            case R.id.share:
                // Share text: "title (artist, album, date) url"
                String episodeText = "";
                // With no playlist the shared text uses the activity title; with a current item it
                // is the title, the optional details in parentheses and the URL. Example: artist
                // and album present, no date, gives "title (artist, album) url".
                String title = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null) {
                        episodeText = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.pubDate;
                        boolean bHasArtist = artist != null && artist.length() > 0;
                        boolean bHasAlbum = album != null && album.length() > 0;
                        boolean bHasDate = pubDate != null && pubDate.length() > 0;
                        if (bHasArtist || bHasAlbum || bHasDate) {
                            episodeText = episodeText + " (";
                            if (bHasArtist) {
                                episodeText = episodeText + artist;
                                if (bHasAlbum) {
                                    episodeText = episodeText + ", " + album;
                                }

                                if (bHasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        episodeText = episodeText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (bHasAlbum) {
                                episodeText = episodeText + album;
                                if (bHasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        episodeText = episodeText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (bHasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    episodeText = episodeText + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            episodeText = episodeText + ")";
                        }

                        episodeText = episodeText + " ";
                        episodeText = episodeText + currentItem.url;
                    }

                    title = episodeText;
                }

                // The composed text is wrapped in the listening_to string and sent as a plain-text
                // ACTION_SEND intent.
                String intro = this.getString(R.string.listening_to, title);
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", intro);
                this.startActivity(sendIntent);
                return true;
            // Stop is sent only when the service is playing this playlist.
            case R.id.stop:
                if (this.isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes item visibility each time the menu is about to show. Go-to-current is visible
     * when the service holds this playlist and its current index is set and differs from
     * trackIndex; cancel here shows for QUEUED or DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoCurrentItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentItem.setVisible(playingPlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoCurrentItem.setVisible(false);
            }
        }

        boolean visible;
        // Without canDownload, a cache service or a playlist, all three cache items are hidden.
        if (canDownload && this.audioCacheService != null && this.playlist != null) {
            String fromUri = this.getCurrentFileUri();
            boolean downloadable = true;
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item == null || !item.isRemote() || this.audioCacheService.isCached(fromUri)) {
                downloadable = false;
            }

            if (this.downloadItem != null) {
                visible = downloadable && this.isDownloadable(fromUri);
                this.downloadItem.setVisible(visible);
            }

            if (this.cancelDownloadItem != null) {
                visible = downloadable && this.isQueuedOrDownloading(fromUri);
                this.cancelDownloadItem.setVisible(visible);
            }

            if (this.deleteItem != null) {
                visible = item != null && item.isRemote() && this.audioCacheService.isCached(this.getCurrentFileUri());
                this.deleteItem.setVisible(visible);
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the index under "Track", the key onCreate reads back.
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Runs each time the screen becomes visible: loads the playlist and track, reads the play
     * mode, binds AudioService (bind only, with the START action), starts and binds
     * AudioCacheService, registers the three receivers, and refreshes the seek bar. onStop undoes
     * the binds and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast39467_PlaylistManager.getLoadedPlaylist();
        }

        int trackIndex;
        Intent intent;
        if (this.playlist != null) {
            // A remembered trackIndex wins over the launch intent's TRACK_INDEX extra, so a
            // restart keeps the track the user navigated to.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                this.loadTrack(trackIndex);
            } else {
                intent = this.getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        this.loadTrack(trackIndex);
                    }
                }
            }
        }

        this.playbackMode = PodcastPreferences.getPlayMode(this);
        // The requested flag keeps repeated starts from issuing a second bind while the first is
        // still pending.
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            intent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound so it outlives this binding;
        // BIND_IMPORTANT raises its priority while bound. When already bound, only the cache files
        // are reselected.
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            intent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.mergeFile("Podcast39467_cache.dat");
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null; onStop nulls the
        // fields so the next start registers fresh ones.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.broadcast.STATE_CHANGED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            filter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DELETED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ERROR");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.LOADED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
            }
        }

        // The services may not be connected yet; onServiceConnected calls updateSeekBar again once
        // they are.
        this.updateSeekBar();
    }

    /**
     * Saves the cache through the service reference before unbinding clears it, then unbinds each
     * bound service, unregisters the three receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // statusText and seekBar are cleared because their getters look them up lazily once the
        // views are needed again.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A swatchColor of -1 leaves the backgrounds unchanged; textColor is passed to
     * applyToolbarColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }

            LinearLayout header = (LinearLayout) this.findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            // A tap plays using the mode from preferences, unlike context menu id 14, which always
            // streams.
            Podcast39467_Episode.this.playTrack(Podcast39467_Episode.this.playbackMode);
            Podcast39467_Episode.this.getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            Podcast39467_Episode.this.pausePlayback();
        }
    }

    /**
     * Reacts to AudioService broadcasts. STATE_CHANGED updates the controls only when it concerns
     * player type 2 and the playlist's current track is the one shown; any other state change
     * makes this screen look idle. Position, track change and error broadcasts are handled below.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MelroLio.EricThomasMotivationalApp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.STATE");
                int playerType = intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem)intent.getParcelableExtra("com.MelroLio.EricThomasMotivationalApp.extra.CURRENT_ITEM");
                // The broadcast item must also match the playlist's current item, so a state
                // change for another track resets this screen instead.
                if (playerType == 2 && Podcast39467_Episode.this.playlist != null && item != null && Podcast39467_Episode.this.playlist.getCurrentIndex() == Podcast39467_Episode.this.trackIndex && item.isSameAs(Podcast39467_Episode.this.playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    Podcast39467_Episode.this.updateControlButtons(state == PlaybackState.Playing);
                    CacheItem.CacheItemState cacheState;
                    if (state == PlaybackState.Playing) {
                        Podcast39467_Episode.this.updateSeekBar();
                        Podcast39467_Episode.this.startBlinking();
                        String uri = Podcast39467_Episode.this.getCurrentFileUri();
                        cacheState = CacheItem.CacheItemState.PLAYING;
                        cacheState = Podcast39467_Episode.this.resolveCacheState(uri, cacheState);
                        Podcast39467_Episode.this.updateStatusText(cacheState);
                    } else if (state == PlaybackState.Paused) {
                        Podcast39467_Episode.this.stopBlinking();
                        cacheState = CacheItem.CacheItemState.PAUSED;
                        Podcast39467_Episode.this.updateStatusText(cacheState);
                    } else if (state == PlaybackState.Stopped) {
                        Podcast39467_Episode.this.resetProgress();
                        Podcast39467_Episode.this.startBlinking();
                        String uri = Podcast39467_Episode.this.getCurrentFileUri();
                        cacheState = CacheItem.CacheItemState.STOPPED;
                        cacheState = Podcast39467_Episode.this.resolveCacheState(uri, cacheState);
                        Podcast39467_Episode.this.updateStatusText(cacheState);
                    } else if (state == PlaybackState.Preparing) {
                        Podcast39467_Episode.this.startBlinking();
                        if (Podcast39467_Episode.this.playlist != null) {
                            item = Podcast39467_Episode.this.playlist.getItem(Podcast39467_Episode.this.trackIndex);
                            if (item != null && item.isRemote() && (Podcast39467_Episode.this.audioCacheService == null || !Podcast39467_Episode.this.audioCacheService.isCached(item.url))) {
                                Podcast39467_Episode.this.setStatusText(Podcast39467_Episode.this.getString(R.string.buffering));
                                return;
                            }
                        }

                        return;
                    } else {
                        return;
                    }

                    // Reached only after the Playing, Paused or Stopped branches; only Playing
                    // refreshes the go-to-current item.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        Podcast39467_Episode.this.updateGotoItem();
                        return;
                    }
                } else {
                    // Another track or player changed state, so this screen shows 0:00, the play
                    // button and a blinking time.
                    Podcast39467_Episode.this.resetProgress();
                    Podcast39467_Episode.this.updateControlButtons(false);
                    Podcast39467_Episode.this.startBlinking();
                }
            } else if ("com.MelroLio.EricThomasMotivationalApp.broadcast.POSITION_CHANGED".equals(action)) {
                String targetFile = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILE");
                if (Podcast39467_Episode.this.isCurrentFile(targetFile)) {
                    int position = intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.extra.SEEK_POSITION", 0);
                    if (Podcast39467_Episode.this.getSeekBar() != null) {
                        Podcast39467_Episode.this.seekBar.setProgress(position);
                        Podcast39467_Episode.this.setCurrentTimeText(com.MelroLio.EricThomasMotivationalApp.TimeFormat.formatMillis(position));
                    }

                    if (Podcast39467_Episode.this.audioCacheService != null) {
                        Podcast39467_Episode.this.audioCacheService.setProgress(targetFile, position);
                    }
                }
            } else if (!"com.MelroLio.EricThomasMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.MelroLio.EricThomasMotivationalApp.broadcast.TRACK_CHANGED".equals(action)) {
                    // The screen follows the service to its new track unless it already shows that
                    // index.
                    int newIndex = intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX", -1);
                    if (newIndex != Podcast39467_Episode.this.trackIndex) {
                        Podcast39467_Episode.this.loadTrack(newIndex);
                    }

                } else if ("com.MelroLio.EricThomasMotivationalApp.broadcast.ERROR".equals(action)) {
                    // Playback errors show the ERROR status only while the audio service is bound.
                    if (Podcast39467_Episode.this.audioService != null) {
                        Podcast39467_Episode.this.updateStatusText(CacheItem.CacheItemState.ERROR);
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts. LOADED for either cache file refreshes the menus;
     * every other action is acted on only when its URI matches the shown track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39467_cache.dat"))) {
                    Podcast39467_Episode.this.updateMenuItems();
                }

            } else {
                String fromUri;
                if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                    fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39467_Episode.this.getCurrentFileUri())) {
                        Podcast39467_Episode.this.updateMenuItems();
                    }

                } else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39467_Episode.this.getCurrentFileUri())) {
                        Podcast39467_Episode.this.hideDownloadProgress();
                        Podcast39467_Episode.this.updateMenuItems();
                        Podcast39467_Episode.this.updateStatusText(CacheItem.CacheItemState.DOWNLOADED);
                        // A finished download is recorded as DOWNLOADED, together with the
                        // service's current position when an audio service is bound; with no
                        // service only the state is stored.
                        if (Podcast39467_Episode.this.audioCacheService != null && Podcast39467_Episode.this.playlist != null) {
                            int currentPos = -1;
                            if (Podcast39467_Episode.this.audioService != null) {
                                currentPos = Podcast39467_Episode.this.audioService.getCurrentPosition();
                            }

                            if (currentPos != -1) {
                                Podcast39467_Episode.this.audioCacheService.setProgressState(fromUri, currentPos, CacheItem.CacheItemState.DOWNLOADED);
                            } else {
                                Podcast39467_Episode.this.audioCacheService.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                            }
                        }
                    }

                } else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DELETED".equals(action)) {
                    fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39467_Episode.this.getCurrentFileUri())) {
                        // After a deletion, "deleted" is shown for 4.5 seconds; the runnable then
                        // shows PLAYING or PAUSED from the service, or otherwise the cache state,
                        // and refreshes the menus.
                        Podcast39467_Episode.this.setStatusText(context.getString(R.string.status_deleted));
                        if (Podcast39467_Episode.this.handler != null) {
                            Podcast39467_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (Podcast39467_Episode.this.audioService != null) {
                                        if (Podcast39467_Episode.this.audioService.isPlaying()) {
                                            Podcast39467_Episode.this.updateStatusText(CacheItem.CacheItemState.PLAYING);
                                        } else if (Podcast39467_Episode.this.audioService.isPaused()) {
                                            Podcast39467_Episode.this.updateStatusText(CacheItem.CacheItemState.PAUSED);
                                        } else if (Podcast39467_Episode.this.audioCacheService != null) {
                                            Podcast39467_Episode.this.updateStatusText(Podcast39467_Episode.this.audioCacheService.getState(Podcast39467_Episode.this.getCurrentFileUri()));
                                        }
                                    } else if (Podcast39467_Episode.this.audioCacheService != null) {
                                        Podcast39467_Episode.this.updateStatusText(Podcast39467_Episode.this.audioCacheService.getState(Podcast39467_Episode.this.getCurrentFileUri()));
                                    }

                                    Podcast39467_Episode.this.updateMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast39467_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }

                } else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39467_Episode.this.getCurrentFileUri())) {
                        // A cancelled download shows CANCELLED and brings the download entries
                        // back through updateMenuItems.
                        Podcast39467_Episode.this.updateStatusText(CacheItem.CacheItemState.CANCELLED);
                        Podcast39467_Episode.this.updateMenuItems();
                    }

                } else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ERROR".equals(action)) {
                    fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39467_Episode.this.getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE");
                        // A non-empty error message from the service is shown inside
                        // error_message; otherwise the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Podcast39467_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            Podcast39467_Episode.this.updateStatusText(CacheItem.CacheItemState.ERROR);
                        }

                        Podcast39467_Episode.this.updateMenuItems();
                    }

                } else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // Status changes name their file in the FILE extra rather than FROM_URI;
                    // valueOf throws for a status that names no CacheItemState.
                    fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILE");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39467_Episode.this.getCurrentFileUri())) {
                        String status = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheItemState state = CacheItem.CacheItemState.valueOf(status);
                            Podcast39467_Episode.this.updateStatusText(state);
                            Podcast39467_Episode.this.updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to FileDownloader broadcasts for the shown track: progress updates the status and the
     * progress bar, while cancellation and errors hide the bar and refresh the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39467_Episode.this.getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.MelroLio.EricThomasMotivationalApp.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.MelroLio.EricThomasMotivationalApp.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows received of total bytes and the
                    // progress bar runs from the converted values; it hides once progress reaches
                    // total. Example: 500 of 1000 bytes keeps it visible, 1000 of 1000 hides it.
                    // With an unknown total, only the received size is shown.
                    if (totalBytes > 0L) {
                        Podcast39467_Episode.this.setStatusText(com.MelroLio.EricThomasMotivationalApp.TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = com.MelroLio.EricThomasMotivationalApp.TimeFormat.toProgressValue(progressBytes);
                        int total = com.MelroLio.EricThomasMotivationalApp.TimeFormat.toProgressValue(totalBytes);
                        if (Podcast39467_Episode.this.downloadProgress == null) {
                            Podcast39467_Episode.this.downloadProgress = (ProgressBar) Podcast39467_Episode.this.findViewById(R.id.download_progress);
                        }

                        if (Podcast39467_Episode.this.downloadProgress != null) {
                            Podcast39467_Episode.this.downloadProgress.setMax(total);
                            Podcast39467_Episode.this.downloadProgress.setProgress(progress);
                            Podcast39467_Episode.this.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        Podcast39467_Episode.this.setStatusText(com.MelroLio.EricThomasMotivationalApp.TimeFormat.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menus are refreshed on every progress broadcast so that cancel appears as
                    // soon as the state turns to DOWNLOADING.
                    Podcast39467_Episode.this.updateMenuItems();
                }

            } else if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39467_Episode.this.getCurrentFileUri())) {
                    Podcast39467_Episode.this.updateStatusText(CacheItem.CacheItemState.CANCELLED);
                    // A cancelled download hides the progress bar and, through updateMenuItems,
                    // brings back the download entries.
                    Podcast39467_Episode.this.hideDownloadProgress();
                    Podcast39467_Episode.this.updateMenuItems();
                }

            } else if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast39467_Episode.this.getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast39467_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast39467_Episode.this.updateStatusText(CacheItem.CacheItemState.ERROR);
                    }

                    // An error hides the progress bar after the message is shown, so the bar does
                    // not stay frozen at a partial value.
                    Podcast39467_Episode.this.hideDownloadProgress();
                    Podcast39467_Episode.this.updateMenuItems();
                }

            }
        }
    }
}
