package com.galrimex.ost.boruto.full.mp3;

/** {@link TrackInfoCallback} that fills in and shows the track info dialog. */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio264007 owner;
    final AudioItem track;

    TrackInfoLoadedCallback(Audio264007 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(com.galrimex.ost.boruto.full.mp3.TrackDetails details) {
        // Closes dialog 3 and cancels the pending work before filling in the fields that dialog 2
        // shows.
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        // When details is null, the artist, album and year are set to empty strings so that no
        // values from an earlier track are shown.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // The hook runs after the fields are set, just before the dialog shows.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
