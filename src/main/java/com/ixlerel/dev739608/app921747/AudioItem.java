/*
 * Carries the fields that identify a track (uri, title, description, type), which are set through
 * Builder or the Parcel creator and never change. Artist, album and year stay mutable so they can
 * be filled in later. equals compares the identifying fields only, while hashCode uses uri alone.
 * A Parcel holds the seven strings in a fixed order that createFromParcel reads back in the same
 * order.
 */
package com.ixlerel.dev739608.app921747;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file packaged in the playlist's assets folder, a remote file, or a
 * live stream.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared by every empty() call, so changing its artist, album or year would affect every
     * caller of empty().
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public static class Builder {
        public String uri = "";
        public String title = "";
        public String description = "";
        /**
         * Items built without an explicit type count as remote files, so they are downloadable and
         * shareable.
         */
        public Type type = Type.REMOTE_FILE;

        public AudioItem build() {
            return new AudioItem(uri, title, description, type);
        }
    }

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** The last path segment of a URI or file name: "http://host/a/b.mp3" gives "b.mp3". */
    public static String getFileName(String uri) {
        // Also accepts plain file names; a null URI gives an empty string, never null.
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    /** Two items are the same track when both exist and their URIs match, ignoring case. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Looser than equals: only the URI counts, so two items with different titles or types are
        // still the same track here.
        return a != null && b != null && a.uri != null && a.uri.equalsIgnoreCase(b.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote files can be kept in the audio cache. */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /** Only tracks with a public URI are shared with it. */
    public boolean isShareable() {
        return type != Type.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return EqualsUtil.areEqual(uri, other.uri) && EqualsUtil.areEqual(title, other.title)
                && EqualsUtil.areEqual(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses only the uri, so items that differ just in title, description or type share a hash
        // code but remain unequal.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by name, and createFromParcel's valueOf throws on an unknown name,
        // so both sides must share this enum.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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
