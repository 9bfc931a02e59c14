/*
 * Runnable that opens the track-info dialog on Audio264008 from the item alone: after closing
 * dialog 3 it blanks artist, album, year and shoutcast, keeps the item's title and description,
 * refreshes the views and shows dialog 2.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264008_TrackInfoFallback implements Runnable {
    final Audio264008 outer;
    final AudioItem item;

    Audio264008_TrackInfoFallback(Audio264008 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoDialog();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
