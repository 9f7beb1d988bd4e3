/*
 * Shows one podcast episode from the shared playlist and controls its playback, download and cache
 * state through two bound services. onStart loads the playlist and track, binds AudioService,
 * starts and binds AudioCacheService, and registers three local receivers. onStop saves the cache,
 * unbinds and unregisters, so the service references are set only after a connection and are
 * cleared again on stop. Play, pause and menu actions send intents or direct calls to the
 * services. Their broadcasts come back through the receivers into loadTrack, updateSeekBar,
 * updateStatusText and updateMenuItems. Most handlers compare an incoming URL or index with
 * trackIndex, so only this page's episode changes the UI.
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

import java.util.Date;

/**
 * Detail screen for a single playlist entry picked by trackIndex. The controls, status line and
 * options menu are all recomputed from that index together with the state the two services report.
 */
public class Podcast39466_Episode
        extends AndromoActivity
{
    /**
     * Handles AudioService broadcasts delivered through LocalBroadcastManager. It is registered in
     * onStart and unregistered in onStop, so it only runs while the activity is started and can
     * read the service fields set in between.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each action is compared with a full action string. The receiver's filter in onStart
            // lists the same five actions, so an action missing from either place is never seen
            // here.
            String action = intent.getAction();
            if ("com.MelroLio.EricThomasMotivationalApp.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.STATE");
                int playerType = intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.MelroLio.EricThomasMotivationalApp.extra.CURRENT_ITEM");
                // The page follows a state broadcast only when three things hold: it comes from
                // this player type (2), the playlist's current index is the track shown here, and
                // the broadcast item matches the playlist's current item. Any other broadcast
                // resets the controls, so progress from another episode never shows on this page.
                if (playerType == AUDIO_PLAYER
                        && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem()))
                {

                    // Update play/pause visibility
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    // The STATE extra must be an exact PlaybackState name, because Enum.valueOf
                    // throws on null or on an unknown name. The pause button shows only for
                    // Playing; every other state shows play.
                    setPlayPauseVisible(playerState == AudioService.PlaybackState.Playing);

                    // Update UI
                    if (playerState == AudioService.PlaybackState.Playing)
                    {
                        // Playing re-reads the duration and position from the service and starts
                        // the one-second progressUpdater. The status shows the cache state if it
                        // has one, such as DOWNLOADED, and otherwise PLAYING.
                        updateSeekBar();
                        stopStatusBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheItemState.PLAYING));
                    }
                    else if (playerState == AudioService.PlaybackState.Paused)
                    {
                        // Paused makes the current time blink to mark the halt. The status is
                        // forced to PAUSED whatever the cache records.
                        startStatusBlink();
                        updateStatusText(CacheItem.CacheItemState.PAUSED);
                    }
                    else if (playerState == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped rewinds the bar to 0. The status then shows the cache state, or
                        // falls back to STOPPED, which updateStatusText renders as empty text.
                        resetSeekBar();
                        stopStatusBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheItemState.STOPPED));
                    }
                    else if (playerState == AudioService.PlaybackState.Preparing)
                    {
                        // Preparing shows the buffering message only for a remote item with no
                        // cached copy. A cached or local file prepares without it.
                        stopStatusBlink();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote())
                            {
                                if ((audioCacheService == null) || (!audioCacheService.isCached(item.url)))
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Update the go-to-current-track menu item
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        // The go-to-current-track item is rechecked only on Playing, because that
                        // is when the service's current index can move away from the page.
                        updateGotoItem();
                    }
                }
                else
                {
                    // Another track is active: reset the controls
                    resetSeekBar();
                    // The page's own controls go back to the idle look: bar at 0:00, play button
                    // shown, blink stopped.
                    setPlayPauseVisible(false);
                    stopStatusBlink();
                }
            }

            else if ("com.MelroLio.EricThomasMotivationalApp.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILE");
                // POSITION_CHANGED is matched by the URL in the FILE extra, not by index.
                // isCurrentFile rejects a null or empty name, so nothing matches while no track is
                // loaded.
                if (isCurrentFile(fileName))
                {
                    // The position is in milliseconds, the same unit as the bar's max. That max
                    // comes from the service duration or from item.duration * 1000.
                    int seekPosition = intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null)
                    {
                        // Writing the position into the cache lets a later play of this episode
                        // resume there, because playTrack reads the bar through getSeekPosition
                        // into SEEK_TO.
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            }

            else if ("com.MelroLio.EricThomasMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }

            else if ("com.MelroLio.EricThomasMotivationalApp.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local shadows the field, hence the qualified comparison below. The page
                // switches only when the service moved to a different index, so it follows the
                // playlist as playback advances.
                int trackIndex = intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast39466_Episode.this.trackIndex)
                {
                    loadTrack(trackIndex);
                }
            }

            else if ("com.MelroLio.EricThomasMotivationalApp.broadcast.ERROR".equals(action))
            {
                // The generic error status is shown only while the audio service is bound.
                if (audioService != null)
                {
                    updateStatusText(CacheItem.CacheItemState.ERROR);
                }
            }
        }
    }
    /**
     * Blink phase: true means the next tick shows the current-time label, false means it hides it.
     * Each tick flips it.
     */
    private boolean statusBlinkVisible;
    /**
     * This podcast's index in the app configuration. It is resolved once in onCreate, where -1
     * means not yet resolved, and it is used to name the podcast in loadTrack.
     */
    int podcastId = -1;
    /**
     * Position of the shown episode in playlist, where -1 means none is loaded. It is saved under
     * Track in onSaveInstanceState and compared with the index or URL that every broadcast
     * carries.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareOption = true;
    /**
     * Both receivers are non-null only between onStart and onStop. The null checks in onStart
     * prevent a second registration.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Default until onStart reads the preference. Play clicks and context item 15 pass it to
     * playTrack, which streams for STREAM and otherwise downloads before playing.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Handler() binds to the Looper of the constructing thread, so the delayed status revert after
     * a deletion runs on that same thread.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the control icons and texts. applyToolbarColor replaces it, and the value is kept
     * when no toolbar theme attribute resolves.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Last swatch background from onToolbarSwatchReady, applied to the controls panel and the
     * episode header.
     */
    private int toolbarSwatchColor;
    /**
     * Each tick toggles the current-time label while BlinkController sets the pace.
     * startStatusBlink runs it on pause, and stopStatusBlink halts it and makes the label visible
     * again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // timeCurrent is found lazily by setTimeCurrent, so ticks before that lookup change
            // nothing.
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    /**
     * The shared playlist, taken from Podcast39466_PlaylistManager or from the bound AudioService.
     * When both hold the same playlist, the activity adopts the service's instance so that
     * getCurrentIndex follows playback.
     */
    private Playlist playlist;
    /**
     * These menu items are cached in onCreateOptionsMenu so that updateMenuItems and
     * updateGotoItem can toggle them between menu rebuilds. Each stays null until the menu is
     * created, and every use checks for that.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static switch shared by every instance. When false, no download or cancel entries are
     * offered in either menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * These views are found lazily and then cached. onStop clears statusText and seekBar so they
     * are looked up again on the next start.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    /**
     * Single listener instances, so setPlayPauseVisible can swap the button area's click action
     * between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Shared by every instance. isParentReachable asks it about the material parent.
     */
    private static ParentReachabilityChecker parentReachabilityChecker = new ParentReachabilityChecker();
    /**
     * Player-type tag. It is sent in the START and PLAY intents and set on the service, and
     * STATE_CHANGED broadcasts with any other type reset this page's controls.
     */
    private static final int AUDIO_PLAYER = 2;

    /**
     * Click action for play: starts this episode in the play mode read from preferences.
     */
    private final class PlayClickListener
            implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            // playTrack picks one of four paths: the cached file, a stream, download then play, or
            // a direct local play.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click action for pause. It is installed on the pause button, and on the button area while
     * playing.
     */
    private final class PauseClickListener
            implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            // pausePlayback does nothing unless the service is on this playlist and on this exact
            // track.
            pausePlayback();
        }
    }

    /**
     * Follows AudioCacheService broadcasts. LOADED keys on FILENAME and STATUS_CHANGE on FILE;
     * every other action carries FROM_URI and acts only when it equals this episode's URL.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");
                if (fileName != null)
                {
                    // These are the two cache files the connection callback selects: the shared
                    // file made current and the podcast file merged in. Menu visibility depends on
                    // isCached, so the menus are refreshed once either file is read.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39466_cache.dat"))
                    {
                        // Update menu items once the cache file is loaded
                        updateMenuItems();
                    }
                }
            }

            else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                // A missing or empty URI is ignored. The current URL is empty when no track is
                // loaded, so this guard keeps two empty values from matching.
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        // Update menu items to de-activate download buttons
                        updateMenuItems();
                    }
                }
            }

            else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A completed download and a file that was already cached are handled alike.
                String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        // The byte progress bar is no longer needed once the file is on disk.
                        hideDownloadProgress();

                        // Update menu after download complete
                        updateMenuItems();

                        // Update UI
                        updateStatusText(CacheItem.CacheItemState.DOWNLOADED);

                        // Update audio cache service so that item can be replayed
                        // from the point it was paused
                        if (audioCacheService != null && playlist != null)
                        {
                            // -1 marks no known position. It stays -1 when the audio service is
                            // unbound, and then only the DOWNLOADED state is written.
                            int position = -1;
                            if (audioService != null)
                            {
                                position = audioService.getCurrentPosition();
                            }
                            if (position != -1)
                            {
                                // Storing the position with the state lets the downloaded copy
                                // resume where the stream stood; for example, 95000 ms into the
                                // episode.
                                audioCacheService.setProgressState(fromUri, position, CacheItem.CacheItemState.DOWNLOADED);
                            }
                            else
                            {
                                audioCacheService.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                            }
                        }
                    }
                }
            }

            else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // The deletion message is shown first, and the real state replaces it after a
                    // delay.
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        // Display the deleted status, and then revert to playing/paused/cached
                        // status after a few seconds.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            // After 4500 ms the deleted message gives way to the live state. That
                            // is PLAYING or PAUSED from the service, and otherwise the cache
                            // state, which clears the text for STOPPED or READY. The menus are
                            // refreshed at the same time.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            // Playing
                                            updateStatusText(CacheItem.CacheItemState.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            // Paused
                                            updateStatusText(CacheItem.CacheItemState.PAUSED);
                                        }
                                        else
                                        {
                                            // Stopped
                                            if (audioCacheService != null)
                                            {
                                                updateStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Stopped
                                        if (audioCacheService != null)
                                        {
                                            updateStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, while the status line keeps the deleted
                        // message until the delayed revert runs.
                        Toast.makeText(Podcast39466_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        // Update UI
                        updateStatusText(CacheItem.CacheItemState.CANCELLED);

                        // Update menu items
                        updateMenuItems();
                    }
                }
            }

            else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        // A non-empty ERROR_MESSAGE is placed into the error_message template;
                        // otherwise the generic ERROR label is shown.
                        String message = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            updateStatusText(CacheItem.CacheItemState.ERROR);
                        }

                        // Update menu items
                        updateMenuItems();
                    }
                }
            }

            else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE names the file in FILE rather than FROM_URI, but filters the same
                // way against the current URL.
                String fileName = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILE");
                if (fileName != null && fileName.length() > 0)
                {
                    if (fileName.equals(getCurrentFileUrl()))
                    {
                        String status = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.STATUS");
                        if (status != null)
                        {
                            // STATUS must be an exact CacheItemState name, because valueOf throws
                            // on an unknown one.
                            CacheItem.CacheItemState cacheState = CacheItem.CacheItemState.valueOf(status);

                            // Update UI
                            updateStatusText(cacheState);

                            // Update menu items
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows FileDownloader broadcasts for byte progress, cancellation and errors. Like the cache
     * receiver, it filters each one by FROM_URI against the current URL.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        // TOTAL_BYTES defaults to 0, which stands for an unknown size.
                        long progressBytes = intent.getLongExtra("com.MelroLio.EricThomasMotivationalApp.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.MelroLio.EricThomasMotivationalApp.extra.TOTAL_BYTES", 0);
                        // With a known size, the text shows the downloaded and total amounts and
                        // the bar tracks them. For example, 3 MB of 10 MB keeps progress below
                        // max, so the bar is visible, and it hides once progress reaches max. With
                        // size 0, only the amount downloaded so far is shown.
                        if (totalBytes > 0)
                        {
                            setStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // ProgressBar takes int values, so both byte counts pass through the
                            // same TimeFormat.toProgressValue conversion before setMax and
                            // setProgress.
                            int progress = TimeFormat.toProgressValue(progressBytes);
                            int max = TimeFormat.toProgressValue(totalBytes);
                            if (downloadProgress == null)
                            {
                                // The bar is looked up on first use and cached for later
                                // broadcasts.
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusMessage(TimeFormat.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Update menu to de-activate download button
                        updateMenuItems();
                    }
                }
                // PROGRESS ends here; the chain below handles CANCELLED and ERROR.
                return;
            }

            if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        // Update UI
                        updateStatusText(CacheItem.CacheItemState.CANCELLED);

                        // A cancelled download drops the byte bar so it does not stay frozen part
                        // way.
                        hideDownloadProgress();

                        // Update menu to activate download button
                        updateMenuItems();
                    }
                }
            }

            else if ("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        String message = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            // Same message rule as the cache receiver: a non-empty error text in
                            // the template, otherwise the ERROR label.
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            updateStatusText(CacheItem.CacheItemState.ERROR);
                        }

                        hideDownloadProgress();

                        // Update menu to activate download button
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Finds the seek bar lazily and caches it. Callers that get a non-null result then use the
     * seekBar field directly.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's own state and falls back to defaultState when there is no cache service
     * or the cache reports NONE. Example: a stopped episode that is DOWNLOADED shows DOWNLOADED,
     * while one without a cache entry shows STOPPED, which renders as empty text.
     */
    private CacheItem.CacheItemState resolveCacheStatus(String fileName, CacheItem.CacheItemState defaultState)
    {
        CacheItem.CacheItemState state = (audioCacheService != null ? audioCacheService.getState(fileName) : CacheItem.CacheItemState.NONE);
        return ((state != CacheItem.CacheItemState.NONE) ? state : defaultState);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Whether the parent screen can be reached is decided by the shared checker for the material
     * parent.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Title used for analytics: the podcast's activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast39466_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles ids 11 to 19, the ones onCreateContextMenu adds; any other id goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Download and play. The PendingIntent built with a fresh RequestCodes.next() code
            // plays this track once the download completes. Without a bound cache service, the
            // same request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY and the
            // PendingIntent as extras.
            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast39466.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(getCurrentFileUrl(), false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent serviceIntent;
                            serviceIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", getCurrentFileUrl());
                            serviceIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }
                        // break leads to the shared tail, which also returns true. With no
                        // playlist or no item, the case returns true directly.
                        break;
                    }
                }
                return true;
            }

            case 12:
            {
                // Download
                if (audioCacheService != null)
                {
                    // Plain download: AUTOPLAY is false, so nothing plays when it finishes.
                    audioCacheService.downloadAutoplay(getCurrentFileUrl(), false);
                }
                else
                {
                    Intent serviceIntent;
                    serviceIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", getCurrentFileUrl());
                    serviceIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            }

            case 13:
            {
                // Cancel download
                if (audioCacheService != null)
                {
                    // The cancel is sent only through the bound cache service.
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }

            case 14:
            {
                // Stream
                playTrack(PlayMode.STREAM);
                // Stream ignores the play-mode preference and always streams, unless a cached copy
                // exists, which playTrack prefers.
                break;
            }

            case 15:
            {
                // Play
                playTrack(playMode);
                // Play uses the preferred mode, as the play button does.
                break;
            }

            case 16:
            {
                // Pause
                if (isCurrentTrackActive())
                {
                    // Pause acts only when this episode is the service's current track.
                    pausePlayback();
                }
                return true;
            }

            case 17:
            {
                // Stop
                if (isPlaylistPlaying())
                {
                    Intent intent;
                    // Stop goes to AudioService as an intent, and only when the service holds this
                    // page's playlist.
                    intent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case 18:
            {
                // Rewind
                if (isPlaylistPlaying())
                {
                    // isPlaylistPlaying guarantees audioService is non-null here. Rewind seeks the
                    // service to 0 and clears the stored progress of the service's current item,
                    // which may be another track of the same playlist.
                    audioService.seekTo(0);

                    // Reset cached progress
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }

                    // The bar here is reset only when this episode is the one the service plays.
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            }

            case 19:
            {
                // Delete
                if (audioCacheService != null)
                {
                    // Delete works through the bound service, or otherwise through a DELETE intent
                    // with the same URI.
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else
                {
                    Intent serviceIntent;
                    serviceIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", getCurrentFileUrl());
                    startService(serviceIntent);
                }
                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Reached only by cases that break: 11 with an item, 14 and 15.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside the app. onStart registers the three receivers with this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39466_activity_title);

        // Inflate the episode controls layout
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is replaced by episode_controls. NO_ID keeps the inflated root's own id
            // instead of giving it the stub's id.
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, the pause button or the button area opens the menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null)
        {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null)
        {
            registerForContextMenu(buttonsLayout);
        }

        // Get podcast ID
        if (podcastId == -1)
        {
            // The podcast's index is looked up once by its activity class name.
            podcastId = AppConfig.getActivityIndex(this, "com.MelroLio.EricThomasMotivationalApp.Podcast39466");
        }

        // Restores the saved track index. onStart loads that track whenever it has a playlist and
        // trackIndex is not -1.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null)
            {
                if (trackIndex != -1)
                {
                    loadTrack(trackIndex);
                }
            }
        }

        if (playlist != null)
        {
            if (trackIndex == -1)
            {
                // With a playlist but no track yet, the TRACK_INDEX extra from the launching
                // intent picks the episode.
                Intent intent = getIntent();
                if (intent != null)
                {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast39466_PlaylistManager.getCurrentPlaylist();
                    loadTrack(newTrackIndex);
                }
            }
        }

        // Load ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into the content slot; onDelayedAdLoad repeats this.
        AdLoader.loadBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xFFFFFFFF tells applyToolbarColor to take the tint from the toolbar theme.
        applyToolbarColor(0xFFFFFFFF);
    }

    /**
     * The menu is built only when the cache service and the playlist are both present. Its entries
     * depend on whether the episode is a remote file that is not yet cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUrl()))
                {
                    // Download entries need the static switch and a state canDownload allows, such
                    // as NONE or CANCELLED but not QUEUED.
                    if (downloadEnabled)
                    {
                        if (canDownload(getCurrentFileUrl()))
                        {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered while the file waits in the queue or is being fetched.
                    if (isQueuedOrDownloading(getCurrentFileUrl()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the cache already reports streaming,
                    // downloading, downloaded, playing or paused for the file.
                    boolean canStream = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheItemState state = audioCacheService.getState(getCurrentFileUrl());
                        canStream = (state != CacheItem.CacheItemState.STREAMING
                                && state != CacheItem.CacheItemState.DOWNLOADING
                                && state != CacheItem.CacheItemState.DOWNLOADED
                                && state != CacheItem.CacheItemState.PLAYING
                                && state != CacheItem.CacheItemState.PAUSED);

                    }
                    if (canStream)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackActive is false without a service, so the short-circuit
                    // reaches isPlaying only with a bound service.
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService == null)
                {
                    // With no service, isCurrentTrackActive is false, so Play is always added on
                    // this branch.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    // Cached or local episode: Play when this track is not playing, Pause while it
                    // plays, and Stop while it plays or is paused.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Can rewind if we are not at the beginning
                if (seekBar != null)
                {
                    // Rewind appears only when the bar is past 0 ms.
                    if (seekBar.getProgress() > 0)
                    {
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }

                // Can delete if we have downloaded
                if (audioCacheService.isCached(getCurrentFileUrl()))
                {
                    // Delete needs a cached copy of this episode's URL.
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Adds an entry only when no entry with that id exists yet, so repeated checks never produce
     * duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Keeps references to the items that onPrepareOptionsMenu and updateMenuItems toggle. The
     * share item shows as an action with its own icon, or is removed when sharing is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Sharing is disabled
            menu.removeItem(R.id.share);
        }

        // The superclass receives the inflater and true to finish building the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reloads the content banner when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Re-load the ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * setIntent makes later getIntent calls, such as the one in onStart, see the new TRACK_INDEX.
     * The playlist is replaced only by a non-null one from the manager, and a missing index of -1
     * keeps the current episode.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            this.setIntent(intent);

            Playlist playlist = Podcast39466_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                this.playlist = playlist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1)
            {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Cancel from the options menu works only through the bound cache service.
            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }

                return true;
            }

            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else
                {
                    Intent serviceIntent;
                    serviceIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", getCurrentFileUrl());
                    startService(serviceIntent);
                }

                return true;
            }

            // Same as context item 12: a download without autoplay, sent through the service or by
            // intent.
            case R.id.download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.downloadAutoplay(getCurrentFileUrl(), false);
                }
                else
                {
                    Intent serviceIntent;
                    serviceIntent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", getCurrentFileUrl());
                    serviceIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                return true;
            }

            // Moves the page to the playlist's current track; -1 means no track is current.
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        loadTrack(index);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                return true;
            }

            case R.id.preferences:
            {
                // A play mode chosen there takes effect at the next onStart, which reads it again.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;
            }

            case R.id.rewind:
            {
                // Same rewind as context item 18: the service seeks to 0, the stored progress of
                // its current item is cleared, and the bar resets if this track is active.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    // Reset cached progress
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            }

            // Builds the text title (album, artist, date) followed by the URL, adding each part
            // only when it is non-empty and dropping a date that does not parse. Example: title Ep
            // 5, album Show, artist Host and no date give Ep 5 (Show, Host), a space, then the
            // URL, inside the listening_to string.
            case R.id.share:
            {
                // Share the current track info
                String shareText = "";
                // Without a playlist, the activity title is shared instead of episode details.
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String itemTitle = audioItem.title;
                        String album = audioItem.album;
                        String artist = audioItem.artist;
                        String pubDate = audioItem.pubDate;
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);
                        if (hasAlbum || hasArtist || hasDate)
                        {
                            itemTitle += " (";
                            if (hasAlbum)
                            {
                                itemTitle += album;
                                if (hasArtist)
                                {
                                    itemTitle += ", " + artist;
                                }
                                if (hasDate)
                                {
                                    Date targetDate = DateParser.parse(pubDate);
                                    if (targetDate != null)
                                    {
                                        // Date only, with abbreviated names, per the DateUtils
                                        // flags.
                                        itemTitle += ", " + DateUtils.formatDateTime(this, targetDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasArtist)
                            {
                                itemTitle += artist;
                                if (hasDate)
                                {
                                    Date targetDate = DateParser.parse(pubDate);
                                    if (targetDate != null)
                                    {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, targetDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date targetDate = DateParser.parse(pubDate);
                                if (targetDate != null)
                                {
                                    itemTitle += DateUtils.formatDateTime(this, targetDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        itemTitle += " ";
                        shareText = itemTitle + audioItem.url;
                    }
                }
                else
                {
                    shareText = title;
                }
                // ACTION_SEND with text/plain lets any app that accepts shared text receive it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                return true;
            }

            case R.id.stop:
            {
                // Stop is sent only when the service holds this page's playlist.
                if (isPlaylistPlaying())
                {
                    Intent intent;
                    intent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Recomputes visibility each time the menu is prepared, using the same rules as
     * updateMenuItems except for Cancel, which here also covers QUEUED.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Goto current track
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                // Go-to shows when the service holds this playlist, it has a current track, and
                // that track is not the one shown; for example, the service is on index 4 while
                // the page shows 2.
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlaylistPlaying
                        && playlistTrackIndex != -1
                        && playlistTrackIndex != trackIndex);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download entries need the static switch, the cache service and a playlist; otherwise all
        // three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            // Currently playing file
            String currentFile = getCurrentFileUrl();

            // Current track
            AudioItem item = playlist.getItem(trackIndex);

            // downloadable means the item is remote; canDownload also requires that no copy is
            // cached.
            boolean downloadable = item != null && item.isRemote();
            boolean cached = audioCacheService.isCached(currentFile);
            boolean canDownload = downloadable && !cached;

            // Download
            if (downloadItem != null)
            {
                if (canDownload)
                {
                    // A remote, uncached file still hides Download while the cache reports it
                    // queued, downloading, downloaded or playing.
                    downloadItem.setVisible(canDownload(currentFile));
                }
                else
                {
                    downloadItem.setVisible(false);
                }
            }

            // Cancel download
            if (cancelDownloadItem != null)
            {
                if (canDownload)
                {
                    // Cancel shows while the cache reports QUEUED or DOWNLOADING.
                    cancelDownloadItem.setVisible(isQueuedOrDownloading(currentFile));
                }
                else
                {
                    cancelDownloadItem.setVisible(false);
                }
            }

            // Delete
            if (deleteItem != null)
            {
                // Delete shows only for a remote item with a cached copy.
                if (downloadable)
                {
                    deleteItem.setVisible(audioCacheService.isCached(getCurrentFileUrl()));
                }
                else
                {
                    deleteItem.setVisible(false);
                }
            }
        }
        else
        {
            // Cache service not initialized
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The index is stored under Track and read back in onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Switches the page to trackIndex and refreshes every episode field and control. An index with
     * no item changes nothing, this.trackIndex included. The tail repeats the STATE_CHANGED
     * handling so the page matches the service without waiting for a broadcast.
     */
    private void loadTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String date = "";
                if (item.pubDate != null && item.pubDate.length() > 0)
                {
                    Date targetDate = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (targetDate != null)
                    {
                        // Relative time against now, at minute resolution, with abbreviated units
                        // and month. A pubDate that does not parse is shown as the raw string.
                        date = DateUtils.getRelativeTimeSpanString(targetDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = item.pubDate;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1
                        && playlist != null)
                {
                    // The track line is 1-based: index 0 in a playlist of 12 fills x_of_y with 1
                    // and 12.
                    String trackLine = getString(R.string.x_of_y,
                            this.trackIndex + 1, playlist.size());
                    if (trackText != null)
                    {
                        trackText.setText(trackLine);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackText != null)
                    {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date line instead of leaving a blank row.
                if (date != null && date.length() > 0)
                {
                    if (dateText != null)
                    {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                    {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null)
                {
                    // A null description is replaced by the no_description string.
                    descriptionText.setText((description != null ? description
                                    : getString(R.string.no_description))
                    );
                }

                String artistLine = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLayout = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artistLine != null && artistLine.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLayout != null)
                    {
                        artistLayout.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(artistLine);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLayout != null)
                    {
                        artistLayout.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Initialize cached status
                updateCacheStatus(item.url);

                // Hide or display download progress
                if (resolveCacheStatus(item.url, CacheItem.CacheItemState.NONE) != CacheItem.CacheItemState.DOWNLOADING)
                {
                    // The byte bar stays visible only while this file is DOWNLOADING, and the next
                    // PROGRESS broadcast updates it.
                    hideDownloadProgress();
                }

                // Restore current position from cache
                restoreProgress(item.url);

                // Initialize duration
                if (item.duration > 0)
                {
                    // item.duration is in seconds while the bar works in milliseconds, so 90 s
                    // gives a max of 90000. A duration of 0 leaves the max until updateSeekBar
                    // takes the service's duration.
                    setTimeTotal(TimeFormat.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Initialize playlist button
                updateGotoItem();

                // Initialize download buttons
                updateMenuItems();

                // Audio service is running
                if (audioService != null)
                {
                    // Initialize play button
                    setPlayPauseVisible(audioService.isPlaying());

                    // Initialize UI status
                    AudioService.PlaybackState playerState = audioService.getState();
                    if (playerState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        stopStatusBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheItemState.PLAYING));
                    }
                    else if (playerState == AudioService.PlaybackState.Paused)
                    {
                        startStatusBlink();
                        updateStatusText(CacheItem.CacheItemState.PAUSED);
                    }
                    else if (playerState == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        stopStatusBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheItemState.STOPPED));
                    }
                    else if (playerState == AudioService.PlaybackState.Preparing)
                    {
                        stopStatusBlink();
                        if (playlist != null)
                        {
                            // Buffering applies only to a remote file with no cached copy.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote())
                            {
                                if ((audioCacheService == null) || (!audioCacheService.isCached(audioItem.url)))
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String activityTitle = getActivityTitleForAnalytics();
                String progressDescription = "Podcast (" + AppConfig.getActivityName(this, podcastId) + ")";
            }
        }
    }

    /**
     * True when the service holds this same playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * True for any cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
     * CANCELLED and ERROR allow a new download. False without a cache service.
     */
    private boolean canDownload(String fileName)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheItemState state = audioCacheService.getState(fileName);
            return (state != CacheItem.CacheItemState.QUEUED
                    && state != CacheItem.CacheItemState.DOWNLOADING
                    && state != CacheItem.CacheItemState.DOWNLOADED
                    && state != CacheItem.CacheItemState.PLAYING);
        }

        return false;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false without a cache service.
     */
    private boolean isQueuedOrDownloading(String fileName)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheItemState state = audioCacheService.getState(fileName);
            return (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING);
        }
        return false;
    }

    /**
     * Stricter than isPlaylistPlaying: the service's current index must also equal the shown
     * track.
     */
    private boolean isCurrentTrackActive()
    {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * True only for a non-empty name equal to the shown episode's URL.
     */
    private boolean isCurrentFile(String fileName)
    {
        return (fileName != null
                && fileName.length() > 0
                && fileName.equals(getCurrentFileUrl()));
    }

    /**
     * Sends PAUSE only when this exact track is the service's current one. The cache is marked
     * PAUSED before the intent goes out, so a status read before the broadcast already agrees.
     */
    private void pausePlayback()
    {
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
        {
            if (audioCacheService != null)
            {
                // Set state in cache to PAUSED to match service
                audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheItemState.PAUSED);
            }

            Intent intent;
            intent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Free text for the status line, used for buffering, deletion, download progress and error
     * text; updateStatusText covers the CacheItemState labels.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * Current bar progress in ms, or 0 without a bar. playTrack passes it as SEEK_TO so playback
     * starts where the bar stands.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Shows the cache's state for the file; without a cache service the status is left unchanged.
     */
    private void updateCacheStatus(String fileName)
    {
        if (audioCacheService != null)
        {
            updateStatusText(audioCacheService.getState(fileName));
        }
    }

    /**
     * The shown episode's URL, or an empty string with no playlist or item. Every receiver filter
     * and cache call uses it as the key.
     */
    private String getCurrentFileUrl()
    {
        String fileName = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                fileName = item.url;
            }
        }
        return fileName;
    }

    /**
     * Applies a stored position only when it is positive; 0 or less leaves the bar untouched.
     */
    private void restoreProgress(String fileName)
    {
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormat.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Hides the byte bar, looking it up first if no download broadcast has found it yet.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTimeTotal(String text)
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null)
        {
            timeTotal.setText(text);
        }
    }

    /**
     * Shows go-to when the service is on this playlist but its current index is another track. The
     * menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean isVisible = (audioService != null && trackIndex != -1)
                    && (isPlaylistPlaying() && playlist != null
                    && playlist.getCurrentIndex() != trackIndex);
            if (wasVisible != isVisible)
            {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTimeCurrent(String text)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText(text);
        }
    }

    /**
     * visible true means playing: the pause button shows and a tap on the button area pauses.
     * false shows play, and a tap plays.
     */
    private void setPlayPauseVisible(boolean visible)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null)
        {
            buttonsLayout = findViewById(R.id.buttons);
        }

        if (buttonsLayout != null)
        {
            buttonsLayout.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Toggles Download, Cancel and Delete from the cache state. Without a cache service or
     * playlist, all three are hidden.
     */
    private void updateMenuItems()
    {
        if (audioCacheService != null
                && playlist != null)
        {
            boolean invalidate = false;

            // Currently playing file
            String currentFile = getCurrentFileUrl();

            // Current track
            AudioItem item = playlist.getItem(trackIndex);

            boolean downloadable = item != null && item.isRemote();
            boolean cached = audioCacheService.isCached(currentFile);
            boolean canDownload = downloadable && !cached;

            // Download
            if (downloadItem != null)
            {
                // Download stays visible only for a remote, uncached file whose state canDownload
                // accepts.
                if (downloadItem.isVisible() != (canDownload && canDownload(currentFile)))
                {
                    downloadItem.setVisible(canDownload && canDownload(currentFile));
                    invalidate = true;
                }
            }

            // Cancel download
            if (cancelDownloadItem != null)
            {
                // On this path Cancel follows only DOWNLOADING.
                if (cancelDownloadItem.isVisible() != (canDownload && audioCacheService.getState(currentFile) == CacheItem.CacheItemState.DOWNLOADING))
                {
                    cancelDownloadItem.setVisible(canDownload && audioCacheService.getState(currentFile) == CacheItem.CacheItemState.DOWNLOADING);
                    invalidate = true;
                }
            }

            // Delete
            if (deleteItem != null)
            {
                // Delete follows whether a remote episode has a cached copy.
                if (deleteItem.isVisible() != (downloadable && audioCacheService.isCached(getCurrentFileUrl())))
                {
                    deleteItem.setVisible(downloadable && audioCacheService.isCached(getCurrentFileUrl()));
                    invalidate = true;
                }
            }

            // The menu is rebuilt only when some item changed, so routine broadcasts do not redraw
            // it.
            if (invalidate)
            {
                supportInvalidateOptionsMenu();
            }
        }
        else
        {
            // Cache service not initialized
            boolean invalidate = false;
            if (downloadItem != null
                    && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null
                    && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null
                    && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
            if (invalidate)
            {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Puts the bar and the time label back to the start.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying, so a
     * pause or stop ends the loop until updateSeekBar starts it again.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null
                    && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isCurrentTrackActive = false;
                if (playlist != null)
                {
                    // The bar moves only when the service is on this playlist and this track;
                    // otherwise the loop keeps running without touching the page.
                    isCurrentTrackActive = playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;
                }

                if (isCurrentTrackActive)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of 0 or less shows 0:00.
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Attaches to AudioService and reconciles playlists: the page either hands its playlist to the
     * service or adopts the service's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceReference. A null result leaves the
            // activity unconnected.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null)
            {
                return;
            }

            serviceConnected = true;

            updateSeekBar();

            // Activity already has a playlist
            if (playlist != null)
            {
                // Update audio service with playlist, if needed
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps its own instance when it is the same
                // playlist, so the page shares its current index.
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Same playlist
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        // A service that is preparing, playing or paused keeps its playlist, and
                        // the page stays on its own copy.
                        if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
                                || servicePlaylist.playbackState == AudioService.PlaybackState.Playing
                                || servicePlaylist.playbackState == AudioService.PlaybackState.Paused)
                        {
                            // Preparing, playing or paused - can't change the playlist
                        }
                        else
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = AUDIO_PLAYER;
                        }
                    }
                }
                else
                {
                    // A service with no playlist, or an empty one, takes this page's playlist and
                    // player type.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER;
                }

                // Refresh the options menu for the current playlist
                supportInvalidateOptionsMenu();

                // Current track is paused in the service
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused)
                {
                    // Reattached while this episode is paused in the service: the blink that marks
                    // the pause starts again.
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null)
                    {
                        if (item.isSameAs(audioService.getCurrentItem()))
                        {
                            startStatusBlink();
                        }
                    }
                }
            }
            else
            {
                // No playlist yet: the page adopts the service's non-empty playlist when it has
                // this player type and was started from this activity class, or from one whose
                // name contains the playlist folder. It then shows that playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == AUDIO_PLAYER)
                {
                    // Audio service is running: pass playlist back to activity
                    final String activityClassName = Podcast39466_Episode.this.getClass().getName();
                    if (activityClassName.equals(servicePlaylist.activityClassName)
                            || activityClassName.contains(servicePlaylist.folder))
                    {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears the reference, so later calls see no service.
            serviceConnected = false;
            audioService = null;
        }
    };
    /**
     * serviceBinding marks a bind already requested, so that onStart and startPlaybackService do
     * not bind twice. serviceConnected is set once the service is attached.
     */
    private boolean serviceConnected;
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * cacheServiceStarted marks the start-and-bind request and cacheServiceBound the connection;
     * onStop resets both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    /**
     * Attaches to AudioCacheService, selects the cache files, and refreshes status, position and
     * menus for the shown episode.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // The shared cache file becomes current and the podcast's own file is merged in.
                // Their LOADED broadcasts refresh the menus again.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast39466_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Update cached status
                        updateCacheStatus(item.url);

                        // Initialize cached position, but only if this track is not the one playing
                        boolean isCurrentTrackActive = false;
                        // Only a track the service is not on gets its stored position. The active
                        // one follows the live position.
                        if (audioService != null)
                        {
                            isCurrentTrackActive = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;
                        }
                        if (!isCurrentTrackActive)
                        {
                            restoreProgress(item.url);
                        }
                    }

                    // Update download and delete menu items
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * STOPPED and READY clear the line; every other state shows its label.
     */
    private void updateStatusText(CacheItem.CacheItemState state)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if (state == CacheItem.CacheItemState.STOPPED
                    || state == CacheItem.CacheItemState.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * startService keeps the service running beyond this activity's binding. Binding happens only
     * when not yet connected; otherwise the bar is refreshed for the new track.
     */
    private void startPlaybackService(Intent intent)
    {
        startService(intent);

        if (!serviceConnected)
        {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Syncs the bar with the service for the active track, or with the cached position for any
     * other, and installs the drag listener.
     */
    private void updateSeekBar()
    {
        // The bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isCurrentTrackActive = false;
            if (playlist != null)
            {
                isCurrentTrackActive = playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
            }

            // Live values are used only when the service has prepared this exact track. The max
            // comes from getDuration, in ms.
            if (audioService.isPrepared() && isCurrentTrackActive)
            {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.formatMillis(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                setTimeTotal(duration > 0 ? TimeFormat.formatMillis(duration)
                        : "0:00");

                if (audioService.isPlaying())
                {
                    // Starts the one-second polling loop in progressUpdater.
                    seekBar.postDelayed(progressUpdater, 1000); // 1 second
                }
            }
            else
            {
                // This track is not playing: restore the cached position
                AudioItem item = null;
                // This track is not the one playing, so the stored cache position is shown instead
                // of live values.
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null)
                {
                    int position = audioCacheService.getProgress(item.url);
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call, so only the latest one reacts to drags.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser)
                {
                    // Audio service is running
                    if (fromUser && audioService != null)
                    {
                        // A user drag seeks the service only for the active track. The position is
                        // always written to the cache, so the next play starts there through
                        // SEEK_TO.
                        boolean isCurrentTrackActive = false;
                        if (playlist != null)
                        {
                            isCurrentTrackActive = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;
                        }

                        if (isCurrentTrackActive)
                        {
                            audioService.seekTo(progress);
                        }

                        setTimeCurrent(TimeFormat.formatMillis(progress));
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0)
                {
                }
            });

            // Pause shows only while the service plays this exact track.
            setPlayPauseVisible(audioService.isPlaying()
                    && isCurrentTrackActive);
        }
    }

    /**
     * Starts this episode. It first requires a valid index and, with a bound service, pushes the
     * playlist, player type and caching, so the PLAY intent's TRACK_INDEX refers to this playlist.
     */
    private void playTrack(PlayMode playMode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_PLAYER;
                audioService.setCacheEnabled(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Local files and bundled resources skip the cache checks and go to the last
                // branch.
                if (!item.isLocalFile() && !item.isResource())
                {
                    if (!item.type.isLiveStream() && item.isRemote())
                    {
                        // Remote episodes need the cache to choose between cached, streamed and
                        // downloaded playback, so without it a toast is shown and nothing starts.
                        if (audioCacheService == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A cached copy is always preferred, whatever playMode says.
                        if (audioCacheService.isCached(item.url))
                        {
                            // Play the downloaded file
                            Intent intent;
                            intent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", AUDIO_PLAYER); // Player type
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.url, seekPosition);
                            // The status says STREAMING only when the service is already on this
                            // file and streaming it; otherwise PLAYING.
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                                    ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
                            startPlaybackService(intent);
                            return;
                        }

                        // STREAM plays straight from the URL, starting at the bar's position.
                        if (playMode == PlayMode.STREAM)
                        {
                            // Stream the remote file
                            Intent intent;
                            intent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", AUDIO_PLAYER); // Player type
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.url, seekPosition);
                            // Reports PLAYING when the service is already on this file from the
                            // cache; otherwise STREAMING.
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingCachedFile()
                                    ? CacheItem.CacheItemState.PLAYING : CacheItem.CacheItemState.STREAMING);
                            startPlaybackService(intent);
                            return;
                        }

                        // Download-then-play runs only when canDownload allows it and external
                        // storage is writable. A queued or active download starts nothing new.
                        if (canDownload(item.url))
                        {
                            // Download first, then play
                            String url = item.url;
                            if (url != null && url.length() > 0)
                            {
                                if (StorageUtils.isWritable())
                                {
                                    // The start position is stored first, so it is kept while the
                                    // file downloads.
                                    audioCacheService.setProgress(item.url, getSeekPosition());
                                    // Downloads with autoplay: the play intent plays the track once it
                                    // is cached. A false return means the download was not
                                    // started.
                                    if (!audioCacheService.download(url, false, true, Podcast39466.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                }
                else
                {
                    // Play the local file
                    Intent intent;
                    // Local files play directly; the cache only records the start position, when
                    // the cache service is bound.
                    intent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", AUDIO_PLAYER); // Player type
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.url, seekPosition);
                    }
                    updateStatusText(CacheItem.CacheItemState.PLAYING);
                    startPlaybackService(intent);
                }
            }
        }
    }

    /**
     * Starts the current-time blink used to mark a pause.
     */
    private void startStatusBlink()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Stops the blink and shows the label. Both happen only once the label has been looked up.
     */
    private void stopStatusBlink()
    {
        if (blinkController != null)
        {
            if (timeCurrent != null)
            {
                blinkController.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each start rebuilds what onStop tore down: playlist, track, play mode, both service
     * connections and the three receivers. It then refreshes the bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Load latest playlist, if we don't have it from the saved instance state
        if (playlist == null)
        {
            // The manager's playlist is taken only when none is held, and a saved trackIndex wins
            // over the intent's TRACK_INDEX.
            playlist = Podcast39466_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                    {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on each start, so a change made in PodcastPreferences applies on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to local service
        Intent intent;

        // Audio player service
        if (!serviceConnected && !serviceBinding)
        {
            // serviceBinding is set before binding, so a second start before the connection
            // callback does not bind again.
            serviceBinding = true;
            intent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", AUDIO_PLAYER); // Player type
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Audio cache service
        if (cacheServiceBound == false && !cacheServiceStarted)
        {
            // Create and bind to service
            cacheServiceStarted = true;
            // The cache service is started as well as bound, so it outlives the binding and
            // downloads continue. BIND_IMPORTANT raises its priority to match this client.
            intent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound)
        {
            // Service is running
            if (audioCacheService != null)
            {
                // When already bound, the cache files are selected again.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast39466_cache.dat");
            }
        }

        // Broadcast receiver for audio player service
        if (audioServiceReceiver == null)
        {
            // Create a filter to select the broadcasted message that this
            // receiver will receive
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.ERROR");
            // The filter lists CATEGORY_DEFAULT, and an IntentFilter matches only when every
            // category of a broadcast is among its own.
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver for the broadcast intent
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Broadcast receiver for downloader
        if (fileDownloaderReceiver == null)
        {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver for the broadcast intent
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
            }
        }

        // Broadcast receiver for audio cache service
        if (audioCacheReceiver == null)
        {
            // Create a filter to select the broadcasted message that this
            // receiver will receive
            IntentFilter audioCacheIntentFilter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ERROR");
            audioCacheIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.LOADED");
            audioCacheIntentFilter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADING");
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver for the broadcast intent
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
            }
        }

        // Start the updater to display the progress
        updateSeekBar();
    }

    /**
     * Registered in onStart and cleared in onStop, like the other two receivers.
     */
    private AudioServiceReceiver audioServiceReceiver;

    @Override
    protected void onStop()
    {
        super.onStop();

        // Cache state is saved before the reference is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from service
        if (serviceConnected)
        {
            // Unbinding and resetting both flags lets the next onStart bind afresh.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound)
        {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Unregister receivers
        if (audioServiceReceiver != null)
        {
            // Receivers are unregistered and nulled, so onStart registers new ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView()
    {
        // The activity uses the audio_episode_main layout, which holds the stub that onCreate
        // inflates.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * -1 is the same int as opaque white 0xFFFFFFFF, so that swatch leaves the backgrounds
     * unchanged. Any other colour is painted on both panels, and the text colour then goes through
     * applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int titleBackgroundColor, int textColor)
    {
        if (titleBackgroundColor != -1)
        {
            toolbarSwatchColor = titleBackgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Opaque white is the cue to compute the tint from the toolbar theme, as the contrast colour
     * of that theme colour. If the attribute does not resolve, toolbarColor keeps its earlier
     * value, 0xDFFFFFFF at first. Any other colour is used as given.
     */
    private void applyToolbarColor(int textColor)
    {
        if (textColor == 0xFFFFFFFF)
        {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeAttr));
                toolbarColor = textColor;
            }
        }
        else
        {
            toolbarColor = textColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            // SRC_IN draws the tint only where the icon has pixels, keeping the icon's shape.
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // Local lookups here do not fill the cached view fields.
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(toolbarColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(toolbarColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(toolbarColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(toolbarColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(toolbarColor);
        }
    }
}
