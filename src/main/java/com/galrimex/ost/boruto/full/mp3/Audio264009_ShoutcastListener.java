/*
 * Passes shoutcast metadata for one item to its owner and keeps the page text from some failed
 * fetches.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264009_ShoutcastListener implements HtmlFetchTask.FetchListener {
  final Audio264009 owner;
  final AudioItem item;

  Audio264009_ShoutcastListener(Audio264009 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(ShoutcastMetadata metadata) {
    this.owner.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onFailure(String html, int resultCode) {
    // Only result codes -1 and -3 store the html in owner.lastBadHtml; any other code is ignored.
    switch (resultCode) {
      case -1:case -3: 
        owner.lastBadHtml = html;
        break;
      default:
        break;
      }
  }
}
