/*
 * Fills the outer activity's track-info fields for one item and shows dialog 2 after removing
 * dialog 3. The title and description come from the item, while the artist, album and year come
 * from details or are blanked when details is null.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264005_TrackInfoCallback implements TrackInfoCallback {

  final Audio264005 outer;
  final AudioItem item;

  Audio264005_TrackInfoCallback(final Audio264005 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackDetails details) {
    outer.removeDialog(3);
    outer.resetTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    if (details != null) {
      outer.trackInfoArtist = details.artist;
      outer.trackInfoAlbum = details.album;
      outer.trackInfoYear = details.year;
    }
    else {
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
