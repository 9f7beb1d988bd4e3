/*
 * Holds a list of AudioItem tracks with a current index and repeat and shuffle settings, and moves
 * through them with next() and previous(). PlaylistBuilder turns the four parallel string arrays
 * into items. For each PODCAST entry it fetches the RSS feed over HTTP and puts the episodes in
 * that entry's place. Another thread can stop it through a volatile state and by disconnecting the
 * live connection. PlaylistStore writes a playlist and a timestamp as JSON to private app storage
 * and parses it back. open() must succeed before readPlaylist(), because readPlaylist() works on
 * the JSON that open() loaded.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast screen with the current track and the play modes. A playlist is made by
 * a PlaylistBuilder from the four track arrays (feed entries are expanded into their episodes) or
 * read back by a PlaylistStore from the file the playlist manager saved.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum OrderMode { MANUAL }

    /** MANUAL: the user asked for the next track; AUTO: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTO }

    /** "Podcast39466/podcast_playlist_..." : the folder, then the playlist's own name. */
    public String id;
    public String name;
    /** Asset folder of the tracks; also the page tag the episode screens match their class on. */
    public String folder;
    public OrderMode orderMode = OrderMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String activityClassName;
    /** The track arrays the playlist was built from. */
    public String[] files, titles, descriptions, trackTypes;
    /** Current track, -1 for none. */
    public int index = -1;
    /** Playback position (ms) last saved for the current track. */
    public int position;
    private final List<AudioItem> items = new ArrayList<>();
    private final Random random = new Random();

    /** Whether the playlist's verbose log is on. */
    public static boolean isLoggingEnabled() {
        // Returns true only when the "Playlist" tag's log level has been set to VERBOSE. By
        // default the level is INFO, so this returns false.
        return Log.isLoggable("Playlist", Log.VERBOSE);
    }

    /** True when a track type names a podcast feed, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // The loop stops at the shorter of the two arrays, so a type with no matching file entry
        // is never checked. The files array is used only for that bound.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int position) {
        // Any out-of-range position, including -1, gives null rather than an exception.
        return isValidIndex(position) ? items.get(position) : null;
    }

    public boolean isValidIndex(int position) {
        return position >= 0 && position < items.size();
    }

    public int getCurrentIndex() {
        // index can hold a value that does not fit the current items, for example one set by the
        // builder or read from a saved file. That value is reported as -1.
        return isValidIndex(index) ? index : -1;
    }

    public void setCurrentIndex(int position) {
        // An invalid position is ignored and leaves the current index unchanged.
        if (isValidIndex(position)) {
            index = position;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int position) {
        // The -1 check keeps "no current track" from matching a position of -1.
        return position != -1 && position == getCurrentIndex();
    }

    public String getTrackUrl(int position) {
        AudioItem item = getItem(position);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so when a URL appears twice the later copy is never found.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist (same id), whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Moves to the next track; false when a finished track ends a non-repeating list. */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // A track ending under ONE_TRACK replays the current track, or track 0 when there is none.
        // A manual skip ignores this rule.
        if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK) {
            index = Math.max(getCurrentIndex(), 0);
        } else if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int current = getCurrentIndex();
            // Draws from size-1 values and shifts any draw at or above the current index up by
            // one, so the current track is never chosen. Example: size 4, current 1: a draw of 0
            // gives 0, 1 gives 2, and 2 gives 3. Shuffle never reports an end, whatever the repeat
            // mode.
            int next = random.nextInt(items.size() - 1);
            index = next >= current ? next + 1 : next;
        } else if (getCurrentIndex() + 1 < items.size()) {
            index = getCurrentIndex() + 1;
        } else if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        } else {
            return false;
        }
        return true;
    }

    public void previous() {
        if (!items.isEmpty()) {
            // From the first track, or from no current track, this wraps to the last track.
            index = getCurrentIndex() > 0 ? getCurrentIndex() - 1 : items.size() - 1;
        }
    }

    /**
     * Makes a playlist from the track arrays. Entries of type PODCAST are feeds: build() fetches
     * each feed over HTTP and puts its episodes in place of the entry, so it blocks and must run off
     * the main thread when there are feeds; cancel() stops it from another thread.
     */
    public static class PlaylistBuilder {
        private enum BuildState { WAITING, EXPANDING, DONE, CANCELLED }

        public String id;
        public String name = "";
        public OrderMode orderMode = OrderMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String[] files = new String[0], titles = new String[0], descriptions = new String[0],
                trackTypes = new String[0];
        public int index = -1;
        public int position;
        /**
         * volatile so that cancel(), called on another thread, is seen by the checks in build()
         * and readFeed().
         */
        private volatile BuildState state = BuildState.WAITING;
        /**
         * Holds only the feed connection being read, so that cancel() can disconnect it and
         * unblock the reading thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is unused. id stays null here, so the built playlist gets folder "" and
         * matches no other playlist in isSamePlaylist().
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        /**
         * Keeps the caller's arrays as they are, without copying. The arrays can differ in length:
         * build() takes its count from files and uses "" for missing titles and descriptions.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public boolean isWaiting() {
            return state == BuildState.WAITING;
        }

        public boolean isExpanding() {
            return state == BuildState.EXPANDING;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public void cancel() {
            // The state is set before disconnecting, so a reader that fails on the closed
            // connection already sees CANCELLED and returns null instead of rethrowing. The field
            // is read into a local because readFeed() clears it when it finishes.
            state = BuildState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /** Returns null when a feed cannot be fetched or read, or when cancelled. */
        public Playlist build() {
            // Nothing resets CANCELLED, so a cancelled builder can never build again.
            if (state == BuildState.CANCELLED) {
                return null;
            }
            state = BuildState.EXPANDING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The folder is the part of id before the first '/'. Example:
            // "Podcast39466/podcast_playlist_x" gives "Podcast39466". A null id, or one without a
            // slash, gives "".
            playlist.folder = id == null || id.indexOf('/') < 0 ? "" : id.substring(0, id.indexOf('/'));
            playlist.orderMode = orderMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = detailActivityClassName;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.position = position;
            try {
                for (int i = 0; i < files.length; i++) {
                    // An entry with no type in the array is parsed from "".
                    AudioItem.TrackType type = AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : "");
                    if (type == AudioItem.TrackType.PODCAST) {
                        // Episodes are added at this point in the list, so the track order follows
                        // the arrays with each feed expanded where it stands. A feed with no
                        // usable episodes adds nothing.
                        readFeed(files[i], playlist.items);
                    } else {
                        playlist.items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                                i < descriptions.length ? descriptions[i] : "", type));
                    }
                    // Cancellation is checked after each entry, and also during feed parsing.
                    if (state == BuildState.CANCELLED) {
                        return null;
                    }
                }
            } catch (RuntimeException e) {
                // a cancel disconnects the connection under the reading thread
                if (state != BuildState.CANCELLED) {
                    throw e;
                }
                return null;
            } catch (IOException | XmlPullParserException e) {
                // One feed that fails to load or parse fails the whole build. Setting DONE, unless
                // a cancel came first, clears the EXPANDING state for isExpanding().
                e.printStackTrace();
                if (state != BuildState.CANCELLED) {
                    state = BuildState.DONE;
                }
                return null;
            }
            // The saved index is applied as given. getCurrentIndex() treats a value outside the
            // new items as no current track.
            playlist.index = index;
            state = BuildState.DONE;
            return playlist;
        }

        /** Adds the episodes (items with an enclosure) of the RSS feed at feedUrl. */
        private void readFeed(String feedUrl, List<AudioItem> out) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the request is made, so that cancel() can cut off a blocking
            // connect or read.
            connection = conn;
            try {
                // getResponseCode() sends the request. Any status other than 200 becomes an
                // IOException and fails the build.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = conn.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names such as "itunes:author" are reported with
                // their prefix, which is what the string compares below expect.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the charset from the XML declaration.
                parser.setInput(in, null);
                // Every title outside an item replaces this value. Each item takes, as its album,
                // the value current when the item starts.
                String channelTitle = "";
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (state == BuildState.CANCELLED) {
                        return;
                    }
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // The URL starts empty. It is filled only by an enclosure tag inside
                            // the item.
                            item = new AudioItem("", "", "", AudioItem.TrackType.REMOTE);
                            item.album = channelTitle;
                        } else if ("enclosure".equals(tag) && item != null) {
                            // This is null when the enclosure has no url attribute, and the item
                            // is then dropped when it ends.
                            item.url = parser.getAttributeValue(null, "url");
                        } else if (item == null && "title".equals(tag)) {
                            // nextText() reads the element's text and moves the parser to its end
                            // tag.
                            channelTitle = parser.nextText().trim();
                        } else if (item != null) {
                            if ("title".equals(tag)) {
                                item.title = parser.nextText().trim();
                            } else if ("description".equals(tag)) {
                                item.description = parser.nextText().trim();
                            } else if ("pubDate".equals(tag)) {
                                item.pubDate = parser.nextText().trim();
                            } else if ("itunes:author".equals(tag)) {
                                item.artist = parser.nextText().trim();
                            } else if ("itunes:duration".equals(tag)) {
                                item.duration = parseDuration(parser.nextText().trim());
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // Only items that found an enclosure URL and pass isInvalid() become
                        // tracks.
                        if (item != null && item.url != null && !item.isInvalid()) {
                            out.add(item);
                        }
                        // Resetting here makes tags between or after items count as channel-level
                        // again.
                        item = null;
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() cannot reach a finished
                // connection. This block also runs on the early return taken after a cancel.
                connection = null;
                conn.disconnect();
            }
        }

        /** "h:mm:ss", "mm:ss" or plain seconds. */
        private static int parseDuration(String text) {
            // Each part is shifted by 60 before the next part is added. Example: "1:02:03" gives
            // (1*60+2)*60+3 = 3723, "45:10" gives 2710 and "90" gives 90. Any part that is not a
            // number, including an empty string, gives 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Writes a playlist as JSON to a file in app storage, with the time it was written, and reads it
     * back. The state is set from other threads to cancel a read.
     */
    public static class PlaylistStore {
        public enum StoreState { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

        /**
         * volatile so that a cancel set from another thread stops the read loop in open().
         */
        public volatile StoreState state = StoreState.IDLE;
        /** When the file was written (ms since the epoch). */
        public long timestamp;
        /**
         * Used only by writePlaylist(), and only set by the one-argument constructor.
         */
        private Playlist playlist;
        /**
         * Set by open() and read by readPlaylist(). It stays null until a read fully succeeds.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            state = StoreState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The loop ends at end of file, where read() returns -1, or as soon as a cancel is
                // seen.
                for (int n; (n = in.read(buffer)) > 0 && state != StoreState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // no file (or unreadable): the caller reports it; the store holds nothing
                if (state == StoreState.READING) {
                    // READING falls back to IDLE only if it has not been changed meanwhile, so a
                    // CANCELLED state stays visible after the exception.
                    state = StoreState.IDLE;
                }
                throw e;
            }
            if (state == StoreState.CANCELLED) {
                // A cancelled read leaves json as it was and returns without error.
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a "timestamp" key fails like malformed JSON: json becomes null
                // and the state is ERROR.
                timestamp = json.getLong("timestamp");
                state = StoreState.DONE;
            } catch (JSONException e) {
                json = null;
                state = StoreState.ERROR;
            }
        }

        public boolean isReading() {
            return state == StoreState.READING;
        }

        public boolean isWriting() {
            return state == StoreState.WRITING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasError() {
            return state == StoreState.ERROR;
        }

        /** True when nothing was read. */
        public boolean isEmpty() {
            // True before open(), after a cancelled read and after a parse error.
            return json == null;
        }

        /**
         * Call only after open() has left the state DONE, since this reads json directly. The
         * context is not used.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Every key read with get* must be present. A missing key, or an enum name that
                // valueOf() does not know, ends in an IOException with state ERROR.
                JSONObject p = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                result.id = p.getString("id");
                result.name = p.optString("name");
                result.folder = p.optString("folder");
                result.orderMode = OrderMode.valueOf(p.getString("orderMode"));
                result.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                // writePlaylist() puts a null class name, and org.json drops a key whose value is
                // null, so a null name is read back as null through this check.
                result.activityClassName = p.has("activityClassName") ? p.getString("activityClassName") : null;
                result.index = p.getInt("index");
                result.position = p.getInt("position");
                result.files = strings(p.getJSONArray("files"));
                result.titles = strings(p.getJSONArray("titles"));
                result.descriptions = strings(p.getJSONArray("descriptions"));
                result.trackTypes = strings(p.getJSONArray("trackTypes"));
                JSONArray items = p.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("url"), o.getString("title"), o.getString("description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.album = o.getString("album");
                    item.artist = o.getString("artist");
                    item.pubDate = o.getString("pubDate");
                    item.duration = o.getInt("duration");
                    // Items are restored as saved, so feeds are not fetched again.
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.ERROR;
                throw new IOException(e);
            }
        }

        public void writePlaylist(Context context, String filename) throws IOException {
            // Only a JSON error moves the state to ERROR. An I/O error while writing is passed to
            // the caller.
            state = StoreState.WRITING;
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id);
                p.put("name", playlist.name);
                p.put("folder", playlist.folder);
                p.put("orderMode", playlist.orderMode.name());
                p.put("repeatMode", playlist.repeatMode.name());
                p.put("shuffleMode", playlist.shuffleMode.name());
                p.put("activityClassName", playlist.activityClassName);
                p.put("index", playlist.index);
                p.put("position", playlist.position);
                p.put("files", new JSONArray(playlist.files));
                p.put("titles", new JSONArray(playlist.titles));
                p.put("descriptions", new JSONArray(playlist.descriptions));
                p.put("trackTypes", new JSONArray(playlist.trackTypes));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("pubDate", item.pubDate)
                            .put("duration", item.duration));
                }
                p.put("items", items);
                // The timestamp is taken just before the write and kept in the field as well as in
                // the file.
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", p).toString();
                // MODE_PRIVATE replaces any earlier file of that name.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes("UTF-8"));
                }
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.ERROR;
                throw new IOException(e);
            }
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getString(i);
            }
            return result;
        }
    }
}
