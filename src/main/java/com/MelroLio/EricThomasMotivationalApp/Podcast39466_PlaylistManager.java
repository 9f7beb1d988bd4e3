/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records a LoadStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static status helpers without binding to the service. Results are shared through the static
 * currentPlaylist, which a successful load or expand replaces. Outcomes are announced as local
 * broadcasts carrying filename, playlist id or status extras. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the worker and cancels the active store or
 * builder so the running request ends with a cancelled status.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39466_PlaylistManager extends IntentService
{
    /**
     * Process-wide playlist shared by every request and by static callers; EXPAND uses it as its
     * source, so a LOAD or setCurrentPlaylist must have set it first, otherwise expansion ends
     * with ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirror of the last value given to setStatus; broadcastError and the not-loaded broadcast
     * report it, and onDestroy reads it to leave an ongoing save alone.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Store and builder of the request being handled, kept in fields so onStartCommand and
     * onDestroy on the main thread can cancel them.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager broadcastManager;
        
    /**
     * Builds an explicit LOAD intent for this service. The max age is set to 0, which makes
     * loadPlaylist skip the age check; an intent without that extra would get the one-day default
     * read in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.action.LOAD", null, context,
                Podcast39466_PlaylistManager.class);

        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the store, then reads the playlist only if opening was neither cancelled nor failed
     * and the stored timestamp passes the age rule. It returns null whenever a step stops it,
     * having already recorded the reason as the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null)
            return result;
        try
        {
            // Sampled before open, so age is measured from when the load began.
            long now = System.currentTimeMillis();
            playlistStore.open(this, filename);
            if (playlistStore.isCancelled() || playlistStore.hasError())
            {
                setStatus(LoadStatus.ERROR_LOADING);
                return result;
            }
            long playlistAgeMillis = now - playlistStore.timestamp;
            // The age rule applies only when maxAgeMillis is positive: a timestamp in the future
            // (negative age) or older than the limit counts as STALE. Example: limit 86,400,000
            // and a timestamp 90,000,000 ms old gives 90,000,000 > 86,400,000, so STALE and null.
            if ((maxAgeMillis > 0) && ((playlistAgeMillis < 0L) || (playlistAgeMillis > maxAgeMillis)))
            {
                setStatus(LoadStatus.STALE);
                return result;
            }
            result = playlistStore.readPlaylist(this);
            setStatus(LoadStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent replaces currentPlaylist
            // and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException e)
        {
            // A missing file gets its own NOT_FOUND status, which receivers of PLAYLIST_NOT_LOADED
            // can tell apart from ERROR_LOADING through the status extra.
            setStatus(LoadStatus.NOT_FOUND);
            return result;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return result;
    }
    
    /**
     * Reads the status from the same preferences file setStatus writes, giving UNKNOWN when
     * nothing was stored yet; it works from any ContextWrapper without the service running. A
     * stored name that is not a LoadStatus constant makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper)
    {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS"))
        {
            result = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public Podcast39466_PlaylistManager()
    {
        super("Podcast39466_PlaylistManager");
    }

    /**
     * Matches the start of the action and broadcast strings used in this class, but not the extra
     * keys, which use a shorter prefix.
     */
    public static String getPackagePrefix()
    {
        return "com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
     * or empty filename, or an IOException falls through to ERROR_SAVING plus an error broadcast
     * carrying the filename.
     */
    private void savePlaylistToFile(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(LoadStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null)
            {
                return;
            }
            try
            {
                playlistStore.writePlaylist(this, filename);
                setStatus(LoadStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a getStatus call from another component sees the new value
     * once this returns; blocking is acceptable because it runs on the worker thread.
     */
    private void setStatus(LoadStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * The error broadcast carries the current status so receivers can tell which operation failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they reflect the last status set even across
     * instances; EXPANDING counts as busy for both the loading and the saving check.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus storeStatus = getStatus(contextWrapper);
        return  ((storeStatus == LoadStatus.LOADING) || (storeStatus == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus storeStatus = getStatus(contextWrapper);
        return  ((storeStatus == LoadStatus.SAVING) || (storeStatus == LoadStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because every broadcast path in onHandleIntent and savePlaylistToFile uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the store is not touched so an ongoing save is not cancelled; otherwise a
        // store still reading or writing is marked CANCELLED.
        if (status != LoadStatus.SAVING)
        {
            if (playlistStore != null)
            {
                if (playlistStore.isReading() || playlistStore.isWriting())
                {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        // The builder is cancelled only while it is still expanding or waiting.
        if (playlistBuilder != null)
        {
            if (playlistBuilder.isExpanding() || playlistBuilder.isWaiting())
            {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService delivers one intent at a time on its worker thread, so only one of these
        // branches runs at once.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
                // already true at this point.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                long maxAge = intent.getLongExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if ((filename == null ) || "".equals(filename))
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;                    
                }
                Playlist result = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loadPlaylist returns, whatever its result, so a
                // cancel that arrived during the load overrides the status loadPlaylist set.
                if (cancelRequested ||
                        ((playlistStore != null) && playlistStore.isCancelled()) ||
                        ((playlistBuilder != null) && playlistBuilder.isCancelled()))
                {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (result != null)
                {
                    if (result != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success; a failed load keeps the
                        // previous playlist.
                        currentPlaylist = result;
                        loadedIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // With a null result the status is whatever loadPlaylist left: NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);                    
                }
            }
            else if ("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(LoadStatus.EXPANDING);
                // Local copy, so a later change to currentPlaylist during expansion does not
                // change the source being expanded.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null)
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String loadedPlaylistId = loadedPlaylist.id;
                
                Playlist result = null;                
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                boolean saveAfterExpanding = intent.getBooleanExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                final String filename = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME");
                // An empty filename turns the save off; a null filename leaves the flag as sent,
                // and savePlaylistToFile then reports ERROR_SAVING.
                if ("".equals(filename))
                {
                    saveAfterExpanding = false;
                }
                if (cancelRequested)
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The builder takes the source playlist's id and name, and the next lines
                        // copy its order mode, index, position and detail activity so these carry
                        // over to the expanded playlist.
                        playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                        if (playlistBuilder != null)
                        {
                            // Four parallel string arrays read from the given resource ids and
                            // passed together to addTracks.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.orderMode = loadedPlaylist.orderMode;
                            builder.index = loadedPlaylist.index;
                            builder.position = loadedPlaylist.position;
                            builder.detailActivityClassName = loadedPlaylist.activityClassName;
                            result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel during addTracks or build yields
                // CANCELLED_EXPANDING even when a result was produced.
                if ((playlistBuilder != null) && playlistBuilder.isCancelled())
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;                    
                }
                if (result != null)
                {
                    // Status becomes EXPANDED and AudioService is told before currentPlaylist is
                    // replaced and PLAYLIST_EXPANDED is sent.
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        expandedIntent.putExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving happens after the expanded broadcast, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylistToFile(result, filename);                    
                    }
                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;                    
                }
            }
            else if ("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds, so with no playlist loaded this ends as
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylistToFile(currentPlaylist, intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * at once instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if ("com.MelroLio.EricThomasMotivationalApp.Podcast39466.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                // Marks the worker flag, the active store and the active builder as cancelled so
                // each later check in onHandleIntent sees the cancel.
                cancelRequested = true;
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }
}
