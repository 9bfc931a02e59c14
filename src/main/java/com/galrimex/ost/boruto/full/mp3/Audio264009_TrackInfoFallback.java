/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast left empty. Unlike the callback path, it prepares the dialog before filling
 * the fields.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264009_TrackInfoFallback implements Runnable {
  final Audio264009 owner;
  final AudioItem item;

  Audio264009_TrackInfoFallback(Audio264009 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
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
