/*
 * Shows the track info dialog for an item using only the item's own title and description, with
 * the artist, album, year and Shoutcast fields cleared. It removes dialog 3, resets and prepares
 * the track info state, then shows dialog 2.
 */
package com.galrimex.ost.boruto.full.mp3;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio276496 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio276496 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoDialog();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
