/*
 * Shows dialog 2 for an item when no track details are available. Title and description come from
 * the item, and every other field is set to an empty string.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264011_TrackInfoFallback implements Runnable {
    final Audio264011 audio;
    final AudioItem item;

    Audio264011_TrackInfoFallback(final Audio264011 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoDialog();
        // Here the dialog is prepared before the fields are set, which is the reverse of the order
        // in the details callback.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
