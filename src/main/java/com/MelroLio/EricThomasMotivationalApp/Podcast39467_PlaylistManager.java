/*
 * An IntentService that handles one playlist request at a time on its worker thread: load a stored
 * playlist, expand the loaded playlist with tracks from resource arrays, or save it. The current
 * playlist lives in a static field that is shared with other code through getLoadedPlaylist and
 * setLoadedPlaylist. Each step records a LoadStatus in a volatile field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can report progress
 * from any ContextWrapper. Outcomes go out as local broadcasts. Expanding builds on whatever load
 * or earlier expand last set loadedPlaylist. Cancel intents act in onStartCommand, and onDestroy
 * flags the running store and builder the same way.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("ConstantConditions")
public class Podcast39467_PlaylistManager	extends IntentService
{
	/**
	 * Shared prefix for action and broadcast names; getActionPrefix exposes it so other components
	 * can build matching filters.
	 */
	private static final String ACTION_PREFIX
			= "com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager.";


	private static final String EXTRA_PREFIX
			= "com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.";

	private static final String ACTION_CANCEL
			= ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_EXPAND
			= ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_LOAD
			= ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE
			= ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PREFIX
			= ACTION_PREFIX + "broadcast.";

	/**
	 * Error broadcasts always carry EXTRA_STATUS with the current status name, plus the filename
	 * or playlist id when known.
	 */
	private static final String BROADCAST_ERROR
			= BROADCAST_PREFIX + "ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED
			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED
			= BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String EXTRA_DESCRIPTIONS_RES_ID
			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	static final String EXTRA_FILENAME
			= EXTRA_PREFIX + "FILENAME";

	static final String EXTRA_FILES_RES_ID
			= EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	static final String EXTRA_TITLES_RES_ID
			= EXTRA_PREFIX + "TITLES_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID
			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Private preferences file holding the status, so it outlives this service instance and static
	 * helpers can read it.
	 */
	private static final String PLAYLIST_MANAGER_PREFS
			= "com.MelroLio.EricThomasMotivationalApp.Podcast39467.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so it survives between service instances; replaced only after a successful load or
	 * expand.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Held in a field so onStartCommand and onDestroy can cancel an expansion that is still
	 * building.
	 */
	private volatile Playlist.PlaylistBuilder expansionBuilder;

	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	private volatile Playlist.PlaylistStore playlistStore;

	/**
	 * The name given to IntentService for its worker thread.
	 */
	public Podcast39467_PlaylistManager()
	{
		super("Podcast39467_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist accept a stored playlist of any age; the caller must still pass
	 * the intent to startService.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast39467_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the store reports an error or is empty (status stays as set by the
	 * caller), when the data is too old (STALE), when the file is missing (NOT_FOUND), or on other
	 * IO failure (ERROR_LOADING). Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old
	 * gives an age above the limit, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge_millisecs)
	{
		playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (playlistStore != null)
		{
			LoadStatus newStatus;
			try
			{
				// Taken before open, so time spent opening the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.hasError() && !playlistStore.isEmpty())
				{
					long age_millisecs = now - playlistStore.timestamp;
					// A negative age, meaning a timestamp after now, counts as stale unless the
					// check is turned off.
					if ((maxAge_millisecs <= 0)
							|| ((age_millisecs >= 0) && (age_millisecs <=
					                                             maxAge_millisecs)))
					{
						playlist = playlistStore.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// Make the loaded playlist available to the audio
						// service.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(LoadStatus.STALE);
				}
				// Every path without an exception returns here; the setStatus below runs only
				// after a catch.
				return playlist;
			}
			catch (FileNotFoundException ignored)
			{
				newStatus = LoadStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = LoadStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}

		return playlist;
	}

	/**
	 * A stored name that is not a LoadStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper)
	{
		// Stays UNKNOWN when the preferences are unavailable or no status has been written yet.
		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences
				(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			status = LoadStatus.valueOf(prefs.getString(PREF_STATUS,
					LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
	 * with the filename. Otherwise, or on IOException, it sets ERROR_SAVING and broadcasts an
	 * error carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(LoadStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.writePlaylist(this, filename);
					setStatus(LoadStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences
				(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Reads the status field, so callers set the status first, as each caller here does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.LOADING)
				|| (status == LoadStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.SAVING)
				|| (status == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast path uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While SAVING, the store is left untouched so an ongoing write is not marked cancelled; an
	 * expanding or waiting builder is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		// Send a cancel signal to processes that are in progress.

		if (status != LoadStatus.SAVING)
		{
			if ((playlistStore != null) && (playlistStore.isReading() ||
					                                playlistStore.isWriting()))
			{
				playlistStore.state = Playlist.PlaylistStore.StoreState
						.CANCELLED;
			}
		}

		if ((expansionBuilder != null) && (expansionBuilder.isExpanding() ||
				                                   expansionBuilder.isWaiting
						                                   ()))
			expansionBuilder.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Load a previously saved playlist.
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before the filename is checked, so even a bad request shows
				// as loading briefly.
				setStatus(LoadStatus.LOADING);
				Playlist playlist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, computed as an int and widened to long.
				final long maxAge_millisecs = intent.getLongExtra
						(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000) ;
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge_millisecs);
				} else
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A store error is also reported as CANCELLED_LOADING. The builder checked here
				// may be left over from an earlier expand in this instance.
				if (cancelled || ((playlistStore != null) &&
						                  playlistStore.hasError()) ||
						((expansionBuilder != null) && expansionBuilder
								.isCancelled()))
				{
					// Cancelled processing.
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadedPlaylist is set before the broadcast, so receivers calling
				// getLoadedPlaylist see the new playlist. A null result instead sends
				// PLAYLIST_NOT_LOADED with the status explaining why, such as STALE or NOT_FOUND.
				if (playlist != null)
				{
					if (null != playlist)
					{
						Intent localIntent = new Intent();
						localIntent.setAction
								(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory
								(Intent.CATEGORY_DEFAULT);
						// Update the static field holding the loaded playlist.
						loadedPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				} else
				{
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(localIntent);
				}
			}

			// Expand the previously loaded playlist.
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(LoadStatus.EXPANDING);
				// Create new playlists so the original can be kept as a
				// reference.
				Playlist newPlaylist = null;
				Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null)
				{
					String oldPlaylistId = oldPlaylist.id;
					// An absent resource id stays 0, which getStringArray cannot resolve, so all
					// four ids must be supplied.
					int filesResourceId = intent.getIntExtra
							(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra
							(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra
							(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
									0);
					// A null filename passes the empty-string test below; savePlaylist then
					// rejects it with ERROR_SAVING.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveExpandedPlaylist = false;
					if (!"".equals(filename))
						saveExpandedPlaylist = intent.getBooleanExtra
								(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This cancel flag is checked before any resource work starts.
					if (cancelled)
						// Cancelled processing.
					{
						newPlaylist = null;
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before building, so a cancel arriving during
							// build() can reach it.
							expansionBuilder = new Playlist.PlaylistBuilder
									(oldPlaylist.id, oldPlaylist.name);
							if (expansionBuilder != null)
							{
								final String[] files = res.getStringArray
										(filesResourceId);
								final String[] titles = res.getStringArray
										(titlesResourceId);
								final String[] descriptions = res
										.getStringArray
										(descriptionsResourceId);
								final String[] trackTypes = res
										.getStringArray
												(trackTypesResourceId);
								// The builder starts from the old playlist's track arrays, and
								// addTracks combines them with the resource arrays.
								expansionBuilder.files = oldPlaylist.files;
								expansionBuilder.titles = oldPlaylist.titles;
								expansionBuilder.descriptions = oldPlaylist
										.descriptions;
								expansionBuilder.trackTypes = oldPlaylist
										.trackTypes;
								// The new playlist keeps the old playlist's id and name.
								newPlaylist = expansionBuilder
										.addTracks(files, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation can arrive from onStartCommand or onDestroy while build() is
					// running, so it is checked again after the build.
					if ((expansionBuilder != null) && expansionBuilder
							.isCancelled())
					{
						// Cancelled processing.
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						newPlaylist = null;
					} else if (newPlaylist != null)
					{
						// On success, AudioService is told first, then loadedPlaylist is replaced,
						// then receivers get the new id; saving, if requested, comes last.
						if (null != newPlaylist)
						{
							setStatus(LoadStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							Intent localIntent = new Intent();
							localIntent.setAction
									(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory
									(Intent.CATEGORY_DEFAULT);
							// Update the static field holding the loaded playlist.
							loadedPlaylist = newPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							localBroadcastManager.sendBroadcast
									(localIntent);
						}
						// Save the new playlist if requested.
						if (saveExpandedPlaylist)
						{
							savePlaylist(newPlaylist, filename);
						}
					} else
					{
						// Reached when resources are unavailable or no playlist was built.
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else
				{
					// No playlist was loaded, so the error carries neither filename nor id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// Save the expanded playlist.
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whichever playlist the last load or expand stored.
				setStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}

			// Cancellation is handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running in onHandleIntent. super still queues the cancel intent, and onHandleIntent then
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistStore.StoreState
							.CANCELLED;
				}
				if (expansionBuilder != null)
					expansionBuilder.cancel();
				// Get rid of this service.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
