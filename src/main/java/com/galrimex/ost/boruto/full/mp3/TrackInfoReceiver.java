/*
 * Receives looked-up track details and shows them in the track info dialog. The item supplies the
 * title and description, the details supply artist, album and year, and a null result leaves those
 * three blank. Unlike ShowTrackInfoRunnable, it calls prepareTrackInfoDialog after the fields are
 * set, just before dialog 2 is shown.
 */
package com.galrimex.ost.boruto.full.mp3;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio276496 audio;
    final AudioItem item;

    TrackInfoReceiver(Audio276496 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        audio.removeDialog(3);
        audio.resetTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        if (trackDetails != null) {
            audio.trackInfoArtist = trackDetails.artist;
            audio.trackInfoAlbum = trackDetails.album;
            audio.trackInfoYear = trackDetails.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
