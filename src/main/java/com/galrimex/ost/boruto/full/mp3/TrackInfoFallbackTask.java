package com.galrimex.ost.boruto.full.mp3;

/** Shows the basic track info dialog using only the information held
 * by the given {@link AudioItem}.
 */
final class TrackInfoFallbackTask implements Runnable {

    final Audio264007 owner;
    final AudioItem track;

    TrackInfoFallbackTask(Audio264007 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void run() {
        // The task and pending item are cleared before showing, so a restart does not fetch the
        // info again.
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
