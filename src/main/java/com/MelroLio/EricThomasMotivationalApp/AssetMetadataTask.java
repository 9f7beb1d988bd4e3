/*
 * Reads the tags of the first descriptor passed in. The retriever reads only that descriptor's
 * offset and length, UrlMetadataTask.readTags builds the result, and a runtime failure gives an
 * empty result instead.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file shipped in the app's assets.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return UrlMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return LoadResult.empty();
        } finally {
            // The retriever and the descriptor are both freed however the read ends; an error
            // while closing is ignored, so the result already chosen is still returned.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
