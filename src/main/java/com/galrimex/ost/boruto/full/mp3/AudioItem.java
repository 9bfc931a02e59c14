package com.galrimex.ost.boruto.full.mp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Only the playlist builder and loader create items; no field is ever
 * null.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, from the values of the *_track_types arrays (asset, file, stream,
     * playlist; any other value is an asset).
     */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The match ignores case; an unknown or null name gives ASSET.
         */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /** An asset name relative to the playlist's folder, or an http(s) URL. */
    public String url = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type = Type.ASSET;

    AudioItem() {
    }

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Same URL and title; two nulls are the same, a null and an item are not. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // TextUtils.equals counts two null strings as equal.
        return TextUtils.equals(a.url, b.url) && TextUtils.equals(a.title, b.title);
    }

    public boolean isSameTrack(AudioItem other) {
        return isSameTrack(this, other);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, which may be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.FILE;
    }

    /** The URL is a web address worth sharing. */
    public boolean hasLink() {
        return isWebUrl(url);
    }

    static boolean isWebUrl(String s) {
        // Locale.US keeps the lowercasing of the scheme the same whatever the device locale is, so
        // a Turkish locale cannot change the "i" of "http".
        String lower = s.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel. The type travels by
        // name and is read back with Type.valueOf, so it must be an exact constant name.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads fill url, title and description in the order they were
            // written. The type is set from the parcel a few lines below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
