/*
 * Fills the owner's track-info fields from the fetched details for one item, then shows dialog 2
 * after removing dialog 3. With null details, artist, album and year are left empty. Title and
 * description always come from the item.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264009_TrackInfoCallback implements TrackInfoCallback {
  final Audio264009 owner;
  final AudioItem item;

  Audio264009_TrackInfoCallback(Audio264009 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackDetails details) {
    owner.removeDialog(3);
    owner.resetTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    if (details != null) {
      this.owner.trackInfoArtist = details.artist;
      this.owner.trackInfoAlbum = details.album;
      this.owner.trackInfoYear = details.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
