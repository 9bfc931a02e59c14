package com.galrimex.ost.boruto.full.mp3;

/**
 * One entry of the offline cache: the state of a remote track and where its downloaded copy lives.
 */
public class CacheItem {

    /** Sent by name() in the AudioCache STATUS_CHANGE broadcast. */
    public enum CacheState {
        /**
         * The broadcast sends the name, so renaming a constant changes what the receivers see.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int progress;

    /** A new entry that is not cached; never null. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
