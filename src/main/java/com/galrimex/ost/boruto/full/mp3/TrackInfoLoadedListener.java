/*
 * Fills the owner's track info fields from the item and its tags, and blanks artist, album and
 * year when the tags were unreadable (null). It then refreshes the views, marks the info as
 * showing and shows dialog 2, after first removing dialog 3.
 */
package com.galrimex.ost.boruto.full.mp3;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio264013 owner;
    final AudioItem item;
    TrackInfoLoadedListener(Audio264013 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackDetails trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
