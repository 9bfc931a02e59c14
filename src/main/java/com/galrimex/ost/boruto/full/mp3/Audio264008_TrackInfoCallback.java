/*
 * Callback for a track-info lookup on Audio264008: it closes dialog 3, fills the activity's
 * track-info fields from the item and the returned details, and shows dialog 2. A null details
 * result leaves artist, album and year empty, so the dialog still opens with the item's title and
 * description.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264008_TrackInfoCallback implements TrackInfoCallback {
    final Audio264008 outer;
    final AudioItem item;

    Audio264008_TrackInfoCallback(Audio264008 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        outer.removeDialog(3);
        outer.resetTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        if (details != null) {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoYear = details.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
