/*
 * Shows dialog 2 for one item without looked-up details. After removing dialog 3 and resetting and
 * preparing the dialog, it takes the title and description from the item and blanks the other
 * fields.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264004_TrackInfoFallback implements Runnable {

  final Audio264004 outer;
  final AudioItem item;

  Audio264004_TrackInfoFallback(final Audio264004 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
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
