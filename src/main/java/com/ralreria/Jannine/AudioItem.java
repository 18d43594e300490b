package com.ralreria.Jannine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or a remote playlist
 * still to be expanded into its entries.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of track, named in the screens' track type arrays by its lower-case name.
     */
    public enum TrackType {
        /**
         * The names are written to parcels and matched by the screens' arrays, so renaming one
         * breaks both.
         */
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * An unknown or missing name is an asset when the uri has no scheme, a remote file
         * otherwise.
         */
        static TrackType of(String name, String uri) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return (uri != null && uri.contains("://")) ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for items on a web server, the only ones whose url means something to others.
     */
    public boolean hasShareableUrl() {
        return !isAsset() && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE && hasShareableUrl();
    }

    /**
     * Same uri, title and type.
     */
    public boolean matches(AudioItem other) {
        // Artist, album, year and description are ignored.
        return other != null && type == other.type && equal(uri, other.uri)
                && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same. A null and an item do not.
        return a == b || (a != null && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel. type must be non-null for
        // name().
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads come in uri, title,
            // description order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
