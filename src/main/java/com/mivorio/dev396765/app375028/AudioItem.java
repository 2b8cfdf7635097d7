package com.mivorio.dev396765.app375028;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Stations keep it in their saved instance state and hand it to
 * SetRingtoneService, hence Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is. The lower-case name is the word used in a station's _track_types array and
     * in the saved playlist file.
     */
    public enum Type {
        /** A live stream URL: it plays but cannot be downloaded or set as a ringtone. */
        STREAM,
        /** A file shipped in the app's assets, in the playlist's folder. */
        ASSET,
        /** An audio file URL, which can be downloaded for offline use. */
        REMOTE,
        /** A playlist link (.pls or .m3u URL); expanding replaces it by the entries it lists. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromWord(String word) {
            // Blanks around the word are dropped. Locale.ROOT keeps the upper-casing independent
            // of the device language. An unknown word throws IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }

        String word() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One shared instance: type STREAM with empty title, description and uri.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.STREAM);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** URL of a stream or remote file, or the file name of an asset. */
    public String uri;
    public Type type;

    AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The placeholder that stands for "no item"; it is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** True when the uri is a URL worth showing, as in the share text; an asset's name is not. */
    public boolean hasUrl() {
        return type == Type.STREAM || type == Type.REMOTE;
    }

    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year do not count; type, uri and title must all match.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // True for two nulls; a null against an item is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel; type must not be null, since its name is written.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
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
