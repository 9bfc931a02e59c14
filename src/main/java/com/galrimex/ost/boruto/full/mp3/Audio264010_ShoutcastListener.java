/*
 * Passes fetch results for one AudioItem to an Audio264010 activity: metadata is shown through
 * showTrackInfo, and failures with code -3 or -1 record the returned text.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264010_ShoutcastListener implements HtmlFetchTask.FetchListener {
    final Audio264010 outer;
    final AudioItem item;

    Audio264010_ShoutcastListener(Audio264010 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastMetadata) {
        this.outer.showTrackInfo(this.item, shoutcastMetadata);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        switch (errorCode) {
            // Codes -3 and -1 keep the returned text in lastBadHtml; other errors are ignored.
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
            default:
        }
    }
}
