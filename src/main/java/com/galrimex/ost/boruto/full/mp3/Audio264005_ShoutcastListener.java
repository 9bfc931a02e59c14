package com.galrimex.ost.boruto.full.mp3;

/**
 * Fetch listener that shows the track info with the fetched metadata, or keeps the HTML in
 * lastBadHtml on failure.
 */
final class Audio264005_ShoutcastListener implements HtmlFetchTask.FetchListener {

  final Audio264005 outer;
  final AudioItem item;

  Audio264005_ShoutcastListener(final Audio264005 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadata(final ShoutcastMetadata data) {
    outer.showTrackInfo(item, data);
  }

  @Override
  public final void onFailure(final String html, final int code) {
    // Only codes -3 and -1 keep the HTML; other failures are dropped.
    switch (code) {
      case -3:
      case -1:
        outer.lastBadHtml = html;
        break;
    }
  }

}
