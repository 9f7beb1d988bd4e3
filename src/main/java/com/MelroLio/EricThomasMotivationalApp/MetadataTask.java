package com.MelroLio.EricThomasMotivationalApp;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the result to its callback on the main
 * thread; a failed lookup gives LoadResult.empty().
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, LoadResult> {
    public interface Callback {
        void onComplete(LoadResult result);
    }

    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (callback != null) {
            callback.onComplete(result != null ? result : LoadResult.empty());
        }
    }
}
