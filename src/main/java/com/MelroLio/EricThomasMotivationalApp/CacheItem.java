package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;

/**
 * What the audio cache knows about one audio URL: the name of its file in the cache folder,
 * whether that file is downloaded, the item's state and the stored playback position.
 */
public class CacheItem {

    /**
     * Each state keeps the string resource of its label and resolves it through the given context.
     */
    public enum CacheItemState {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheItemState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /** File name inside the cache folder; empty when none was given. */
    public String filename = "";

    public boolean cached;

    public CacheItemState state = CacheItemState.NONE;

    /** Playback position in ms; negative when none is stored. */
    public int progress = -1;

    /**
     * A new item has no file name, is not cached, is in state NONE and has no stored position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a String, a primitive or an enum constant, so changing the copy never changes
     * this item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.cached = cached;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
