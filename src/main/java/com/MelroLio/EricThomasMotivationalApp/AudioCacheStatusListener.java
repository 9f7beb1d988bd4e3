package com.MelroLio.EricThomasMotivationalApp;

/**
 * Told when the state of a cache item changes. fileName is the item's key, the audio URL.
 */
public interface AudioCacheStatusListener {
    /**
     * Called outside the map's lock, and only when the state actually changed.
     */
    void onStatusChanged(String fileName, CacheItem.CacheItemState status);
}
