/*
 * When track details arrive, fills the owning Audio264010's track-info fields for one AudioItem
 * and then shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from the details, or become empty strings when the details are null.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264010_TrackInfoCallback implements TrackInfoCallback {
    final Audio264010 outer;
    final AudioItem item;

    Audio264010_TrackInfoCallback(Audio264010 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        if (details != null) {
            this.outer.trackInfoArtist = details.artist;
            this.outer.trackInfoAlbum = details.album;
            this.outer.trackInfoYear = details.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Cleared on every call, since TrackDetails carries no shoutcast value to copy.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        // The flag is set, and the dialog prepared, only after every field is filled and the views
        // refreshed.
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
