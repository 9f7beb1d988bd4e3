package com.MelroLio.EricThomasMotivationalApp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode, a stream, a bundled asset or a file. The url is the stream
 * or file address (an asset name inside the playlist folder for assets) and the audio cache key.
 */
public class AudioItem implements Parcelable {
    /** Track types as written in the Podcast*_track_types arrays (case ignored). */
    public enum TrackType {
        REMOTE, LIVE_STREAM, PODCAST, ASSET, FILE, RESOURCE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Spaces and case are ignored, e.g. " podcast " gives PODCAST. An unknown name, or null,
         * gives REMOTE.
         */
        static TrackType parse(String name) {
            try {
                return valueOf(name.trim().toUpperCase(java.util.Locale.US));
            } catch (RuntimeException e) {
                return REMOTE;
            }
        }
    }

    /**
     * A single shared instance that getCurrentItem hands out. Changing its public fields changes
     * every empty item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String url;
    public String title;
    public String album = "";
    public String artist = "";
    public String pubDate = "";
    public String description;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        // Null url, title and description become empty strings. type may stay null.
        this.url = url == null ? "" : url;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Same track: same non-empty url. */
    public boolean isSameAs(AudioItem other) {
        // An empty url matches nothing, not even another empty item.
        return other != null && !isInvalid() && url.equals(other.url);
    }

    public static boolean isSameAs(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isInvalid() {
        return url.length() == 0;
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM || type == TrackType.PODCAST;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    public boolean isResource() {
        return type == TrackType.RESOURCE;
    }

    /** Remote episodes can go to the audio cache; live streams and feeds cannot. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE && !isInvalid();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(pubDate);
        out.writeString(description);
        out.writeInt(duration);
        // Fields are written in this order, and createFromParcel reads them in the same order. The
        // two must change together.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.pubDate = in.readString();
            item.description = in.readString();
            item.duration = in.readInt();
            // Uses valueOf, not parse, so a name unknown to TrackType throws.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
