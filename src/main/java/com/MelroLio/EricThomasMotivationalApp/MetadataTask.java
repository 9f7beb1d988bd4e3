package com.MelroLio.EricThomasMotivationalApp;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the result to its callback on the main
 * thread; a failed lookup first reports the url and its error code, then gives LoadResult.empty().
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, LoadResult> {
    public interface Callback {
        void onComplete(LoadResult result);

        /** code: ERROR_UNREACHABLE or ERROR_UNREADABLE. */
        default void onError(String url, int code) {
        }
    }

    public static final int ERROR_UNREACHABLE = -1;
    /**
     * Must stay nonzero: an errorCode of 0 is read as "no error".
     */
    public static final int ERROR_UNREADABLE = -3;

    private final Callback callback;
    private String errorUrl;
    private int errorCode;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    /** Called by doInBackground when the lookup failed. */
    protected void setError(String url, int code) {
        errorUrl = url;
        errorCode = code;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // Without a callback, both the result and any error are dropped.
        if (callback != null) {
            // onError always comes before onComplete, and onComplete still runs after a failure; a
            // null result becomes empty().
            if (errorCode != 0) {
                callback.onError(errorUrl, errorCode);
            }
            callback.onComplete(result != null ? result : LoadResult.empty());
        }
    }
}
