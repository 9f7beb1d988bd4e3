/*
 * Shows a podcast's tracks in a RecyclerView and controls their playback through a bound audio
 * service and their downloads through a bound audio cache service. onStart binds both services and
 * registers four local broadcast receivers. onStop saves, cancels the sync task, unbinds and
 * unregisters them, so the service fields are only usable between those two calls. The playlist is
 * either built directly from resource arrays or, when it is expandable, loaded or expanded by the
 * page's playlist manager service, which reports back through broadcasts that end in setupList. A
 * background PlaylistSyncTask brings each track's cache state in line with the files on disk and
 * the player, and the per-track context menu encodes an action as its group id and the track as
 * its item id.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.Manifest;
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

/**
 * Acts as the click listener for the transport buttons and as the track click and context menu
 * listener that setupList passes to TrackListAdapter.
 */
public class Podcast39467 extends AndromoActivity
	implements View.OnClickListener,
	TrackListAdapter.OnTrackClickListener,
	TrackListAdapter.OnTrackContextMenuListener {

	/**
	 * Static, so every instance of this page shares it; onCreateTrackContextMenu adds the two
	 * download entries only while it is true.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * One checker shared by all instances; isParentReachable asks it with this activity and a
	 * fixed key.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker =
		new AndromoActivity.ParentReachabilityChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
			.getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39467_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	/**
	 * Obtained in onCreate; every receiver in this class is registered and unregistered through
	 * it, so they only see broadcasts sent inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The trackInfo strings hold the text the track info dialog displays. showTrackInfo fills
	 * them, onPrepareDialog copies them into the dialog's views, and they are saved and restored
	 * so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog is up; saved under
	 * "GettingTrackInfo" so a recreated activity restarts the fetch, and cleared once
	 * showTrackInfo runs or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, kept so onDestroy and the progress dialog's cancel listener can
	 * cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * isNewHtml treats a URL equal to this value as not worth fetching again; it is saved and
	 * restored with the other dialog state.
	 */
	volatile String lastBadHtml;

	/**
	 * Holds only the most recently started sync task; that one is cancelled in onStop.
	 */
	private PlaylistSyncTask syncTask;


	/**
	 * True when the track arrays must be expanded by the playlist manager instead of being built
	 * here. It chooses between loading and building in onCreate, and enables the reload in
	 * onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to play once both the playlist and the audio service are available;
	 * setupList and the service connection clear it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the framework retains the instance across a configuration change and reset in
	 * onPause.
	 */
	private boolean retainingInstance;


	/**
	 * Created in onCreate; most methods below reach the adapter through it without checking it for
	 * null.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads the
	 * scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * -1 means the theme index has not been read yet; onCreate reads it once, and the share texts
	 * use it to pick the app name.
	 */
	int themeIndex = -1;

	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item, or when that item is removed;
	 * both refresh animation methods check for null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that the spinner was requested while the menu item did not exist yet, so
	 * onCreateOptionsMenu can start it; it is also saved and restored.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True from showTrackInfo until the dialog is confirmed or cancelled; onCreate uses the
	 * restored value to force a playlist reload.
	 */
	boolean showingTrackInfo;

	/**
	 * Replaced whenever the playlist manager or the audio service supplies a matching playlist;
	 * the adapter, the sync task and the menus all read this field.
	 */
	private Playlist playlist;

	private AudioServiceReceiver serviceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * -1 means no permission flow is in progress. During one, these hold the sound kind (1
	 * ringtone, 2 notification, 3 alarm) and the track index, which outlive the permission dialogs
	 * and the settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from the podcast preferences at every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One toast is reused, so a new repeat mode message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	private int pendingPosition = -536870913;
	private int pendingDuration = -536870913;
	/**
	 * Assigned when the bind completes and nulled in onDestroy; every use checks it for null
	 * because binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * Bound means the connection callback has arrived. Started means a bind was requested, which
	 * keeps onStart and playTrack from binding twice; onStop resets both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	/**
	 * Each flag must be true before its context menu group (1, 2 or 3) starts the permission flow
	 * for setting a sound.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;
	/**
	 * showShareOption controls the per-track share entry and its handler; showShareMenuItem
	 * decides whether the toolbar share item stays in the menu.
	 */
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;
	/**
	 * Flipped on every run of the blink runnable, so successive runs alternate between hiding and
	 * showing the time.
	 */
	private boolean timeVisible = false;

	/**
	 * Assigned when the cache service connects and nulled on disconnect or in onStop; the adapter
	 * gets the same reference through setCache.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheController cacheSnapshot;

	// GUI controls
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText and setStatusText. They are nulled in onStop and
	 * playTrack so the next update looks them up again in the current layout.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * The last status or error text; it is saved and written back into the title view in onCreate.
	 */
	private String statusText;

	/**
	 * Created on the main thread with the activity, so runnables posted to it run on the main
	 * thread; task callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, read at the end of onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed by the
	 * service connection or setupList, whichever runs with both the playlist and the service
	 * present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Updated from onToolbarSwatchReady; a swatch color of -1 leaves the previous value.
	 */
	private int toolbarColor;

	/**
	 * Runs on the main thread after bindService. It reconciles the activity's playlist with the
	 * one the service holds, starts a sync, and then performs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
			ComponentName name, IBinder service)
		{
			// The service is read through the binder's reference, so audioService can come back
			// null; the playlist block below checks for that.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist sends control to the else branch, which
				// hands the activity's playlist to the service instead.
				if (servicePlaylist != null &&
					servicePlaylist.size() != 0)
				{
					// Use the playlist that the service has loaded
					// if it is the same playlist.
					if (playlist.isSamePlaylist(
						servicePlaylist))
					{
						// For the same playlist, the activity switches to the object the service
						// returned and gives it to the adapter, so the rows show the service's
						// current index and state.
						playlist =
							servicePlaylist;
						// Every place that hands this page's playlist to the service sets the same
						// player type value 2 and turns caching on.
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						TrackListAdapter adapter =
							(TrackListAdapter) recyclerView
							.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(
								servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}

				// Sync the playlist and update GUI.
				startSyncTask();

				// An explicit track from the intent wins over the generic auto-play. Both are
				// cleared here so setupList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update the options menu.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(
			ComponentName name)
		{
			// Only the bound flag is cleared. audioServiceStarted stays set, so onStart does not
			// bind again until onStop has unbound and reset it.
			audioServiceBound = false;
		}
	};

	/**
	 * Connects the cache service, selects its files, hands it to the adapter and to the audio
	 * service, and starts a sync now that cache states can be read.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
			ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected first and this page's own file is merged into it;
			// onStart repeats the same pair of calls when the service is already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast39467_cache.dat");

			// Caching on the audio service is enabled only when the service is playing this page's
			// playlist.
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}

			// Update the cache controller in the adapter.
			TrackListAdapter adapter =
				(TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// Sync the playlist and update GUI.
			startSyncTask();
		}

		@Override
		public void onServiceDisconnected(
			ComponentName name)
		{
			// cacheBinding stays true, so onStart does not request a second bind before onStop has
			// unbound.
			cacheBound = false;
			cacheSnapshot = null;
			audioCacheService = null;

			// Make sure the adapter does not have a cache controller.
			TrackListAdapter adapter =
				(TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	// Toggles the visibility of the current time text.
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		// timeVisible starts as false, so the first run hides the current time and the next one
		// shows it again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(
						View.VISIBLE);
				} else {
					currentTimeView.setVisibility(
						View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing. Once playback pauses or
	 * stops the chain ends, and something must post it again to resume updates.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				// Update the seek bar.
				if (seekBar != null) {
					int currentPosition =
						audioService.getCurrentPosition();
					// A position of -1 is passed to the SeekBar unchanged, and the bar clamps it
					// to its minimum; the label shows "0:00" instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(
							currentPosition);
						setCurrentTimeText(
							TimeFormat.formatMillis(
								currentPosition));
					} else {
						seekBar.setProgress(
							currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(
							progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * cacheBound means the connection has arrived; cacheBinding means a bind was requested.
	 * onStart checks both so only one bind is outstanding at a time.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * Handles the cache service's broadcasts for this page: it redraws rows on status changes,
	 * reports deletions and errors, and re-syncs when a relevant cache file finishes loading.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Update all views to show the new status.
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADED"
				.equals(action) ||
				"com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE"
				.equals(action))
			{
				String loadedId = intent.getStringExtra(
					"com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
				if (loadedId != null &&
					loadedId.length() > 0)
				{
					if (playlist != null) {
						playlist.indexOfUrl(loadedId);
					}
				}
			} else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DELETED"
				.equals(action))
			{
				// Notify the user that the file was deleted.
				String deletedId = intent.getStringExtra(
					"com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI");
				if (deletedId != null &&
					deletedId.length() > 0)
				{
					// The cache service's broadcasts reach every page, so the deletion toast
					// appears only when the deleted URL is in this page's playlist.
					if (playlist != null &&
						playlist.indexOfUrl(deletedId)
						!= -1)
					{
						Toast.makeText(
							Podcast39467.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.LOADED"
				.equals(action))
			{
				// Refresh the list once one of this page's
				// cache files was loaded.
				String filename = intent.getStringExtra(
					"com.MelroLio.EricThomasMotivationalApp.extra.FILENAME");
				// Only the shared cache file or this page's own file triggers a sync; loads of
				// other pages' files are ignored.
				if (filename != null) {
					if (filename.equals(
						"audio_cache.dat") ||
						filename.equals(
						"Podcast39467_cache.dat"))
					{
						// Now that the cache file was loaded,
						// sync the playlist and update GUI.
						startSyncTask();
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (!"com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.CANCELLED"
				.equals(action)
				&& "com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ERROR".equals(action))
			{
				// Notify the user that an error has occurred.
				String errorMessage = intent.getStringExtra(
					"com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE");
				// A null or empty error message shows no toast.
				if (errorMessage != null &&
					errorMessage.length() > 0)
				{
					Toast.makeText(
						Podcast39467.this,
						errorMessage,
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the audio service currently holds this page's playlist, since
	 * other pages' playback sends the same actions.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The received action might have been for another playlist.
			// Check whether this playlist is currently loaded in the
			// audio service.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.MelroLio.EricThomasMotivationalApp.broadcast.STATE_CHANGED"
				.equals(action))
			{
				intent.getStringExtra(
					"com.MelroLio.EricThomasMotivationalApp.extra.STATE");
				intent.getIntExtra(
					"com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 0);

				// Update the track rows to reflect the new state.
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.MelroLio.EricThomasMotivationalApp.broadcast.POSITION_CHANGED"
				.equals(action))
			{
				// Update the progress bar.
				if (seekBar != null) {
					// The seek position extra defaults to 0 and is treated as milliseconds both
					// for the bar and for the time label.
					int progressTime = intent.getIntExtra(
						"com.MelroLio.EricThomasMotivationalApp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progressTime);
					setCurrentTimeText(
						TimeFormat.formatMillis(progressTime));
				}
			} else if (!"com.MelroLio.EricThomasMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)
				&& !"com.MelroLio.EricThomasMotivationalApp.broadcast.TRACK_CHANGED"
				.equals(action)
				&& "com.MelroLio.EricThomasMotivationalApp.broadcast.ERROR".equals(action))
			{
				// Display the error message on the screen.
				String errorMessage = intent.getStringExtra(
					"com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE");
				// A non-null error goes through setStatusText, which also stores it in statusText
				// so it survives recreation.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.RINGTONE_SET"
				.equals(action))
			{
				"com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.ERROR"
					.equals(action);
			}
		}
	}

	/**
	 * Reacts to the page's playlist manager: it installs loaded or expanded playlists, falls back
	 * to expanding when nothing could be loaded, and stops the refresh spinner when expansion ends
	 * or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Check whether the service has no playlist
				// or the same playlist.
				boolean isPlaying = false;
				// This check runs before the playlist field is replaced, so it compares the
				// service against the old playlist. A service holding no playlist also counts, and
				// the new playlist is then pushed to it.
				if (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(
						playlist)))
				{
					isPlaying = true;
				}
				// A loaded playlist's stored modes are overridden: repeat is forced OFF and
				// shuffle comes from getShuffleMode.
				final Playlist.RepeatMode repeatMode =
					Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode =
					getShuffleMode();

				// Get the playlist that was loaded.
				Playlist newPlaylist = Podcast39467_PlaylistManager
					.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode =
						repeatMode;
					playlist.shuffleMode =
						shuffleMode;
					// syncServicePlaylist first carries the service's current track and state into
					// the new list. setupList then rebinds the adapter, and savePlaylist writes
					// the list back to the manager's file.
					syncServicePlaylist(playlist);
					setupList();
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(
							playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// With no saved playlist available, the list is expanded from the resource arrays,
				// which also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Check whether the service has no playlist
				// or the same playlist.
				boolean isPlaying = false;
				if (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(
						playlist)))
				{
					isPlaying = true;
				}
				final Playlist.RepeatMode repeatMode =
					Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode =
					getShuffleMode();

				// Get the playlist that was loaded.
				Playlist newPlaylist = Podcast39467_PlaylistManager
					.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode =
						repeatMode;
					playlist.shuffleMode =
						shuffleMode;
					syncServicePlaylist(playlist);
					// No savePlaylist call here, because expandPlaylist's request already asks the
					// manager to save after expanding.
					setupList();

					if (isPlaying) {
						audioService.setPlaylist(
							playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops whether or not an expanded playlist could be read back.
				stopRefreshAnimation();
			} else if (!"com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				// Get the status.
				String status = intent.getStringExtra(
					"com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.STATUS");
				if (status != null) {
					// LoadStatus.valueOf throws IllegalArgumentException for a status string that
					// names no constant.
					LoadStatus loadStatus =
						LoadStatus.valueOf(
							status);
					switch (loadStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					// Only an expanding error stops the refresh spinner; loading and saving errors
					// leave the menu unchanged.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this page, whether or not anything is
	 * playing; callers use it to decide between sending commands to the service and moving the
	 * index locally.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null &&
			playlist != null &&
			playlist
			.isSamePlaylist(audioService.getPlaylist());
	}


	// Brings the cache state of each track in line with
	// the stored files and the player state.
	final class PlaylistSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		public PlaylistSyncTask() {
		}

		/**
		 * Returns true when at least one track's cache state was changed, so onPostExecute knows
		 * whether the rows need redrawing.
		 */
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean result = false;
			// The fields are read once: onStop, onDestroy and the playlist broadcasts clear or
			// replace them on the main thread while the loop runs.
			final Playlist playlist = Podcast39467.this.playlist;
			final AudioService audioService = Podcast39467.this.audioService;
			final AudioCacheService audioCacheService = Podcast39467.this.audioCacheService;
			if (playlist != null &&
				audioCacheService != null)
			{
				// Storage readability and writability are checked once per run, not once per
				// track.
				boolean storageReadable = StorageUtils.isReadable();
				boolean storageWritable = StorageUtils.isWritable();

				if (audioService != null) {
					// Compare the current playlist with
					// the one that the service has loaded.
					boolean isPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());

					// Every later use of isCurrentAudioItem is paired with isPlaying, so the item
					// picked when another playlist is loaded never causes a state change.
					AudioItem currentAudioItem =
						isPlaying ?
						audioService.getCurrentItem() :
						AudioItem.empty();

					// Update the state of each playlist track.
					final int playlistSize =
						playlist.size();
					// isCancelled is checked before each track, so the cancel in onStop ends the
					// loop at the next track boundary.
					for (int position = 0;
						position < playlistSize && !isCancelled();
						position++)
					{
						AudioItem trackItem =
							playlist.getItem(
								position);
						// Null items are skipped, and their tracks keep whatever cache state they
						// had.
						if (trackItem == null) {
							continue;
						}
						final String track =
							trackItem.url;
						final boolean isCurrentAudioItem =
							trackItem.isSameAs(
								currentAudioItem);

						// Untracked URLs skip the file checks, but the current item still reaches
						// the player state block below.
						if (audioCacheService
							.isTracked(track))
						{
							CacheItem cacheItem =
								audioCacheService
									.getItem(
										track);

							// A cached entry is demoted when storage is unreadable or its file is
							// gone. For example, unmounted storage turns every cached track back
							// to uncached in a single pass.
							if (cacheItem
								.cached)
							{
								// The file is marked as cached.
								// Check if it still exists.
								if (!(storageReadable && cachedFileExists(cacheItem.filename))) {
									audioCacheService
										.setCached(
											track,
											false);
									result = true;
								}
							} else if (
								cacheItem.state ==
									CacheItem
										.CacheItemState.DOWNLOADED)
							{
								// A finished download becomes cached only if storage is readable
								// and the file exists. Otherwise its state drops back to NONE, so
								// the row no longer shows it as downloaded.
								if (storageReadable && cachedFileExists(cacheItem.filename)) {
									audioCacheService
										.setCached(
											track,
											true);
								} else {
									// Set the state of the cache item to NONE.
									audioCacheService
										.setState(
											track,
											CacheItem
												.CacheItemState.NONE);
								}
								result = true;
							}

							// Restart a queued download.
							CacheItem.CacheItemState cacheItemState =
								cacheItem.state;
							// Queued downloads restart only while storage is writable, and only for
							// remote tracks that are not live streams.
							if (storageWritable &&
								cacheItemState ==
									CacheItem
										.CacheItemState.QUEUED)
							{
								// Live streams are never downloaded, and local tracks have nothing
								// to fetch.
								if (trackItem.isRemote() &&
									!trackItem.type.isLiveStream())
								{
									audioCacheService
										.downloadAutoplay(
											trackItem.url,
											false);
								}
							} else if (
								(cacheItemState ==
									CacheItem
										.CacheItemState.PLAYING ||
									cacheItemState ==
										CacheItem
											.CacheItemState.STREAMING) &&
								(!isPlaying ||
									!isCurrentAudioItem))
							{
								// Set the state of the cache item to STOPPED.
								audioCacheService
									.setState(
										track,
										CacheItem
											.CacheItemState.STOPPED);

								result = true;
							}
						}

						// The service's current track gets the live player state: STREAMING or
						// PLAYING while playing, PAUSED while paused.
						if (isPlaying &&
							isCurrentAudioItem)
						{
							// Ensure the cache item has the current player state.
							CacheItem.CacheItemState newState;
							if (audioService
								.isPlaying())
							{
								newState =
									audioService
										.isStreaming() ?
										CacheItem
											.CacheItemState.STREAMING :
										CacheItem
											.CacheItemState.PLAYING;
							} else if (
								audioService
									.isPaused())
							{
								newState =
									CacheItem
										.CacheItemState.PAUSED;
							} else {
								// Neither playing nor paused: the state is left as it is and
								// result is not set for this track.
								continue;
							}
							audioCacheService
								.setState(
									track,
									newState);
							result = true;
						}
					}
				} else {
					// Update the state of each playlist track.
					final int playlistSize =
						playlist.size();
					for (int position = 0;
						position < playlistSize && !isCancelled();
						position++)
					{
						AudioItem trackItem =
							playlist.getItem(
								position);
						if (trackItem == null) {
							continue;
						}
						final String track =
							trackItem.url;

						if (audioCacheService
							.isTracked(track))
						{
							CacheItem cacheItem =
								audioCacheService
									.getItem(
										track);

							if (cacheItem
								.cached)
							{
								// continue skips result = true, so a track whose file is still
								// present does not by itself cause a redraw.
								if (storageReadable && cachedFileExists(cacheItem.filename)) {
									continue;
								}
								audioCacheService
									.setCached(
										track,
										false);
							} else {
								// A track that is not cached and not DOWNLOADED needs no file
								// check here.
								if (cacheItem.state !=
									CacheItem
										.CacheItemState.DOWNLOADED)
								{
									continue;
								}
								if (storageReadable && cachedFileExists(cacheItem.filename)) {
									audioCacheService
										.setCached(
											track,
											true);
								} else {
									// Set the state of the cache item to NONE.
									audioCacheService
										.setState(
											track,
											CacheItem
												.CacheItemState.NONE);
								}
							}
							result = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService =
					audioCacheService;
			}
			return new Boolean(result);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The rows are redrawn only when something changed and the list still exists.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each call starts a fresh task and does not cancel the previous one; the field keeps the
	 * latest, and that is the task onStop cancels. AsyncTask.execute runs these tasks one after
	 * another.
	 */
	private void startSyncTask() {
		syncTask = new PlaylistSyncTask();
		if (syncTask != null) {
			syncTask.execute(new Void[0]);
		}
	}

	/**
	 * Returns false for a null or empty filename or when the cache service is unbound; otherwise
	 * it checks the path the cache service resolves for the name.
	 */
	private boolean cachedFileExists(String filename) {
		AudioCacheService cache = audioCacheService;
		return cache != null && filename != null &&
			filename.length() > 0 &&
			new File(cache.getFilePath(filename)).exists();
	}

	/**
	 * The view is looked up on first use; a layout without the id leaves the text unset.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView =
				(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the text can still be saved and
	 * restored.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView =
				(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Lowercases the type name and appends a suffix, giving "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Play, pause and stop go to the audio service as start
	 * commands, while previous and next either command the service or just move this playlist's
	 * index when another list is playing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands this playlist to the service and asks it to start at the playlist's current
		// index, or at 0 when there is no playlist. Nothing happens until the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
				playIntent.putExtra(
					"com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra(
					"com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, the rewind action is sent to it. Otherwise
			// only the local index moves and the rows are redrawn, without starting playback.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getRewindAction(),
					null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getSkipAction(),
					null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
				return;
			}
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			getString(R.string.audio_shuffle_is_off);
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Checks its preconditions in order: mounted external storage, a playlist, a valid index, a
	 * non-live track, and telephony for ringtones. Each failure shows a toast and returns; on
	 * success the work goes to SetRingtoneService with the item, the playlist folder and the sound
	 * kind.
	 */
	private void setAsSound(int trackIndex, int kind) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState());
		if (!mounted) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(kind)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem trackItem = playlist.isValidIndex(trackIndex) ?
			playlist.getItem(trackIndex) : null;
		if (trackItem == null) {
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}

		if (trackItem.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(kind)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// A ringtone cannot be set on a device without telephony.
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so only a device reporting
		// PHONE_TYPE_NONE is refused, and only for ringtones; notification and alarm sounds skip
		// this check.
		boolean hasPhone = telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		if (!hasPhone && kind == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		// Start the service.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.AUDIO_ITEM",
			trackItem);
		intent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.AUDIO_FOLDER",
			playlist.folder);
		intent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.RINGTONE_TYPE",
			kind);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager kind to its display name, for example TYPE_ALARM to alarm_sound. Any
	 * kind other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int kind) {
		int nameResource;
		if (kind != RingtoneManager.TYPE_ALARM) {
			switch (kind) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResource = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + kind);
			}
		} else {
			nameResource = R.string.alarm_sound;
		}
		return getString(nameResource);
	}

	/**
	 * Asks the playlist manager to load this page's JSON file, passing the maximum age in
	 * milliseconds. The receiver registered in onStart handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts that follow.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.action.LOAD",
			null, this,
			Podcast39467_PlaylistManager.class);
		intent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME",
			"Podcast39467_playlist.json");
		intent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	// Moves the service's current track into the new playlist
	// and hands the playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Example: the service holds an older copy of this playlist and plays item X at index 4,
		// and X sits at index 6 in the new list. The new list's current index becomes 6, and the
		// new list is handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// If the service holds exactly the activity's current playlist, no index mapping
				// is done and only the playback state is copied. A different playlist from another
				// page makes the method return without touching the service.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only when it points at the service's current
					// item. Otherwise the item is searched by identity, then by URL, and the index
					// ends up -1 when the service has no current item.
					if (trackIndex == -1 || !AudioItem.isSameAs(
						servicePlaylist.getItem(trackIndex),
						audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(serviceItem.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that is not valid in the new list, such as -1, leaves the new
					// list's current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The copied state is what onCreateTrackContextMenu reads from
				// playlist.playbackState to choose the play, pause and stop entries.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the mode to the service, to the playlist and to a preferences file, stored as the
	 * enum name under "REPEAT_MODE"; commit writes synchronously. A null or empty message, as the
	 * menu items pass, shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
		String message)
	{
		// Set repeat mode in the audio service.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update the repeat mode in the playlist.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Set repeat mode in preferences.
		SharedPreferences prefs =
			getSharedPreferences(
				"com.MelroLio.EricThomasMotivationalApp.SoundBoardActivity",
				0);
		if (prefs != null) {
			SharedPreferences.Editor editor =
				prefs.edit();
			if (editor != null) {
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}

		// Show the message to the user.
		if (message != null &&
			message.length() > 0)
		{
			if (message != null &&
				message.length() > 0)
			{
				if (toast == null) {
					toast = Toast.makeText(
						Podcast39467.this, "",
						Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}


	/**
	 * The first two are ids for the managed dialogs; the third is the request code that
	 * onActivityResult matches after the write settings screen.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_GETTING_DIALOG = 3;
	static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Called from metadata task callbacks and from fallbacks. It clears the task and the pending
	 * item at once, then posts the UI work so the progress dialog is replaced by the info dialog
	 * on the main thread.
	 */
	void showTrackInfo(final AudioItem item,
		final LoadResult result)
	{
		trackInfoTask = null;

		pendingTrackInfoItem = null;

		if (handler != null) {
			// Display the dialog to the user.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_GETTING_DIALOG);

					// Put the shoutcast information
					// in a formatted String.
					String shoutcastInfo;
					// With a result, the title gains the stream title after a blank line when one
					// exists; for example "Ep 1" and "Live" give "Ep 1", two line separators, then
					// "Live". Status, listener counts and bitrate are added as separate lines.
					if (result != null &&
						result != LoadResult.empty())
					{
						String newline =
							System.getProperty(
								"line.separator");

						if (result.getStreamTitle().length() > 0) {
							trackInfoTitle =
								item.title +
								newline +
								newline + result.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Any nonzero streamStatus is shown as online; zero is shown as offline.
						shoutcastInfo =
							getString(
								result.streamStatus != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
							newline +
							getString(
								R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) +
							newline +
							getString(
								R.string.metadata_peak_listeners,
								result.peakListeners) +
							newline +
							getString(
								R.string.metadata_max_listeners,
								result.maxListeners) +
							newline +
							getString(
								R.string.metadata_bitrate,
								result.bitrate);
					} else {
						shoutcastInfo = "";
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for info produced by this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly shown dialog starts at the top; only a restored dialog uses a
					// saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(item.url);
				}
			});
		}
	}


	/**
	 * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and applied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Sets up the list and restores the dialog and refresh state. It then either starts loading or
	 * expanding the playlist through the manager, or builds it directly from the resource arrays,
	 * and finally loads the banner and reads the display rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager
			.getInstance(this);

		setToolbarTitle(
			R.string.Podcast39467_activity_title);

		recyclerView =
			(RecyclerView)
			findViewById(R.id.recycler);
		// The list's size does not depend on its contents, which lets RecyclerView skip a full
		// layout pass when rows change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme index as not yet read.
		if (themeIndex == -1) {
			themeIndex =
				AppConfig.getThemeIndex(this);
		}

		// True when the dialog was showing or a fetch was pending; either forces a fresh playlist
		// load below.
		boolean restoringTrackInfo = false;

		// Restore instance state.
		if (savedInstanceState != null) {
			showingTrackInfo =
				savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// The key has to match the one written in onSaveInstanceState exactly.
			lastBadHtml =
				savedInstanceState.getString(
					"LastBad7Html");
			pendingTrackInfoItem =
				savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle =
				savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText =
				savedInstanceState
				.getString(
					"StatusText");
			// The restored status is written back into the title view straight away.
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshSpinning =
				savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		// Process any Intent.
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack =
				intent.getIntExtra(
					"AutoPlayTrack", -1);
			intent.getBooleanExtra(
				"fromNotification",
				false);
		}

		autoPlayPending = false;

		// When the manager is already loading, no second request is sent; the broadcast from the
		// running load will install the playlist.
		if (!Podcast39467_PlaylistManager
			.isLoading(this)) {
			playlistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Podcast39467_track_types,
					R.array.Podcast39467_track_files);
			if (playlistExpandable) {
				// Load the playlist from a file or fetch it if
				// not available or expired.
				needRefreshAction = true;
				// A max age of 0 forces the manager to reload on a restore where the track info
				// dialog was showing or pending. Otherwise the saved file is reused for up to a
				// day.
				loadPlaylist(
					showingTrackInfo ||
					restoringTrackInfo ?
					0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// Create a playlist.
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(
						this);
				// expandPlaylist uses the same id and modes, so playlists built here and expanded
				// ones describe the same list.
				builder.id =
					"Podcast39467/podcast_playlist_1057606_456237_39467";
				builder =
					builder.addTracks(
						this,
						R.array.Podcast39467_track_files,
						R.array.Podcast39467_track_titles,
						R.array.Podcast39467_track_descriptions,
						R.array.Podcast39467_track_types);
				builder.orderMode =
					Playlist.OrderMode.MANUAL;
				builder.shuffleMode =
					getShuffleMode();
				builder.repeatMode =
					Playlist.RepeatMode.OFF;
				builder.detailActivityClassName =
					"com.MelroLio.EricThomasMotivationalApp.Podcast39467_Episode";
				playlist =
					builder.build();

				// Set up the list.
				setupList();
			}
		} else {
			// While the manager is busy, a fresh start computes the flags, and the chained
			// assignment sets needRefreshAction and playlistExpandable to the same value; after
			// recreation the restored values are kept.
			if (savedInstanceState == null) {
				needRefreshAction =
					playlistExpandable =
						Playlist.isExpandable(
							this,
							R.array.Podcast39467_track_types,
							R.array.Podcast39467_track_files);
			}

			// Continue the refresh animation
			// if the playlist is being expanded.
			if (Podcast39467_PlaylistManager
				.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys control the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ads.
		AdLoader.loadBanner(
			this,
			(LinearLayout)
			findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		Display display = ((WindowManager)
			getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			displayRotation = display
				.getRotation();
		}
	}

	@Override
	protected void setContentView() {
		// Supplies the layout for the base class to inflate; onCreate finds the list in it after
		// super.onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled so a late result is not shown for a destroyed activity.
		// The service was already unbound in onStop; only the reference is dropped here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(
		Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every key written here is read back in onCreate under the same name.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(
				"GettingTrackInfo",
				pendingTrackInfoItem);
		}
		outState.putString(
			"LastBad7Html", lastBadHtml);

		// Save the scroll position of the "Track Info" dialog.
		// Also save the text fields.
		outState.putBoolean(
			"ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise no offset is
		// saved and onCreate falls back to 0.
		if (showingTrackInfo &&
			trackInfoView != null)
		{
			View scrollView =
				trackInfoView
				.findViewById(
					R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY =
					scrollView.getScrollY();
				outState.putInt(
					"TrackInfoScrollY",
					trackInfoScrollY);
			}
		}
		outState.putString(
			"TrackInfoTitle", trackInfoTitle);
		outState.putString(
			"TrackInfoAlbum", trackInfoAlbum);
		outState.putString(
			"TrackInfoArtist", trackInfoArtist);
		outState.putString(
			"TrackInfoYear", trackInfoYear);
		outState.putString(
			"TrackInfoShoutcast",
			trackInfoShoutcast);
		outState.putString(
			"TrackInfoDescription",
			trackInfoDescription);

		outState.putBoolean(
			"StartProgressWhenActionReady",
			refreshSpinning);
		outState.putBoolean(
			"NeedRefreshAction", needRefreshAction);
		outState.putBoolean(
			"PlaylistIsExpandable", playlistExpandable);
		outState.putString(
			"StatusText", statusText);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pausing records the list position, playback state and current index in the activity's
		// preferences.
		savePosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialogs created here are reused on later showDialog calls until removeDialog discards them;
	 * onPrepareDialog refreshes their contents before each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater =
				LayoutInflater.from(this);
			trackInfoView =
				inflater.inflate(
					R.layout.audio_track_info,
					null);

			// Create the "Track Info" dialog.
			return new AlertDialog.Builder(
				this)
				.setTitle(
					R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface
						.OnClickListener()
				{
					@Override
					public void onClick(
						DialogInterface dialog,
						int whichButton)
					{
						// Confirming or cancelling clears the flag, so a later recreation does not
						// bring the dialog back.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface
					.OnCancelListener()
				{
					@Override
					public void onCancel(
						DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
		case TRACK_INFO_GETTING_DIALOG:
		{
			ProgressDialog progressDialog =
				new ProgressDialog(
					this);
			progressDialog.setMessage(
				getString(
					R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface
					.OnCancelListener()
			{
				@Override
				public void onCancel(
					DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the fetch and drops the pending item,
					// so the info dialog never appears for it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(
							TRACK_INFO_GETTING_DIALOG);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	// Prepare a dialog for display.
	// This method is called before displaying the dialog.
	@Override
	protected void onPrepareDialog(
		int id, Dialog dialog)
	{
		// Fills the info dialog from the stored strings before each show, or starts the metadata
		// fetch when the progress dialog is about to appear.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
		{
			if (showingTrackInfo &&
				trackInfoView != null)
			{
				TextView titleTextView =
					(TextView)
					trackInfoView
					.findViewById(
						R.id.title_text);
				if (titleTextView != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					String title =
						trackInfoTitle != null &&
							trackInfoTitle
								.length() > 0 ?
							trackInfoTitle :
							getString(
								R.string.track_has_no_title);
					titleTextView
						.setText(title);
				}

				// Each optional section follows one rule: heading, divider and text are shown when
				// the string is non-empty and set to GONE otherwise, so empty sections take no
				// space.
				View artistHeadingView =
					trackInfoView
					.findViewById(
						R.id.artist_heading);
				View artistLineView =
					trackInfoView
					.findViewById(
						R.id.artist_line);
				TextView artistTextView =
					(TextView)
					trackInfoView
					.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0)
				{
					if (artistHeadingView !=
						null)
					{
						artistHeadingView
							.setVisibility(
								View.VISIBLE);
					}
					if (artistLineView !=
						null)
					{
						artistLineView
							.setVisibility(
								View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView
							.setText(
								trackInfoArtist);
						artistTextView
							.setVisibility(
								View.VISIBLE);
					}
				} else {
					if (artistHeadingView !=
						null)
					{
						artistHeadingView
							.setVisibility(
								View.GONE);
					}
					if (artistLineView !=
						null)
					{
						artistLineView
							.setVisibility(
								View.GONE);
					}
					if (artistTextView != null) {
						artistTextView
							.setVisibility(
								View.GONE);
					}
				}

				View albumHeadingView =
					trackInfoView
					.findViewById(
						R.id.album_heading);
				View albumLineView =
					trackInfoView
					.findViewById(
						R.id.album_line);
				TextView albumTextView =
					(TextView)
					trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView !=
						null)
					{
						albumHeadingView
							.setVisibility(
								View.VISIBLE);
					}
					if (albumLineView !=
						null)
					{
						albumLineView
							.setVisibility(
								View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView
							.setText(
								trackInfoAlbum);
						albumTextView
							.setVisibility(
								View.VISIBLE);
					}
				} else {
					if (albumHeadingView !=
						null)
					{
						albumHeadingView
							.setVisibility(
								View.GONE);
					}
					if (albumLineView !=
						null)
					{
						albumLineView
							.setVisibility(
								View.GONE);
					}
					if (albumTextView != null) {
						albumTextView
							.setVisibility(
								View.GONE);
					}
				}

				View yearHeadingView =
					trackInfoView
					.findViewById(
						R.id.year_heading);
				View yearLineView =
					trackInfoView
					.findViewById(
						R.id.year_line);
				TextView yearTextView =
					(TextView)
					trackInfoView
					.findViewById(
						R.id.year_text);
				if (trackInfoYear != null &&
					trackInfoYear.length() > 0)
				{
					if (yearHeadingView !=
						null)
					{
						yearHeadingView
							.setVisibility(
								View.VISIBLE);
					}
					if (yearLineView !=
						null)
					{
						yearLineView
							.setVisibility(
								View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView
							.setText(
								trackInfoYear);
						yearTextView
							.setVisibility(
								View.VISIBLE);
					}
				} else {
					if (yearHeadingView !=
						null)
					{
						yearHeadingView
							.setVisibility(
								View.GONE);
					}
					if (yearLineView !=
						null)
					{
						yearLineView
							.setVisibility(
								View.GONE);
					}
					if (yearTextView != null) {
						yearTextView
							.setVisibility(
								View.GONE);
					}
				}

				View shoutcastHeadingView =
					trackInfoView
					.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLineView =
					trackInfoView
					.findViewById(
						R.id.shoutcast_line);
				TextView shoutcastTextView =
					(TextView)
					trackInfoView
					.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView !=
						null)
					{
						shoutcastHeadingView
							.setVisibility(
								View.VISIBLE);
					}
					if (shoutcastLineView !=
						null)
					{
						shoutcastLineView
							.setVisibility(
								View.VISIBLE);
					}
					if (shoutcastTextView !=
						null)
					{
						shoutcastTextView
							.setText(
								trackInfoShoutcast);
						shoutcastTextView
							.setVisibility(
								View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView !=
						null)
					{
						shoutcastHeadingView
							.setVisibility(
								View.GONE);
					}
					if (shoutcastLineView !=
						null)
					{
						shoutcastLineView
							.setVisibility(
								View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView
							.setVisibility(
								View.GONE);
					}
				}

				View descriptionHeadingView =
					trackInfoView
					.findViewById(
						R.id.description_heading);
				View descriptionLineView =
					trackInfoView
					.findViewById(
						R.id.description_line);
				TextView descriptionTextView =
					(TextView)
					trackInfoView
					.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription
					.length() > 0)
				{
					if (descriptionHeadingView !=
						null)
					{
						descriptionHeadingView
							.setVisibility(
								View.VISIBLE);
					}
					if (descriptionLineView !=
						null)
					{
						descriptionLineView
							.setVisibility(
								View.VISIBLE);
					}
					if (descriptionTextView !=
						null)
					{
						descriptionTextView
							.setText(
								trackInfoDescription);
						descriptionTextView
							.setVisibility(
								View.VISIBLE);

						// Wait until layout is finished
						// before trying to scroll.
						final ScrollView scrollView =
							(ScrollView)
							trackInfoView
							.findViewById(
								R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted because before layout the content has no height
							// and the restored offset would be clamped.
							scrollView.post(
								new Runnable() {
									@Override
									public void run() {
										scrollView
											.scrollTo(
												0,
												trackInfoScrollY);
									}
								});
						}
					}
				} else {
					if (descriptionHeadingView !=
						null)
					{
						descriptionHeadingView
							.setVisibility(
								View.GONE);
					}
					if (descriptionLineView !=
						null)
					{
						descriptionLineView
							.setVisibility(
								View.GONE);
					}
					if (descriptionTextView !=
						null)
					{
						descriptionTextView
							.setVisibility(
								View.GONE);
					}
				}
			}
			break;
		}
		// Each time the progress dialog is prepared, a fetch starts for the pending item. Live
		// streams use the stream info task unless the URL matches lastBadHtml, assets are read
		// through an asset file descriptor, and other tracks are read from their URL.
		case TRACK_INFO_GETTING_DIALOG:
		{
			final AudioItem trackInfoItem =
				pendingTrackInfoItem;
			if (trackInfoItem != null) {
				if (trackInfoItem.type.isLiveStream()) {
					// Run the AsyncTask to download the
					// Shoutcast HTML.
					if (isNewHtml(
						trackInfoItem.url))
					{
						pendingTrackInfoItem =
							trackInfoItem;
						MetadataTask.Callback listener =
							new MetadataTask.Callback()
						{
							@Override
							public void onComplete(
								LoadResult result)
							{
								showTrackInfo(
									trackInfoItem,
									result);
							}
						};
						ShoutcastInfoTask task =
							new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(
							new String[] {
								trackInfoItem.url });
					} else {
						// Display the default info
						// that we already have.
						showTrackInfo(
							trackInfoItem,
							LoadResult.empty());
					}
				} else {
					pendingTrackInfoItem =
						trackInfoItem;
					MetadataTask.Callback listener =
						new MetadataTask.Callback()
					{
						@Override
						public void onComplete(
							LoadResult result)
						{
							showTrackInfo(
								trackInfoItem,
								result);
						}
					};
					if (trackInfoItem.isAsset()) {
						// Load the track info
						// from an asset file.
						AssetMetadataTask task =
							new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String filename = trackInfoItem.url;
							String folder = playlist.folder;
							// Example: folder "audio" and file "ep1.mp3" give "audio/ep1.mp3"; a
							// null or empty folder uses the file name alone.
							String path = folder != null && !"".equals(folder) ?
								folder + "/" + filename : filename;
							// openFd throws an IOException when the asset cannot be opened as a
							// descriptor. The catch below then shows the dialog with an empty
							// result instead.
							task.execute(new AssetFileDescriptor[] {
								getAssets().openFd(path) });
						} catch (IOException x) {
							x.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(
											trackInfoItem,
											LoadResult.empty());
									}
								});
							}
						}
					} else {
						// Load the track info
						// from the track's URI.
						UrlMetadataTask task =
							new UrlMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {
							trackInfoItem.url });
					}
				}
			} else {
				// Without a pending item the progress dialog is removed and a toast explains that
				// the item could not be read.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(
								TRACK_INFO_GETTING_DIALOG);
							Toast.makeText(
								Podcast39467.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs only for expandable playlists. An EXPANDED status expands again, a SAVED status reloads
	 * the file when it is older than a day, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Expand the playlist again if it was expanded,
		// or reload it if it was saved and is too old.
		LoadStatus loadStatus;
		if (playlistExpandable) {
			AdLoader.resetSession();
			loadStatus = Podcast39467_PlaylistManager
				.readStatus(this);
			if (loadStatus ==
				LoadStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (loadStatus ==
				LoadStatus.SAVED)
			{
				// Reload the playlist if too old.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences
			.getPlayMode(this);

		// audioServiceStarted keeps a second bind from being requested while one is outstanding or
		// already held.
		if (!audioServiceBound &&
			!audioServiceStarted)
		{
			audioServiceStarted = true;

			// Bind the AudioService.
			Intent startIntent = new Intent(
				"com.MelroLio.EricThomasMotivationalApp.audio.action.START",
				null, this,
				AudioService.class);
			startIntent.putExtra(
				"com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE",
				2);
			// The connection callback arrives later on the main thread, so nothing below may
			// assume audioService is set.
			bindService(startIntent, audioConnection,
				Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound &&
			!cacheBinding)
		{
			cacheBinding = true;

			// Start and then bind the AudioCacheService.
			Intent startIntent =
				new Intent("com.MelroLio.EricThomasMotivationalApp.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(startIntent);

			bindService(startIntent, cacheConnection,
				Context.BIND_AUTO_CREATE |
				Context.BIND_IMPORTANT);
		} else if (cacheBound &&
			audioCacheService != null)
		{
			audioCacheService.setCurrentFile(
				"audio_cache.dat");
			audioCacheService.mergeFile(
				"Podcast39467_cache.dat");
		}

		// Each receiver is registered once per start; onStop unregisters it and nulls the field,
		// so the next onStart registers a new one.
		if (cacheReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.DELETED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.LOADED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			cacheReceiver =
				new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(
					cacheReceiver,
					intentFilter);
			}
		}

		if (serviceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.MelroLio.EricThomasMotivationalApp.broadcast.STATE_CHANGED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.broadcast.ERROR");
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			serviceReceiver =
				new AudioServiceReceiver();
			if (serviceReceiver != null) {
				localBroadcastManager.registerReceiver(
					serviceReceiver,
					intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.ERROR");
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			ringtoneReceiver =
				new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
					ringtoneReceiver,
					intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter(
					"com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			playlistReceiver =
				new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
					playlistReceiver,
					intentFilter);
			}
		}
	}

	/**
	 * Saves the expandable playlist, cancels the sync, unbinds both services, asks the cache
	 * service to save its data, unregisters all receivers and stops the spinner. onStart assumes
	 * all of this has been undone.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving, so two save requests do not
		// overlap.
		if (playlistExpandable &&
			!Podcast39467_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The task is cancelled before unbinding; it read its service references when it started
		// and stops at the next track.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding does not clear audioService; the reference stays until onDestroy.
		if (audioServiceStarted) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}

		// Remove the cache controller from the adapter.
		TrackListAdapter adapter =
			(TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}

		// Called before audioCacheService is nulled below so it still receives the instance, which
		// is null when the service never connected.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (serviceReceiver != null) {
			localBroadcastManager
				.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager
				.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Stop any spinning refresh animation.
		stopRefreshAnimation();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(
			this,
			(LinearLayout) findViewById(
				R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * A swatch color of -1 is ignored and the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor,
		int swatchBodyTextColor)
	{
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Keeps the share item as an always visible action with its icon when showShareMenuItem is
	 * set. The refresh item is kept only when needed, and a spinner requested earlier starts now
	 * that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
			R.menu.podcast_list_options_menu, menu);

		if (showShareMenuItem) {
			MenuItem menuItem = menu.findItem(
				R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(
						MenuItem
							.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(
						R.drawable
							.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// startRefreshAnimation finds the item this time, so it also resets refreshSpinning to
		// false.
		if (needRefreshAction) {
			refreshMenuItem =
				menu.findItem(
					R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(
				R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,
			menu, true);
	}

	/**
	 * Shows the go-to-current-track item only when the service holds this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem =
			menu.findItem(
				R.id.goto_current_track);
		if (menuItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(
					audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isSame && currentTrack != -1) {
					visible = true;
				}
			}
			menuItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(
		MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
		{
			// The same conditions as in onPrepareOptionsMenu are checked again, because the state
			// can change between showing and selecting the item; on failure a toast is shown.
			if (playlist != null &&
				audioService != null)
			{
				boolean isSame = playlist.isSamePlaylist(
					audioService.getPlaylist());
				int position = playlist.getCurrentIndex();
				if (isSame &&
					position != -1)
				{
					// Open the episode page of the current track.
					Intent episodeIntent =
						new Intent(
							this,
							Podcast39467_Episode.class);
					// CLEAR_TOP reuses an episode page already in the back stack instead of
					// stacking another copy.
					episodeIntent.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra(
						"TRACK_INDEX",
						position);
					// The playlist is placed in the manager's static holder before the episode
					// page starts.
					Podcast39467_PlaylistManager
						.setLoadedPlaylist(playlist);
					startActivity(episodeIntent);
					return true;
				}
			}
			Toast.makeText(
				this,
				R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.preferences:
			startActivity(new Intent(
				this,
				PodcastPreferences.class));
			return true;
		case R.id.refresh:
			// The list position is saved before re-expanding, so setupList can scroll back to it
			// when the expanded playlist arrives.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// The repeat items pass a null message, so no toast is shown; they are only handled when a
		// playlist exists.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS,
					null);
				return true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(
					Playlist.RepeatMode.OFF,
					null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK,
					null);
				return true;
			}
			break;
		// The text comes from the service's now-playing title and URL when it is active, otherwise
		// from the playlist's current track, and otherwise names the app. For example, title "Ep
		// 1" and URL "a.mp3" give "Ep 1 a.mp3".
		case R.id.share:
		{
			// Get the title of the current track,
			// and create the message to be shared.
			String message = "";
			if (audioService != null &&
				audioService
					.isActive())
			{
				final String nowPlaying =
					audioService
						.getCurrentTitle();
				// A title equal to the no_track text is not used, so only the URL is shared.
				if (nowPlaying != null &&
					nowPlaying.length() > 0 &&
					!nowPlaying.equals(
						getString(R.string.no_track)))
				{
					message =
						getString(
							R.string
								.listening_to,
							nowPlaying);
				}
				AudioItem trackItem =
					audioService
						.getCurrentItem();
				if (trackItem != null) {
					if (message.length() > 0) {
						message += " ";
					}
					message += trackItem.url;
				}
			} else if (playlist != null &&
				playlist.getCurrentIndex() != -1)
			{
				message = describeTrack(
					playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message =
					getString(
						R.string
							.listening_to,
						AppConfig.getAppName(
							this,
							themeIndex));
			}

			Intent shareIntent = new Intent(
				Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(
				Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			return true;
		}
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode shuffleMode =
				Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode shuffleMode =
				Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
					audioService.getStopAction(),
					null, this,
					audioService.getClass()));
			}
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The result code is not relied upon; canWriteSettings is asked again. When the permission is
	 * now granted, the storage permission step follows for the stored request.
	 */
	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data)
	{
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// The permission was granted.
				// Continue with the pending request.
				if (pendingRequestCode != -1 &&
					pendingTrackIndex != -1)
				{
					requestRingtonePermission(
						pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// The permission was denied, so reset
				// the pending permission elements.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(
			requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound kinds passed from requestRingtonePermission. A grant
	 * sets the sound for the stored track, and the pending values are cleared afterwards for every
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
				grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(
					pendingTrackIndex,
					RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
				grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(
					pendingTrackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
				grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(
					pendingTrackIndex,
					RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(
				requestCode,
				permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * onCreateTrackContextMenu uses the item id for the track index and the group id for the
	 * action. An id of -1 carries no track and goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(
		MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		// Group 6 stores the item and shows the progress dialog; its onPrepareDialog starts the
		// metadata fetch.
		case 6:
			// Show the track info.
			if (playlist != null) {
				AudioItem trackItem =
					playlist.getItem(trackIndex);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					pendingTrackInfoItem =
						trackItem;
					showDialog(
						TRACK_INFO_GETTING_DIALOG);
				}
			}
			return true;
		// Groups 1 to 3 require their permission flag. When writing system settings is not yet
		// allowed, that permission is requested first; otherwise the storage permission step runs.
		case 1:
			if (ringtonePermissionPending) {
				if (canWriteSettings()) {
					requestRingtonePermission(
						1, trackIndex);
				} else {
					requestWriteSettingsPermission(
						1, trackIndex);
				}
			}
			return true;
		case 2:
			if (notificationPermissionPending) {
				if (canWriteSettings()) {
					requestRingtonePermission(
						2, trackIndex);
				} else {
					requestWriteSettingsPermission(
						2, trackIndex);
				}
			}
			return true;
		case 3:
			if (alarmPermissionPending) {
				if (canWriteSettings()) {
					requestRingtonePermission(
						3, trackIndex);
				} else {
					requestWriteSettingsPermission(
						3, trackIndex);
				}
			}
			return true;
		case 4:
			// When showShareOption is false the entry is still consumed and nothing is shared.
			if (showShareOption) {
				// Get the title of the item,
				// and create the message to be shared.
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem =
						playlist.getItem(
							trackIndex);
					if (trackItem != null) {
						String message =
							describeTrack(
								trackItem);
						if (message.length() == 0) {
							message =
								getString(
									R.string
										.listening_to,
									AppConfig.getAppName(
										this,
										themeIndex));
						}
						intent = new Intent(
							Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(
							Intent.EXTRA_TEXT,
							message);
					} else {
						Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			return true;
		// A play request is wrapped in a PendingIntent and handed to the cache service, to be
		// fired once the download finishes. The bound service is called directly; otherwise the
		// cache service is started with the same data as extras.
		case 11:
		{
			// Start the downloading and playing
			// of the selected track.
			if (playlist != null) {
				AudioItem trackItem = playlist
					.getItem(trackIndex);
				if (trackItem != null &&
					trackItem.isRemote() &&
					!trackItem.type.isLiveStream())
				{
					// Get a pending intent to play the track.
					int token = RequestCodes.next();
					PendingIntent playIntent =
						buildPlayIntent(
							this,
							playlist,
							trackIndex,
							trackItem.title,
							token);
					if (playIntent == null) {
						Toast.makeText(
							this,
							R.string
								.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}
					// Use the audio cache service
					// to download the track
					// and then play it.
					if (audioCacheService != null) {
						audioCacheService
							.download(
								trackItem.url,
								false,
								true,
								playIntent);
					} else {
						// Start the audio cache service
						// and pass it the Intent,
						// which will be fired
						// when the track was downloaded.
						Intent downloadIntent =
							new Intent(
								"com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService
									.class);
						downloadIntent.putExtra(
							"com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI",
							trackItem.url);
						downloadIntent.putExtra(
							"com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY",
							true);
						downloadIntent.putExtra(
							"com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY_INTENT",
							playIntent);
						startService(
							downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			return true;
		}
		// Downloads without playing, using AUTOPLAY false on the path that starts the service;
		// remote, non-live tracks only.
		case 12:
		{
			// Start the downloading
			// of the selected track.
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(
					trackIndex);
				if (trackItem != null &&
					trackItem.isRemote() &&
					!trackItem.type.isLiveStream())
				{
					if (audioCacheService != null) {
						audioCacheService
							.downloadAutoplay(
								trackItem.url,
								false);
						return true;
					}

					Intent downloadIntent =
						new Intent(
							"com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService
								.class);
					downloadIntent.putExtra(
						"com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI",
						trackItem.url);
					downloadIntent.putExtra(
						"com.MelroLio.EricThomasMotivationalApp.extra.AUTOPLAY",
						false);
					startService(
						downloadIntent);
					return true;
				}
			}
			return true;
		}
		// Cancelling needs the bound cache service; without it the item is consumed and nothing
		// happens.
		case 13:
		{
			// Cancel the downloading of the selected track.
			if (playlist != null &&
				audioCacheService != null)
			{
				AudioItem trackItem =
					playlist.getItem(trackIndex);
				if (trackItem != null) {
					audioCacheService
						.cancelDownload(
							trackItem.url);
					return true;
				}
			}
			return true;
		}
		// Stream and play both go through playTrack, which resumes from the saved progress.
		case 14:
		case 15:
			// Start playing the selected track.
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only on this playlist's current track while the service holds this
		// playlist; otherwise the item is consumed silently.
		case 16:
			// Pause playback of the selected track.
			if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(
					audioService.getPlaylist()) &&
				playlist.isCurrentIndex(
					trackIndex))
			{
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);

				Intent pauseIntent =
					new Intent(
						audioService.getPauseAction(),
						null, this,
						audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			return true;
		case 17:
			// Stop playback of the selected track.
			if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(
					audioService.getPlaylist()) &&
				playlist.isCurrentIndex(
					trackIndex))
			{
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);

				Intent stopIntent =
					new Intent(
						audioService.getStopAction(),
						null, this,
						audioService.getClass());
				startService(stopIntent);
				return true;
			}
			return true;
		// For the current track the player seeks to 0 and the saved progress is reset. For any
		// other track only the saved progress is reset, which requires the cache service.
		case 18:
		{
			// Rewind the selected track to the beginning.
			if (audioService != null &&
				playlist != null)
			{
				boolean refresh = false;
				if (playlist.isSamePlaylist(
					audioService.getPlaylist()) &&
					playlist.isCurrentIndex(
						trackIndex))
				{
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					// Seek to the beginning
					// of the current track.
					audioService.seekTo(
						0);

					// Reset the saved position.
					if (audioCacheService != null) {
						audioCacheService
							.setProgress(
								playlist.getTrackUrl(
									trackIndex),
								0);
					}

					refresh = true;
				} else if (audioCacheService != null) {
					// Reset the saved position.
					audioCacheService
						.setProgress(
							playlist.getTrackUrl(
								trackIndex),
							0);

					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		}
		// The bound cache service deletes the file directly; otherwise a DELETE request is sent to
		// the service.
		case 19:
			// Delete the downloaded file.
			if (playlist != null) {
				AudioItem trackItem =
					playlist.getItem(
						trackIndex);
				if (trackItem != null) {
					if (audioCacheService != null) {
						audioCacheService
							.deleteCachedFile(
								trackItem.url);
						return true;
					}

					Intent clearIntent =
						new Intent(
							"com.MelroLio.EricThomasMotivationalApp.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService
								.class);
					clearIntent.putExtra(
						"com.MelroLio.EricThomasMotivationalApp.extra.FROM_URI",
						trackItem.url);
					startService(
						clearIntent);
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Negative positions, such as a row that is no longer in the adapter, are ignored. The episode
	 * page starts only after the interstitial step, through the ActivityStarter.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		// Open the episode page of the selected track.
		Intent episodeIntent = new Intent(
			this,
			Podcast39467_Episode.class);
		episodeIntent.addFlags(
			Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra(
			"TRACK_INDEX", position);

		Podcast39467_PlaylistManager
			.setLoadedPlaylist(playlist);

		// Show an ad first,
		// and start the new activity from the ad.
		AdLoader.showInterstitial(
			this,
			new ActivityStarter(this,
				episodeIntent));
	}

	// Plays the track at the given index through the audio service,
	// resuming from its saved position if there is one.
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter =
			(TrackListAdapter) recyclerView.getAdapter();
		AudioItem trackItem;
		if (adapter != null) {
			trackItem = (AudioItem) adapter.getItem(index);
		} else {
			trackItem = null;
		}

		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(
				playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent playIntent = new Intent(
				audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra(
				"com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX",
				index);
			// A saved progress of 0 or more becomes the SEEK_TO extra; a negative value leaves it
			// out, so playback starts from the player's default.
			if (audioCacheService != null) {
				int savedPosition =
					audioCacheService.getProgress(trackItem.url);
				if (savedPosition >= 0) {
					playIntent.putExtra(
						"com.MelroLio.EricThomasMotivationalApp.extra.SEEK_TO",
						savedPosition);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			// When not bound yet, the same intent is used to bind, so the playlist stays connected
			// to this page.
			if (!audioServiceBound) {
				audioServiceStarted = true;
				bindService(playIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as its listeners; later calls give it
	 * the new playlist and, once connected, the cache service. It then scrolls to the saved
	 * position and runs any pending auto-play.
	 */
	private void setupList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new TrackListAdapter(
					this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast39467));
		} else {
			// Update the playlist and the cache controller
			// in the list view adapter.
			TrackListAdapter adapter =
				(TrackListAdapter)
				recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (audioCacheService != null) {
					adapter.setCache(
						audioCacheService);
				}
			}
		}

		// Scroll to the saved list position.
		SharedPreferences prefs =
			getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// The index saved by savePosition, 0 when none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start a pending auto-play if the service is stopped,
		// or paused on another playlist.
		if (playlist != null && audioService != null) {
			// Auto-play runs only if the service is stopped, or paused on another playlist; the &&
			// binds tighter than ||. The requested track is cleared either way, so a busy service
			// is never interrupted later.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist
					.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !isSame)
				{
					playTrack(
						autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Returning here leaves autoPlayPending untouched.
					return;
				}
				boolean isSame = playlist
					.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !isSame)
				{
					playTrack(
						0);
				}
			}

			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode =
			Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode
				.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Builds the per-track menu. The group id names the action that onContextItemSelected will run
	 * and the item id is the track index; the entries depend on the cache state and on whether
	 * this track is the service's current one.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu,
		int trackIndex)
	{
		if (playlist != null &&
			playlist.isValidIndex(
				trackIndex))
		{
			AudioItem trackItem =
				playlist.getItem(
					trackIndex);
			if (trackItem != null) {
				contextMenu.setHeaderTitle(
					trackItem.title);
			} else {
				contextMenu.setHeaderTitle(
					R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				boolean isCurrentTrack = true;
				// One branch handles remote, downloadable tracks that are not cached; the other
				// handles local, non-downloadable or already cached tracks.
				if (trackItem != null &&
					trackItem.isRemote() &&
					trackItem.isDownloadable() &&
					!audioCacheService
						.isCached(
							trackItem.url))
				{
					if (downloadEnabled) {
						// Offer downloading if the file is
						// not queued, downloading, downloaded
						// or playing.
						boolean showAsDownload = false;
						CacheItem.CacheItemState cacheItemState;
						// Downloading is offered unless the track is QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING; download-and-play is hidden as well while it is
						// STREAMING.
						if (audioCacheService != null &&
							(cacheItemState =
								audioCacheService.getState(
									trackItem.url)) !=
								CacheItem
									.CacheItemState.QUEUED &&
							cacheItemState !=
								CacheItem
									.CacheItemState.DOWNLOADING &&
							cacheItemState !=
								CacheItem
									.CacheItemState.DOWNLOADED &&
							cacheItemState !=
								CacheItem
									.CacheItemState.PLAYING)
						{
							showAsDownload = true;
						}

						if (showAsDownload) {
							if (audioCacheService
								.getState(
									trackItem.url) !=
								CacheItem
									.CacheItemState.STREAMING)
							{
								contextMenu.add(
									11,
									trackIndex, 0,
									R.string
										.audio_context_menu_download_and_play);
							}
							contextMenu.add(
								12,
								trackIndex, 0,
								R.string
									.audio_context_menu_download);
						}
					}

					boolean isDownloading =
						audioCacheService != null &&
						audioCacheService
							.getState(
								trackItem.url) ==
						CacheItem
							.CacheItemState.DOWNLOADING;
					if (isDownloading) {
						contextMenu.add(
							13,
							trackIndex, 0,
							R.string
								.audio_context_menu_cancel_download);
					}

					// Offer streaming if the file is
					// not streaming, downloading,
					// downloaded or playing.
					boolean showAsStream = false;
					CacheItem.CacheItemState cacheItemState;
					// Streaming is offered unless the track is STREAMING, DOWNLOADING, DOWNLOADED
					// or PLAYING.
					if (audioCacheService != null &&
						(cacheItemState =
							audioCacheService.getState(
								trackItem.url)) !=
							CacheItem.CacheItemState
								.STREAMING &&
						cacheItemState !=
							CacheItem
								.CacheItemState.DOWNLOADING &&
						cacheItemState !=
							CacheItem
								.CacheItemState.DOWNLOADED &&
						cacheItemState !=
							CacheItem
								.CacheItemState.PLAYING)
					{
						showAsStream = true;
					}
					if (showAsStream) {
						contextMenu.add(
							14, trackIndex, 0,
							R.string
								.audio_context_menu_stream);
					}

					if (!(audioService != null &&
						playlist.isSamePlaylist(
							audioService.getPlaylist())) ||
						!playlist.isCurrentIndex(
							trackIndex))
					{
						isCurrentTrack = false;
					}
					// isCurrentTrack can only stay true when audioService is non-null, so these
					// calls cannot dereference null.
					if (isCurrentTrack &&
						audioService.isPlaying())
					{
						contextMenu.add(
							16, trackIndex, 0,
							R.string
								.audio_context_menu_pause);
					}
					if (isCurrentTrack &&
						(audioService.isPlaying() ||
							audioService.isPaused()))
					{
						contextMenu.add(
							17, trackIndex, 0,
							R.string
								.audio_context_menu_stop);
						if (audioService != null &&
							audioService.getCurrentPosition() > 0)
						{
							contextMenu.add(
								18,
								trackIndex, 0,
								R.string
									.audio_context_menu_rewind);
						}
					} else if (
						audioCacheService
							.getProgress(
								trackItem.url) >
							0)
					{
						contextMenu.add(
							18,
							trackIndex, 0,
							R.string
								.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null &&
						playlist.isSamePlaylist(
							audioService.getPlaylist())) ||
						!playlist.isCurrentIndex(
							trackIndex))
					{
						isCurrentTrack = false;
					}

					// This branch reads the state copied into the playlist by syncServicePlaylist
					// instead of asking the service.
					AudioService.PlaybackState playbackState =
						playlist.playbackState;

					// Play is offered for any track except the current one while it is Playing.
					if (!isCurrentTrack ||
						playbackState !=
							AudioService.PlaybackState.Playing)
					{
						contextMenu.add(
							15, trackIndex, 0,
							R.string
								.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (playbackState ==
							AudioService.PlaybackState.Playing ||
							playbackState ==
								AudioService.PlaybackState
									.Preparing)
						{
							contextMenu.add(
								16, trackIndex, 0,
								R.string
									.audio_context_menu_pause);
						}
						if (playbackState !=
							AudioService.PlaybackState.Stopped)
						{
							contextMenu.add(
								17, trackIndex, 0,
								R.string
									.audio_context_menu_stop);
						}
						if (audioService != null &&
							audioService.getCurrentPosition() >
							0)
						{
							contextMenu.add(
								18,
								trackIndex, 0,
								R.string
									.audio_context_menu_rewind);
						}
					} else if (
						audioCacheService
							.getProgress(
								trackItem.url) >
							0)
					{
						contextMenu.add(
							18,
							trackIndex, 0,
							R.string
								.audio_context_menu_rewind);
					}

					// Delete is offered only for tracks whose file is in the cache.
					if (trackItem != null &&
						audioCacheService
							.isCached(
								trackItem.url))
					{
						contextMenu.add(
							19, trackIndex, 0,
							R.string
								.audio_context_menu_delete);
					}
				}
			}

			if (showShareOption) {
				contextMenu.add(
					4, trackIndex, 0,
					R.string
						.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds a PLAY start command for the audio service carrying the track index, player type,
	 * playlist id, manager prefix, the title when present, and a nested PendingIntent that reloads
	 * this page's playlist file. The token separates this PendingIntent from those for other
	 * tracks.
	 */
	static PendingIntent buildPlayIntent(
		Context context,
		Playlist playlist, int trackIndex,
		String title, int token)
	{
		Intent audioIntent = new Intent(
			"com.MelroLio.EricThomasMotivationalApp.audio.action.PLAY",
			null, context,
			AudioService.class);
		audioIntent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.extra.TRACK_INDEX",
			trackIndex);
		audioIntent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.extra.PLAYER_TYPE",
			2);
		if (playlist != null) {
			audioIntent.putExtra(
				"com.MelroLio.EricThomasMotivationalApp.extra.PLAYLIST_ID",
				playlist.id);
		}
		audioIntent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast39467_PlaylistManager
				.getActionPrefix());
		if (title != null &&
			!title.isEmpty())
		{
			audioIntent.putExtra(
				"com.MelroLio.EricThomasMotivationalApp.extra.TITLE", title);
		}
		Intent loadIntent =
			Podcast39467_PlaylistManager
			.createLoadIntent(
				context,
				"Podcast39467_playlist.json");
		audioIntent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(
				context, RequestCodes.next(), loadIntent, 0));
		return PendingIntent.getService(
			context, token, audioIntent, 0);
	}

	// Returns the "listening to" text for the given track.
	private String describeTrack(AudioItem trackItem) {
		String nowPlaying = "";
		if (trackItem != null) {
			String _title = trackItem.title;
			if (_title != null &&
				_title.length() > 0)
			{
				String _album = trackItem.album;
				String _artist = trackItem.artist;
				String _year = trackItem.pubDate;
				boolean _hasAlbum = _album != null &&
					_album.length() > 0;
				boolean _hasArtist = _artist != null &&
					_artist.length() > 0;
				boolean _hasYear = _year != null &&
					_year.length() > 0;
				if (_hasAlbum || _hasArtist || _hasYear)
				{
					String details = _title +
						" (";
					if (_hasAlbum) {
						details +=
							_album;
						if (_hasArtist) {
							details +=
								", " +
								_artist;
						}
						if (_hasYear) {
							details += ", " +
								DateUtils
									.formatDateTime(
										this,
										DateParser
											.parse(
												_year)
											.getTime(),
										DateUtils
											.FORMAT_ABBREV_ALL |
										DateUtils
											.FORMAT_SHOW_DATE);
						}
					} else if (_hasArtist) {
						details +=
							_artist;
						if (_hasYear) {
							details += ", " +
								DateUtils
									.formatDateTime(
										this,
										DateParser
											.parse(
												_year)
											.getTime(),
										DateUtils
											.FORMAT_ABBREV_ALL |
										DateUtils
											.FORMAT_SHOW_DATE);
						}
					} else if (_hasYear) {
						details +=
							DateUtils
							.formatDateTime(
								this,
								DateParser
									.parse(
										_year)
									.getTime(),
								DateUtils
									.FORMAT_ABBREV_ALL |
								DateUtils
									.FORMAT_SHOW_DATE);
					}
					_title = details + ")";
				}
				// _title is non-empty here, so it is always followed by a space and the URL.
				nowPlaying = (_title.length() > 0 ?
					_title + " " : _title) + trackItem.url;
			} else {
				String _uri = trackItem.url;
				if (_uri != null &&
					_uri.length() > 0)
				{
					nowPlaying = trackItem.url;
				}
			}
		}
		return getString(
			R.string.listening_to,
			nowPlaying);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playback state name and the current track; commit writes synchronously.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// Save the current list position.
			// If no item was found completely visible,
			// set position to 0.
			int listPosition =
				layoutManager
				.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1) {
				listPosition = 0;
			}
			SharedPreferences prefs =
				getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor =
					prefs.edit();
				if (editor != null) {
					editor.putInt(
						"listIndex",
						listPosition);
					if (playlist != null) {
						editor.putString(
							"playerState",
							playlist.playbackState
								.name());
						editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A null URL never counts as new.
	 */
	private boolean isNewHtml(String url) {
		return (url != null) &&
			!url.equals(lastBadHtml);
	}

	/**
	 * When the refresh item does not exist yet, the request is only recorded in refreshSpinning
	 * for onCreateOptionsMenu to start later.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android
				.support
				.v4
				.view
				.MenuItemCompat
				.setActionView(
					refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		} else {
			// Start the animation once the refresh item
			// is available.
			pending = true;
		}
		refreshSpinning = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android
				.support
				.v4
				.view
				.MenuItemCompat
				.setActionView(
					refreshMenuItem, null);
		}

		refreshSpinning = false;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(
		String msg, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(
			this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok,
				clickListener)
			.setNegativeButton(android.R.string.cancel,
				clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Before API 23 the permission is granted at install, so the check always passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the request. The positive button opens the system screen for this package, whose
	 * result returns to onActivityResult under REQUEST_PERMISSION_WRITE_SETTINGS; the negative
	 * button or a cancel drops it.
	 */
	private void requestWriteSettingsPermission(
		final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
			getString(
				R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface dialog,
					int which)
				{
					switch (which) {
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent =
							new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(
							Uri.parse(
								"package:com.MelroLio.EricThomasMotivationalApp"));
						startActivityForResult(
							intent,
							REQUEST_PERMISSION_WRITE_SETTINGS);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(
					DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * When storage permission is missing, it is requested, after an explanation when the system
	 * asks for one, and the result arrives in onRequestPermissionsResult. When it is already
	 * granted, the sound is set at once; for example request code 2 sets the track as notification
	 * sound.
	 */
	private void requestRingtonePermission(final int requestCode,
		final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Check for WRITE_EXTERNAL_STORAGE permission.
		if (ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat
				.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission
						.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user
				// and then request the permission.
				showPermissionDialog(
					getString(
						R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog,
							int which)
						{
							switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Request the permission.
								ActivityCompat
									.requestPermissions(
										Podcast39467.this,
										new String[] {
											Manifest.permission
												.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
								// Do not request the permission.
								pendingRequestCode =
									-1;
								pendingTrackIndex =
									-1;
								break;
							default:
								pendingRequestCode =
									-1;
								pendingTrackIndex =
									-1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(
						DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// Request the permission.
			// The result arrives in onRequestPermissionsResult().
			ActivityCompat
				.requestPermissions(this,
					new String[] {
						Manifest.permission
							.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}

		// WRITE_EXTERNAL_STORAGE permission is available.
		switch (requestCode) {
		case 1:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A freshly built empty playlist with this page's id and modes is placed in the manager's
	 * holder before EXPAND is sent. The request carries the resource array ids, the file name and
	 * the save-after-expanding flag. The spinner started here is stopped by PLAYLIST_EXPANDED or
	 * an expanding error.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
			"com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Podcast39467_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(
				this);
		builder.id =
			"Podcast39467/podcast_playlist_1057606_456237_39467";
		builder.orderMode = Playlist.OrderMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName =
			"com.MelroLio.EricThomasMotivationalApp.Podcast39467_Episode";
		Podcast39467_PlaylistManager.setLoadedPlaylist(
			builder.build());
		expandIntent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast39467_track_files);
		expandIntent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast39467_track_titles);
		expandIntent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast39467_track_descriptions);
		expandIntent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast39467_track_types);
		expandIntent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME",
			"Podcast39467_playlist.json");
		expandIntent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);

		// Start the progress animation.
		startRefreshAnimation();
	}

	/**
	 * The current playlist is placed in the manager's holder before SAVE is sent, together with
	 * this page's file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
			"com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.action.SAVE",
			null, this,
			Podcast39467_PlaylistManager.class);
		saveIntent.putExtra(
			"com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME",
			"Podcast39467_playlist.json");
		Podcast39467_PlaylistManager.setLoadedPlaylist(
			playlist);
		startService(saveIntent);
	}
}
