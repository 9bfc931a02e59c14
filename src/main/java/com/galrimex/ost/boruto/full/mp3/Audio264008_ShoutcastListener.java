/*
 * Passes the results of an HtmlFetchTask for one AudioItem to the owning Audio264008. Metadata
 * goes to showTrackInfo, and some failures keep the returned HTML in lastBadHtml.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264008_ShoutcastListener implements HtmlFetchTask.FetchListener {
    final Audio264008 outer;
    final AudioItem item;

    Audio264008_ShoutcastListener(Audio264008 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String html, int code) {
        // Only codes -3 and -1 store the HTML; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
