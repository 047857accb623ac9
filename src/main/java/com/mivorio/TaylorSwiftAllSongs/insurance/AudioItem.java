/*
 * Holds one playlist track as a parcelable value: a fixed uri, title, description and type, plus
 * artist, album and year that can be filled in later. The static helpers compare tracks by address
 * alone, while equals compares every field. The type decides whether an item is played from
 * assets, can be cached, or can be shared.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The values of the track_types array name the constants of {@link Type}.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the web that can be streamed or downloaded. */
        WEB_FILE,
        /** A live stream; it has no end and can't be downloaded. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() always returns this one shared instance, so callers get the same object every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        // Only WEB_FILE items with a non-empty uri qualify; assets and live streams never do.
        return type == Type.WEB_FILE && uri != null && uri.length() > 0;
    }

    public boolean hasSharableUri() {
        // True for WEB_FILE and LIVE_STREAM items that have a uri.
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /**
     * Trims the uri and drops trailing slashes, so that two spellings of one address compare equal.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Whether two items play the same address, whatever their titles.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type
                && EqualityUtils.areEqual(uri, other.uri)
                && EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(description, other.description)
                && EqualityUtils.areEqual(artist, other.artist)
                && EqualityUtils.areEqual(album, other.album)
                && EqualityUtils.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        // Uses only uri and title, which equal items share. The hash therefore agrees with equals
        // and does not change when artist, album or year are set later.
        return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public String toString() {
        // May be null when the item was built without a title.
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel; the type travels as its
        // constant's name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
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
