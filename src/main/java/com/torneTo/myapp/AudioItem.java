package com.torneTo.myapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable so the screen can keep it in its saved state and hand it to
 * SetRingtoneService as an extra.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, LINK, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track-type array string ("asset", "file", "link", "live_stream", "playlist"),
         * ignoring case. An unknown string gives FILE, since there is no uri to tell a link by.
         */
        public static Type fromString(String name) {
            return fromString(name, null);
        }

        /**
         * As fromString(String), but an unknown string gives LINK for an http(s) uri, else FILE.
         */
        public static Type fromString(String name, String uri) {
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return isHttp(uri) ? LINK : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /** A shared item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isLink() {
        return isHttp(uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only downloadable links are cached; streams and playlist files are not. */
    public boolean isCacheable() {
        return isLink() && type != Type.LIVE_STREAM && type != Type.PLAYLIST;
    }

    /** The same track: same uri, title and type. False for null. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) &&
               type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    private static boolean isHttp(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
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
