package com.MelroLio.EricThomasMotivationalApp;

/**
 * What the track list adapters ask the audio cache about a track, by its URL.
 */
public interface AudioCacheController {
    /**
     * fileid is the track's audio URL, the same key the cache map uses.
     */
    CacheItem.CacheItemState getState(String fileid);

    /** The stored playback position in ms; negative when none is stored. */
    int getProgress(String fileid);
}
