/*
 * Shows one podcast's episode list and drives playback, streaming, downloads, rewinds, sharing and
 * setting episodes as phone sounds through two bound services, AudioService and AudioCacheService.
 * An expandable playlist is loaded, expanded or saved by Podcast39466_PlaylistManager, which hands
 * lists over in a static field and reports by local broadcast; a fixed one is built from resource
 * arrays. onStart binds the services and registers four local receivers, and onStop saves, unbinds
 * and unregisters them. Service connections, broadcasts and CacheSyncTask redraw the adapter after
 * state changes, and track metadata is fetched behind a progress dialog before a managed info
 * dialog shows it.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is itself the row-click and context-menu listener, so the adapter is created with
 * this activity passed for both. Every context-menu entry uses the track position as its item id
 * and an action code as its group id, and onContextItemSelected dispatches on that group id.
 */
public class Podcast39466 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Static, so it is shared by every instance. When false, the download and download-and-play
     * entries are left out of the track context menu, while the cancel and stream entries are
     * still offered.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * One checker is shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker navigationHelper = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
     * action tests it for null first, because the service may not have connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound turns true only in onServiceConnected, while cacheServiceBindRequested
     * turns true as soon as onStart asks to bind. A second onStart before the connection arrives
     * therefore does not bind again, and onStop unbinds when the request flag is set and resets
     * both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The latest reconciliation task. A new one replaces the field each time a service connects or
     * a cache index file finishes loading, and onStop cancels only the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings are the contents of the track-info dialog.
     * showTrackInfo fills them, onPrepareDialog copies them into the view, and they are carried
     * across recreation through the instance-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 is up. onSaveInstanceState stores it and
     * onCreate restores it, so a non-null value after recreation means a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's URL to decide whether a new stream lookup is needed; it is
     * saved and restored under the key "LastBad7Html".
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the track list comes through Podcast39466_PlaylistManager, false when it is built
     * directly from resource arrays. It decides whether onStop saves the JSON file and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and clears the
     * flag.
     */
    private boolean refreshPending;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu; it is null before onCreateOptionsMenu runs and when
     * the menu was built without a refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner has been requested but the menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner once it does.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh action; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list shown on screen. After the audio service connects it may be replaced by the
     * service's own instance of the same playlist, so that its current index and playback state
     * match the player.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    int themeIndex = -1;
    /**
     * These two fields hold the local sound code (1 ringtone, 2 notification, 3 alarm) and the
     * track index while a permission dialog or the settings screen is open; -1 in both means
     * nothing is waiting. The sound code doubles as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * A single Toast reused by setRepeatMode, so each change of repeat mode updates the text of
     * one toast instead of creating a new one.
     */
    private Toast toast = null;

    private int customBackgroundColor = ~(1 << 29);
    private int customTextColor = ~(1 << 29);

    /**
     * audioServiceStarted means a bind to AudioService has been requested. onStart checks it
     * together with audioServiceBound so the bind happens once per start, and onStop unbinds only
     * when it is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;

    /**
     * These flags gate the ringtone, notification and alarm actions; each of those actions in
     * onContextItemSelected does nothing unless its flag is set.
     */
    private boolean externalStoragePermissionRingtone = false;
    private boolean externalStoragePermissionNotification = false;
    private boolean externalStoragePermissionAlarm = false;
    /**
     * shareEnabled controls the share entry of the track context menu and its handling;
     * shareMenuVisible controls the share action of the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;

    /**
     * Created together with the activity on the main thread, so runnables posted to it from
     * metadata callbacks run there and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotationIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. The
     * first service connection or adapter refresh that sees it consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Links the player to the list: when the service connects, the activity either adopts the
     * service's playlist or gives the service its own, then reconciles the cache and starts any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the checks below also allow
            // for get() returning null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;
            isVerboseLogging();

            if(playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();

                // A non-empty playlist already in the service is adopted only when it is the same
                // playlist, and a different one is left playing untouched. An empty or missing
                // service playlist is replaced by this activity's list.
                if(current != null && current.size() != 0) {
                    // Adopting the service's instance keeps the list's current index and playback
                    // state equal to what is actually playing, and the adapter is pointed at the
                    // same instance.
                    if(playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isCacheEnabled());
                }

                isCacheEnabled();
                // Cache records are reconciled again now that the player's state is known.
                cacheSyncTask = new CacheSyncTask();

                if(cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A track from the launching intent takes priority over refreshPending. Both are
                // cleared, so the start happens only once.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Whether goto_current_track is visible depends on the service, so the options menu is
            // rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Points the service at the shared cache index file, then merges this podcast's own
            // index file into it. The LOADED broadcast for either name later triggers another sync
            // in AudioCacheServiceReceiver.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast39466_cache.dat");
            isCacheEnabled();

            // Caching is switched on in the player only when the player holds this same playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // The adapter shows the download state of each row, so it receives the cache service.
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setCache(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();

            if(cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Every reference to the cache is dropped, so menu building and the sync task treat
            // the cache as unavailable and the adapter stops reading cache state.
            cacheServiceBound = false;
            cacheController = null;
            audioCacheService = null;
            isCacheEnabled();
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each run flips the time label between visible and invisible. blinkVisible holds the
     * visibility to apply next, so starting from false the first run hides the label and the
     * second shows it again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player for its position and reposts itself once a second for as long as the
     * service reports playing. When playback stops the chain ends until something posts the
     * runnable again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    // -1 means the player has no position: the bar is still set to that value and
                    // the label shows 0:00.
                    if(progress != -1) {
                        seekBar.setProgress(progress);

                        // The label is looked up lazily and kept in the field; if findViewById
                        // returns null, the text is simply not updated.
                        if(currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                        if(currentTimeView != null) {
                            currentTimeView.setText(TimeFormat.formatMillis(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);

                        if(currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                        if(currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // The repost goes through the seek bar's message queue and is made only while
                    // playing, so a paused or stopped player ends the polling.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }

                    return;
                }

                isVerboseLogging();
            }
        }
    };

    /**
     * Builds a PendingIntent that, when fired, asks AudioService to play trackIndex of this
     * podcast with player type 2. As an extra it carries a second PendingIntent that starts a load
     * of the playlist JSON file through Podcast39466_PlaylistManager. That inner intent takes a
     * fresh code from RequestCodes.next(), so it is not matched with an earlier PendingIntent of
     * the same code. Download-and-play hands the result to the cache service to fire once the
     * download finishes.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 2);

        // A null playlist leaves out the playlist id; an empty or null title is likewise left out.
        if(playlist != null) {
            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYLIST_MANAGER_PREFIX", Podcast39466_PlaylistManager.getPackagePrefix());

        if(trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast39466_PlaylistManager.createLoadIntent(context, "Podcast39466_playlist.json");
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds "title (album, artist, date) url" from the parts that are present, then wraps it in
     * the listening_to string. Example: title "Ep 5", no album, artist "X" and a parseable pubDate
     * give "Ep 5 (X, <short date>) " followed by the URL. An item without a title contributes only
     * its URL, and a null item contributes nothing.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if(item != null) {
            String title = item.title;

            if(title != null && title.length() > 0) {
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String date = item.pubDate;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                // A pubDate counts only when DateParser can parse it, so an unparseable date never
                // adds a part or a comma.
                boolean haveDate = date != null && date.length() > 0 && DateParser.parse(date) != null;

                if(haveAlbum || haveArtist || haveDate) {
                    nowPlaying += " (";

                    if(haveAlbum) {
                        nowPlaying += album;

                        if(haveArtist) {
                            nowPlaying += ", " + artist;
                        }

                        if(haveDate) {
                            Date releaseDate = DateParser.parse(date);
                            // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short date with
                            // abbreviated names, formatted for the device locale.
                            nowPlaying += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(haveArtist) {
                        nowPlaying += artist;

                        if(haveDate) {
                            Date releaseDate = DateParser.parse(date);
                            nowPlaying += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(haveDate) {
                        Date releaseDate = DateParser.parse(date);
                        nowPlaying += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    nowPlaying += ")";
                }

                // nowPlaying already holds a non-empty title at this point, so a space always
                // separates it from the URL.
                if(nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }

                nowPlaying += item.url;
            } else {
                String url = item.url;

                if(url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once the storage write
     * permission is held. The request is saved in the pending fields first, because the answer
     * arrives later in onRequestPermissionsResult with the sound code as request code. When the
     * platform says a rationale should be shown, a dialog asks first, and declining or cancelling
     * it clears the pending fields.
     */
    private void setAsSoundWithPermission(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast39466.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
            }
        } else {
            // The local codes 1, 2 and 3 map to RingtoneManager types. Any other code sets nothing
            // but still clears the pending request.
            switch(soundType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Podcast39466_PlaylistManager to load the saved playlist JSON, passing maxAge in
     * milliseconds. The load outcome is handled by PlaylistManagerReceiver through the loaded,
     * not-loaded and error broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.action.LOAD", null, this, Podcast39466_PlaylistManager.class);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME", "Podcast39466_playlist.json");
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a metadata lookup: it clears the task and pending item, then on the main thread
     * removes the progress dialog, fills the trackInfo fields and shows dialog 2, whose view
     * onPrepareDialog fills from those fields. With stream data, the stream's current title is
     * added after a blank line and the statistics section lists status, listeners, peak, maximum
     * and bitrate. Artist, album and year are always reset to empty, so those sections stay
     * hidden.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfoText;

                    // A null result, or the one returned by LoadResult.empty(), means there is no
                    // stream data, and only title and description are set.
                    if(loadResult != null && loadResult != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if(loadResult.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + loadResult.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero streamStatus counts as online.
                        boolean streamIsOnline = loadResult.streamStatus != 0;
                        String onlineLine = streamIsOnline ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String listenersLine = getString(R.string.metadata_current_listeners, new Object[] { loadResult.currentListeners, loadResult.uniqueListeners });
                        String peakLine = getString(R.string.metadata_peak_listeners, new Object[] { loadResult.peakListeners });
                        String maxLine = getString(R.string.metadata_max_listeners, new Object[] { loadResult.maxListeners });
                        String bitRateLine = getString(R.string.metadata_bitrate, new Object[] { loadResult.bitrate });
                        trackInfoText = onlineLine + lineSeparator + listenersLine + lineSeparator + peakLine + lineSeparator + maxLine + lineSeparator + bitRateLine;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoText = "";
                    }

                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfoHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the player and to the list, stores its name under REPEAT_MODE in a
     * private preferences file, and toasts the message if one is given; the options menu passes
     * null, so it shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.MelroLio.EricThomasMotivationalApp.SoundBoardActivity", Context.MODE_PRIVATE);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private static boolean isVerboseLogging() {
        return false;
    }

    /**
     * True when url is non-null and differs from the URL of the last stream lookup; a null url
     * never counts as new.
     */
    private boolean hasNewTrackInfoHtml(String url) {
        return !(url == null || url.equals(lastTrackInfoHtml));
    }

    /**
     * From API 23 on, changing system sounds also needs the write-settings grant, which only the
     * system settings screen can give. The positive button opens that screen for this package with
     * request code 50, and onActivityResult then retries setAsSoundWithPermission with the saved
     * pending values.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.MelroLio.EricThomasMotivationalApp"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Moves the current track position over when the service already holds this playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist existing = audioService.getPlaylist();

            if(existing != null) {
                Playlist.isLoggingEnabled();

                // When the service holds the very same object as the shown list, there is no index
                // to carry over, and only the playback state is copied.
                if(!existing.equals(playlist)) {
                    // A different playlist in the service is left alone, and the new list is not
                    // handed over.
                    if(!existing.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its item still matches what is playing.
                    // Otherwise the playing item is looked up in the new list, first by item and
                    // then by URL. Example: the index is -1 but the service plays the episode that
                    // sits at position 4 of the new list, so savedIndex becomes 4.
                    int savedIndex = existing.getCurrentIndex();

                    if(savedIndex == -1 || !AudioItem.isSameAs(existing.getItem(savedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null) {
                            savedIndex = newPlaylist.indexOf(currentItem);

                            if(savedIndex == -1) {
                                savedIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }

                    // A lookup that finds nothing (-1) leaves the new list's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }

                // Reached whenever the service already had a playlist, so the new list shows the
                // player's state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for instance state and shows it in the track title view. The view is looked
     * up once and cached until playTrack or onStop clears the reference.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private static boolean isNowPlayingTextShown() {
        return false;
    }

    /**
     * Starts trackIndex through AudioService: marks it current in the list, hands the list to the
     * player and sends the play action. A position stored by the cache service is added as
     * SEEK_TO, so a partly heard episode resumes. Nothing is sent when the adapter has no item at
     * that index or the service is not connected. Because the service is started, it keeps running
     * after this activity unbinds; it is also bound if no bind exists yet.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if(adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX", trackIndex);

            if(audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.url);

                // Only a non-negative stored position is sent; zero makes playback start from the
                // beginning.
                if(seekTo >= 0) {
                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);
            // Cleared so the next status update looks the view up again.
            trackTitleView = null;

            if(!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has a phone radio; each
     * failing check shows its own toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type. soundType here is a RingtoneManager constant, not the local 1
     * to 3 code.
     */
    private void setAsSound(int trackIndex, int soundType) {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if(externalStorageAvailable) {
            if(playlist != null) {
                AudioItem item = null;

                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        // A missing TelephonyManager is treated as able; PHONE_TYPE_NONE, as on
                        // devices without a cellular radio, blocks only the ringtone type.
                        boolean canWriteRingtone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        if(!canWriteRingtone && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Fixed at OFF; PlaylistManagerReceiver applies it to each loaded or expanded list, so such a
     * list starts with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display string: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2)
     * and TYPE_ALARM (4). Any other value, including the local alarm code 3, throws
     * IllegalArgumentException, so callers must pass the RingtoneManager constant.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;

        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
        }

        return this.getString(stringId);
    }

    private static boolean isAutoPlayOnLoad() {
        return false;
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds an empty template with the fixed playlist id, manual order, the current shuffle mode
     * and repeat off, and publishes it as the manager's current playlist. It then asks the manager
     * to expand it using the four resource arrays and to save the result to the JSON file. The
     * spinner started here is stopped by the PLAYLIST_EXPANDED or expansion-error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39466_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id as the list built from resources in onCreate, so both routes give the
        // playlist one identifier.
        builder.id = "Podcast39466/podcast_playlist_1057606_456237_39466";
        builder.orderMode = Playlist.OrderMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.MelroLio.EricThomasMotivationalApp.Podcast39466_Episode";
        Playlist template = builder.build();
        Podcast39466_PlaylistManager.setCurrentPlaylist(template);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39466_track_files);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39466_track_titles);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39466_track_descriptions);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39466_track_types);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME", "Podcast39466_playlist.json");
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and cache,
     * restores the scroll position saved by savePlaybackPosition, then handles auto-play. A
     * pending auto-play track starts only when the player is stopped, or paused on another
     * playlist, and is cleared either way. Example: the player is paused on this same list, so
     * nothing starts and the paused track is kept.
     */
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }

        // Each row uses the podcast_list_row_podcast39466 layout.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39466));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);

                if(audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        SharedPreferences saved = getPreferences(Context.MODE_PRIVATE);

        if(saved != null) {
            // With nothing saved the list opens at the top.
            int listIndex = saved.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist != null && audioService != null) {
            boolean playThis = false;

            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads: stopped, or paused and not on this
                // list.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playThis = true;
                }

                if(playThis) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to start, and refreshPending is left
                // as it is.
                if(!refreshPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playThis = true;
                }

                if(playThis) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * The fallbacks to the list's or player's mode apply only when mode starts out null; as
     * initialised it is SEQUENTIAL, and that is what is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores in this activity's own preferences the first fully visible row, which refreshAdapter
     * reads back, plus the list's playback state name and current index. A result of -1 (no fully
     * visible row) is stored as 0. onPause and the refresh action call it so the list reopens at
     * the same place.
     */
    private void savePlaybackPosition() {
        if(layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(first == -1) {
                first = 0;
            }

            SharedPreferences saved = getPreferences(Context.MODE_PRIVATE);

            if(saved != null) {
                SharedPreferences.Editor editor = saved.edit();

                if(editor != null) {
                    editor.putInt("listIndex", first);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the player is connected and holds the same playlist; the receivers and the
     * prev and next buttons use it to choose between acting on the player and moving only the
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no separate grant, so it returns true; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * Replaces the refresh action with an indeterminate progress view. When the menu is not built
     * yet, refreshSpinning records the request so that onCreateOptionsMenu starts the spinner; the
     * flag is saved as StartProgressWhenActionReady.
     */
    private void startRefreshSpinner() {
        boolean needSpinner = true;

        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            needSpinner = false;
        }

        refreshSpinning = needSpinner;
    }

    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshSpinning = false;
    }

    /**
     * The manager saves the list held in its static current playlist, so that field is set right
     * before the save request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.action.SAVE", null, this, Podcast39466_PlaylistManager.class);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME", "Podcast39466_playlist.json");
        Podcast39466_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        if(position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast39466_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast39466_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(audioCacheService != null) {
                // Remote, downloadable items that are not yet cached get download and stream
                // choices chosen by their cache state; every other item is handled as a playable
                // file in the else branch.
                if(item != null && item.isDownloadable() && item.isRemote() && !audioCacheService.isCached(item.url)) {
                    if(downloadMenuEnabled) {
                        CacheItem.CacheItemState downloadState;
                        // The state is read once inside the condition. Download is offered only
                        // when the item is not queued, downloading, downloaded or playing, and
                        // download-and-play is also hidden while it is streaming.
                        boolean showDownload = audioCacheService != null
                                && (downloadState = audioCacheService.getState(item.url)) != CacheItem.CacheItemState.QUEUED
                                && downloadState != CacheItem.CacheItemState.DOWNLOADING
                                && downloadState != CacheItem.CacheItemState.DOWNLOADED
                                && downloadState != CacheItem.CacheItemState.PLAYING;

                        if(showDownload) {
                            if(audioCacheService.getState(item.url) != CacheItem.CacheItemState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean showCancel = audioCacheService != null && audioCacheService.getState(item.url) == CacheItem.CacheItemState.DOWNLOADING;

                    if(showCancel) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheItemState streamState;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean showStream = audioCacheService != null
                            && (streamState = audioCacheService.getState(item.url)) != CacheItem.CacheItemState.STREAMING
                            && streamState != CacheItem.CacheItemState.DOWNLOADING
                            && streamState != CacheItem.CacheItemState.DOWNLOADED
                            && streamState != CacheItem.CacheItemState.PLAYING;

                    if(showStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    boolean fromPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = fromPlaylist && playlist.isCurrentIndex(position);

                    // For the player's current track on this list, pause appears while playing,
                    // while stop appears while playing or paused, together with rewind once the
                    // position is past 0. Any other track gets rewind when the cache holds a saved
                    // position.
                    if(isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if(audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(audioCacheService.getProgress(item.url) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean fromPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = fromPlaylist && playlist.isCurrentIndex(position);
                    // This branch reads the list's stored playbackState, which follows the player
                    // once the service's instance has been adopted.
                    AudioService.PlaybackState state = playlist.playbackState;

                    if(!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if(isCurrentTrack) {
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if(state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if(audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean showRestart = audioCacheService.getProgress(item.url) > 0;

                        if(showRestart) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if(item != null && audioCacheService.isCached(item.url)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface cancelledDialog) {
                        // Cancelling the wait stops the lookup and forgets the item, so no info
                        // dialog follows, and removeDialog drops the managed instance.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Nothing is filled in unless showingTrackInfo is set, which showTrackInfo and the
                // restored instance state do.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if(titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null) {
                                // Posted so that the saved offset is applied after the new text is
                                // laid out; before layout there is no content height to scroll
                                // into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackInfoItem;

                if(item != null) {
                    // For a live stream, a URL that differs from the last lookup starts a
                    // ShoutcastInfoTask; the same URL skips the network and shows the info with
                    // empty stream data.
                    if(item.type.isLiveStream()) {
                        if(hasNewTrackInfoHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new MetadataTask.Callback() {
                                @Override
                                public void onComplete(LoadResult result) {
                                    showTrackInfo(item, result);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public void onComplete(LoadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        // Bundled assets are opened from the asset manager under the playlist
                        // folder, so folder "audio" and url "a.mp3" give "audio/a.mp3", while an
                        // empty or null folder uses the url alone. Other items are read from their
                        // URL by UrlMetadataTask.
                        if(item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String file = item.url;
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch(IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask webTask = new UrlMetadataTask(callback);
                            trackInfoTask = webTask;
                            webTask.execute(new String[] { item.url });
                        }
                    }
                } else if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        AudioItem selected;

        switch(item.getGroupId()) {
            case 1:
                // Each sound action runs only when its flag is set, and without the write-settings
                // grant it first goes through the system settings screen.
                if(externalStoragePermissionRingtone) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                return true;
            case 2:
                if(externalStoragePermissionNotification) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                return true;
            case 3:
                if(externalStoragePermissionAlarm) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                return true;
            case 4:
                if(shareEnabled) {
                    if(playlist != null) {
                        selected = playlist.getItem(index);

                        if(selected != null) {
                            String shareText = buildNowPlayingText(selected);

                            // If the built text is empty, the app name wrapped in listening_to is
                            // shared instead.
                            if(shareText.length() == 0) {
                                shareText = AppConfig.getAppName(this, themeIndex);
                                shareText = this.getString(R.string.listening_to, new Object[] { shareText });
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }

                return true;
            case 6:
                if(playlist != null) {
                    selected = playlist.getItem(index);

                    if(selected != null) {
                        selected.type.isLiveStream();
                        // Showing dialog 3 makes onPrepareDialog start the lookup for this item.
                        pendingTrackInfoItem = selected;
                        showDialog(3);
                    }
                }

                return true;
            case 11:
                if(playlist != null) {
                    selected = playlist.getItem(index);

                    // Live streams and non-downloadable items are ignored. Otherwise the download
                    // carries a play PendingIntent, so playback of this track can start once the
                    // file is cached.
                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = selected.title;
                        PendingIntent playIntent = createPlayIntent(this, playlist, index, title, requestCode);

                        if(playIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.download(selected.url, false, true, playIntent);
                            } else {
                                // Without a bound cache service the same request is sent as a
                                // DOWNLOAD intent that starts the service.
                                intent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", selected.url);
                                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", true);
                                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            case 12:
                if(playlist != null) {
                    selected = playlist.getItem(index);

                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadAutoplay(selected.url, false);
                        } else {
                            // Download only: this intent route sets AUTOPLAY to false and carries
                            // no play intent.
                            intent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", selected.url);
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }

                return true;
            case 13:
                if(playlist != null && audioCacheService != null) {
                    selected = playlist.getItem(index);

                    if(selected != null) {
                        audioCacheService.cancelDownload(selected.url);
                    }
                }

                return true;
            case 14:
            // Stream and play both start the track through playTrack.
            case 15:
                playTrack(index);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop are sent only when the chosen row is the player's current track
                // on this same playlist; other rows are ignored.
                if(audioService != null && playlist != null) {
                    boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = fromPlaylist && playlist.isCurrentIndex(index);

                    if(isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }

                return true;
            case 17:
                if(audioService != null && playlist != null) {
                    boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = fromPlaylist && playlist.isCurrentIndex(index);

                    if(isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }

                return true;
            case 18:
                // For the current track the player seeks to 0 and the saved position is reset; for
                // any other track only the saved position is reset. The list is then redrawn so
                // the row's progress display updates.
                if(audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = fromPlaylist && playlist.isCurrentIndex(index);

                    if(isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);

                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
                        }

                        rewound = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
                        rewound = true;
                    }

                    if(rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            case 19:
                if(playlist != null) {
                    selected = playlist.getItem(index);

                    if(selected != null) {
                        // The downloaded file is deleted directly when the cache service is bound,
                        // otherwise through a DELETE intent to that service.
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.url);
                        } else {
                            intent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI", selected.url);
                            this.startService(intent);
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39466_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the grant is now held and a request is waiting, the sound is set, which may still ask
        // for the storage permission; otherwise the waiting request is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            RecyclerView.Adapter adapter;

            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Playlist.ShuffleMode shuffleMode;
                if(id == R.id.indicator_shuffle) {
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.getString(R.string.audio_shuffle_is_off);
                    }
                } else {
                    if(id == R.id.indicator_repeat) {
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                        switch(repeatMode) {
                            case OFF:
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39466_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if(themeIndex == -1) {
            themeIndex = AppConfig.getThemeIndex(this);
        }

        boolean showTrackInfo;
        Intent intent;
        if(savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showTrackInfo;
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending lookup means track info is about to be shown, which changes the
            // load age used below.
            if(this.pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if(this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;

        // isLoadingOrExpanding keeps a second request from being sent while one from an earlier
        // instance is still running.
        if(!Podcast39466_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39466_track_types, R.array.Podcast39466_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // While track info is showing or a lookup is pending, the load is requested with
                // max age 0, otherwise with one day.
                boolean useMaxAge = !this.showingTrackInfo && !showTrackInfo;
                long maxAge = useMaxAge ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast39466/podcast_playlist_1057606_456237_39466";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast39466_track_files, R.array.Podcast39466_track_titles, R.array.Podcast39466_track_descriptions, R.array.Podcast39466_track_types);
                resourceBuilder.orderMode = Playlist.OrderMode.MANUAL;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.MelroLio.EricThomasMotivationalApp.Podcast39466_Episode";
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start the flags are derived here; after recreation they were restored
            // from the bundle above.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39466_track_types, R.array.Podcast39466_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Podcast39466_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the content banner into contentAdLayout; onDelayedAdLoad repeats the same load.
        AdLoader.loadBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.rotationIndex = display.getRotation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareItem;
        if(shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if(this.refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;

        switch(item.getItemId()) {
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";

                if(audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getCurrentTitle();

                    // The no_track placeholder title is not shared.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.url;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = AppConfig.getAppName(Podcast39466.this, themeIndex);
                    shareText = Podcast39466.this.getString(R.string.listening_to, shareText);
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                if(playlist != null && audioService != null) {
                    boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int current = playlist.getCurrentIndex();

                    if(fromPlaylist && current != -1) {
                        intent = new Intent(this, Podcast39466_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current);
                        Podcast39466_PlaylistManager.setCurrentPlaylist(playlist);
                        this.startActivity(intent);
                        // This break skips the toast below, which is shown only when there is no
                        // current track.
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                itemHandled = false;
                break;
        }

        if(!itemHandled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll and playback position each time the screen is left.
        this.savePlaybackPosition();
        this.configurationRetained = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list refreshes it: a last status of EXPANDED triggers another
        // expansion, and SAVED a load with a one-day max age; other statuses leave the list as it
        // is.
        if(this.playlistExpandable) {
            AdLoader.resetSession();
            LoadStatus status = Podcast39466_PlaylistManager.getStatus(this);
            if(status == LoadStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == LoadStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if(this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayMode(this);

        if(!this.audioServiceBound && !this.audioServiceStarted) {
            this.audioServiceStarted = true;
            Intent intent = new Intent("com.MelroLio.EricThomasMotivationalApp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        Intent intent;
        if(!this.cacheServiceBound && !this.cacheServiceBindRequested) {
            this.cacheServiceBindRequested = true;

            intent = new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if(this.cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast39466_cache.dat");
        }

        IntentFilter filter;
        if(audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DELETED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.LOADED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if(this.audioCacheServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this process.
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
            }
        }

        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.broadcast.STATE_CHANGED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(this.playlistExpandable && !Podcast39466_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.audioServiceStarted) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceStarted = false;
        }

        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();

        if(adapter != null) {
            adapter.setCache(null);
        }

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if(this.cacheServiceBindRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if(this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 is ignored; any other value becomes the toolbar color.
        if(color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        boolean fromPlaylist;

        if(item != null) {
            if(playlist != null && audioService != null) {
                fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if(fromPlaylist && current != -1) {
                    item.setVisible(true);
                    return super.onPrepareOptionsMenu(menu);
                }
            }

            item.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Checks the cache entries of the playlist against the files on storage and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The fields are read once: onStop, onDestroy and the playlist broadcasts clear or
            // replace them on the main thread while the loop runs.
            final Playlist playlist = Podcast39466.this.playlist;
            final AudioService audioService = Podcast39466.this.audioService;
            final AudioCacheService audioCacheService = Podcast39466.this.audioCacheService;

            if(playlist != null && audioCacheService != null) {
                // The storage checks are made once for the whole pass.
                boolean haveExternal = StorageUtils.isReadable();
                boolean storageWritable = StorageUtils.isWritable();

                if(audioService != null) {
                    AudioItem playingItem;
                    // When the player holds another list, AudioItem.empty() is used as the playing
                    // item, so no row of this list matches it.
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                    if(playingThis) {
                        playingItem = audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int numItems = playlist.size();

                    // The loop ends early once the task is cancelled, as onStop does.
                    for(int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if(item != null) {
                            String fileName = item.url;
                            boolean thisItem = item.isSameAs(playingItem);
                            CacheItem cacheItem;
                            String externalFilePath;

                            if(audioCacheService.isTracked(fileName)) {
                                cacheItem = audioCacheService.getItem(fileName);

                                // A record marked downloaded whose file cannot be found is marked
                                // not cached. This includes the case where external storage is not
                                // readable, because fileExists then stays false.
                                if(cacheItem.cached) {
                                    boolean fileExists = false;

                                    if(haveExternal && audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        externalFilePath = audioCacheService.getFilePath(cacheItem.filename);
                                        File externalFile = new File(externalFilePath);
                                        fileExists = externalFile.exists();
                                    }

                                    if(!fileExists) {
                                        audioCacheService.setCached(fileName, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record that is not marked cached but is in state
                                    // DOWNLOADED is settled by the file: if it exists the record
                                    // is marked cached, if not its state is reset to NONE.
                                    if(cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean fileExists = false;

                                        if(haveExternal && audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            externalFilePath = audioCacheService.getFilePath(cacheItem.filename);
                                            File externalFile = new File(externalFilePath);
                                            fileExists = externalFile.exists();
                                        }

                                        if(fileExists) {
                                            audioCacheService.setCached(fileName, true);
                                        } else {
                                            audioCacheService.setState(fileName, CacheItem.CacheItemState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheItemState state = cacheItem.state;

                                // Queued downloads are requested again only when storage is
                                // writable and the item is downloadable and not a live stream.
                                if(storageWritable && state == CacheItem.CacheItemState.QUEUED) {
                                    if(item.isDownloadable()) {
                                        if(!item.type.isLiveStream()) {
                                            audioCacheService.downloadAutoplay(item.url, false);
                                        }
                                    }
                                } else if(state != CacheItem.CacheItemState.PLAYING && state != CacheItem.CacheItemState.STREAMING || playingThis && thisItem) {
                                    if(!playingThis || !thisItem) {
                                        continue;
                                    }
                                } else {
                                    audioCacheService.setState(fileName, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's state is taken from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped player leaves
                            // it unchanged.
                            if(playingThis && thisItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        audioCacheService.setState(fileName, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setState(fileName, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    audioCacheService.setState(fileName, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, and the play states are left as
                    // they are.
                    int numItems = playlist.size();

                    for(int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if(item != null) {
                            String fileName = item.url;
                            if(audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                boolean exists;
                                String externalFilePath;

                                if(cacheItem.cached) {
                                    exists = false;
                                    if(haveExternal && audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        externalFilePath = audioCacheService.getFilePath(cacheItem.filename);
                                        File externalFile = new File(externalFilePath);
                                        exists = externalFile.exists();
                                    }
                                    if(!exists) {
                                        audioCacheService.setCached(fileName, false);
                                        changed = true;
                                    }
                                } else {
                                    if(cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        exists = false;

                                        if(haveExternal && audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            externalFilePath = audioCacheService.getFilePath(cacheItem.filename);
                                            File externalFile = new File(externalFilePath);
                                            exists = externalFile.exists();
                                        }

                                        if(exists) {
                                            audioCacheService.setCached(fileName, true);
                                        } else {
                                            audioCacheService.setState(fileName, CacheItem.CacheItemState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if(!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the list from player broadcasts, ignoring all of them while the player holds another
     * playlist. A state change redraws the rows, a position change moves the seek bar and the time
     * label, and an error message goes to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist()) {
                return;
            }

            RecyclerView.Adapter adapter;

            if("com.MelroLio.EricThomasMotivationalApp.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.STATE");
                intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 0);
                adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.MelroLio.EricThomasMotivationalApp.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if(currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if(currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.formatMillis(position));
                    }
                } else {
                    isVerboseLogging();
                }
            } else if("com.MelroLio.EricThomasMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
            } else if("com.MelroLio.EricThomasMotivationalApp.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else {
                String errorMessage;

                if("com.MelroLio.EricThomasMotivationalApp.broadcast.ERROR".equals(action)) {
                    errorMessage = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE");

                    if(errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: a status change redraws the list, deletion of a file that
     * belongs to this list shows a toast, a load of the shared or this podcast's index file starts
     * a new sync and redraws, and an error with a message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            if("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");

                if(fileName != null && fileName.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(fileName);
                }
            } else {
                String fileName;
                if("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DELETED".equals(action)) {
                    fileName = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");

                    if(fileName != null && fileName.length() > 0 && playlist != null && playlist.indexOfUrl(fileName) != -1) {
                        Toast.makeText(Podcast39466.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.LOADED".equals(action)) {
                    fileName = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");

                    if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39466_cache.dat"))) {
                        cacheSyncTask = new CacheSyncTask();
                        if(cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.CANCELLED".equals(action)) {
                    ;
                } else if("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast39466.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded list replaces the shown one with repeat
     * OFF and the current shuffle mode, is matched to the player's position and bound to the
     * adapter, and is given to the player when the player had no list or held the previous one. A
     * loaded list is also saved back, a missing saved list triggers an expansion, and an expansion
     * or its failure stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the player's list with the
                // list shown until now.
                boolean playThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Podcast39466_PlaylistManager.getCurrentPlaylist();

                if(savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if(playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayOnLoad();
                    isVerboseLogging();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Podcast39466_PlaylistManager.getCurrentPlaylist();

                if(savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if(playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                Podcast39466.this.stopRefreshSpinner();
            } else if("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if(!"com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.ERROR".equals(action)) {
                ;
            } else {
                String statusString = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.STATUS");

                if(statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // LoadStatus constant.
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Podcast39466.this.stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
