package com.galrimex.ost.boruto.full.mp3;

/**
 * Shows the track info with only the title and description, used when there are no details.
 */
final class Audio264005$18 implements Runnable {

  final Audio264005 outer;
  final AudioItem item;

  Audio264005$18(final Audio264005 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is closed first.
    outer.removeDialog(3);
    Audio264005.resetTrackInfoDialog(outer);
    Audio264005.prepareTrackInfoDialog(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio264005.refreshTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

}
