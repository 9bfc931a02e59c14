/*
 * Fills Audio264011's track info fields for one AudioItem from a TrackDetails result, then shows
 * dialog 2. Title and description come from the item; artist, album and year come from the
 * details, or are empty strings when details is null.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264011_TrackInfoCallback implements TrackInfoCallback {
    final Audio264011 audio;
    final AudioItem item;

    Audio264011_TrackInfoCallback(final Audio264011 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackDetails trackDetails) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        if (trackDetails != null) {
            this.audio.trackInfoArtist = trackDetails.artist;
            this.audio.trackInfoAlbum = trackDetails.album;
            this.audio.trackInfoYear = trackDetails.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is emptied on both paths.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
