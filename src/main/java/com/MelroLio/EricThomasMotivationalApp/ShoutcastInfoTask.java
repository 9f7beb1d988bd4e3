/*
 * Takes one stream URL and requests /7.html from the same host and port. It joins the page's lines
 * without separators, strips every HTML tag and passes the text to LoadResult.fromStatusLine. A
 * connection or read failure records ERROR_UNREACHABLE; a page that parses to the empty result
 * records ERROR_UNREADABLE. In both cases a result is returned instead of an exception.
 */
package com.MelroLio.EricThomasMotivationalApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the SHOUTcast server a live stream comes from.
 */
public class ShoutcastInfoTask extends MetadataTask<String> {
    public ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast answers browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                // Cancelling stops the read early, and whatever was read so far is still parsed.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            LoadResult result = LoadResult.fromStatusLine(page.toString().replaceAll("<[^>]*>", ""));
            if (result == LoadResult.empty()) {
                setError(streamUrls[0], ERROR_UNREADABLE);
            }
            return result;
        } catch (IOException e) {
            setError(streamUrls[0], ERROR_UNREACHABLE);
            return LoadResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
