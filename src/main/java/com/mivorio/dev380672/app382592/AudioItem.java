/*
 * Describes one playable track and travels between components as a Parcelable. Its type decides
 * how AudioService opens it. isDownloadable, which looks only at the uri's scheme, decides whether
 * the cache can hold a copy. Identity is by uri: isSameTrack and areSame compare uris, never
 * titles, and an empty uri matches nothing.
 */
package com.mivorio.dev380672.app382592;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset's uri is relative to the playlist folder, a file's uri is a
 * path on the device, and a stream's uri is a web address.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track named in the AudioNNNNN_track_types arrays ("asset", "file", "stream",
     * "live_stream").
     */
    public enum TrackType {
        ASSET,
        FILE,
        STREAM,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Both stream kinds come from the network.
         */
        public boolean isRemote() {
            return this == STREAM || this == LIVE_STREAM;
        }

        static TrackType fromString(String name) {
            // Trimmed and upper-cased in the US locale, so " live_stream " becomes LIVE_STREAM
            // whatever the device language. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Its empty uri makes isSameTrack false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    /**
     * artist, album and year are not set by the constructor and start as null.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side alone
     * garbles every field after it.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        // The type travels by its name, so valueOf must find the same constant on reading.
        type = TrackType.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * The shared item that stands for no track; it matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe isSameTrack: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null) {
            return b == null;
        }
        return a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // A null or empty uri never matches, so two items without a uri are not the same track.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for tracks with a web address, which the cache service can fetch.
     */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only a web address means something to whoever the track is shared with.
     */
    public boolean hasShareableUri() {
        return isDownloadable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
