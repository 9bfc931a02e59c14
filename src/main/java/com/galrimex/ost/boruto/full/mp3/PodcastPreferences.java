package com.galrimex.ost.boruto.full.mp3;

import android.content.Context;

/**
 * Playback preferences of the playlist screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** STREAM is the only player type, so there is no choice to store. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read, so every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
