/*
 * Opens one web URL with MediaMetadataRetriever and turns its title, artist, album, year and
 * bitrate tags into a LoadResult through readTags. readTags is static and takes any retriever that
 * already has a data source. A failure to open the source records ERROR_UNREACHABLE and returns
 * the empty result, and the retriever is released in every case.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web.
 */
public class UrlMetadataTask extends MetadataTask<String> {
    public UrlMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            setError(urls[0], ERROR_UNREACHABLE);
            return LoadResult.empty();
        } finally {
            try {
                // Errors from release are swallowed, so they cannot replace the result already
                // being returned.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    static LoadResult readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The result is empty only when all five tags are missing; a single tag is enough for a
        // real result.
        if (title == null && artist == null && album == null && year == null && bitrate == null) {
            return LoadResult.empty();
        }
        // The bitrate tag is in bits per second and is passed on in kbit/s; for example, 128000
        // becomes 128, and a missing tag becomes 0.
        return LoadResult.fromTags(title, artist, album, year, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0);
    }
}
