package com.galrimex.ost.boruto.full.mp3;

/**
 * Called to prepare the track info dialog without fetching the MP3 metadata.
 *
 */
final class TrackInfoReadyRunnable implements Runnable {
    final Audio264013 owner;
    final AudioItem item;
    TrackInfoReadyRunnable(Audio264013 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    @Override
    public final void run() {
                // Close the progress dialog before opening
                // the track info dialog.
                owner.removeDialog(3);
                // Unlike TrackInfoLoadedListener, this prepares the dialog before filling the
                // fields, and it leaves every detail except the title and description empty.
                owner.resetTrackInfoDialog();
                owner.prepareTrackInfoDialog();
                owner.trackInfoTitle = item.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                owner.refreshTrackInfoViews();
                owner.showingTrackInfo = true;
                owner.showDialog(2);
    }
}
