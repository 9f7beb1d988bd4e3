package com.MelroLio.EricThomasMotivationalApp;

/**
 * What a track-info lookup found: a SHOUTcast server's status line (7.html: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate, song title) or the
 * title, artist, album, year and bitrate read from a file's tags. empty() stands for "nothing found".
 */
public class LoadResult {
    /**
     * Shared by every failed parse; empty() always returns this one object.
     */
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /** From tags; empty for a SHOUTcast result. */
    public String artist = "";
    public String album = "";
    public String year = "";
    private String streamTitle = "";

    public static LoadResult empty() {
        return EMPTY;
    }

    /** The result of a SHOUTcast status line, or empty() for text that is not one. */
    public static LoadResult fromStatusLine(String line) {
        // Limit 7 keeps commas inside the title: "3,1,9,50,2,128,Song, Part 2" gives the title
        // "Song, Part 2". A null line or fewer than 7 fields gives EMPTY.
        String[] fields = line == null ? new String[0] : line.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        LoadResult result = new LoadResult();
        // One unparsable number discards the whole line, so a result is never half filled.
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        result.streamTitle = fields[6].trim();
        return result;
    }

    /** A result from tags; bitrate in kbit/s. */
    public static LoadResult fromTags(String title, String artist, String album, String year, int bitrate) {
        LoadResult result = new LoadResult();
        // Nulls become "", so these fields are never null in a result from tags.
        result.streamTitle = title != null ? title : "";
        result.artist = artist != null ? artist : "";
        result.album = album != null ? album : "";
        result.year = year != null ? year : "";
        result.bitrate = bitrate;
        return result;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
