package com.galrimex.ost.boruto.full.mp3;

/** Receives on the UI thread the tags read by a track info task, or null if they were unreadable. */
interface TrackInfoCallback {
    void onTrackInfo(TrackDetails details);
}
