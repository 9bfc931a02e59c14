/*
 * Runnable that removes the Audio264010 activity's dialog 3 and shows dialog 2 filled only from
 * the item's title and description. It calls the activity's reset and prepare hooks before filling
 * the fields and its refresh hook after.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264010_TrackInfoFallback implements Runnable {
    final Audio264010 outer;
    final AudioItem item;

    Audio264010_TrackInfoFallback(Audio264010 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfoDialog();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        // The other fields are blanked so that nothing from an earlier track stays in the dialog.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
