/*
 * Connects an HtmlFetchTask for one audio item to the player. Shoutcast metadata that arrives is
 * handed to showTrackInfo together with the item, and a failure with either of two error codes
 * stores the failing URL in lastBadHtml.
 */
package com.galrimex.ost.boruto.full.mp3;

final class TrackResultListener implements HtmlFetchTask.FetchListener {
    final Audio276496 audio;
    final AudioItem item;

    TrackResultListener(Audio276496 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 keep the stream URL in lastBadHtml; other error codes are ignored.
     */
    @Override
    public final void onFailure(String url, int code) {
        switch (code) {
            case HtmlFetchTask.ERROR_NOT_STATUS_LINE:
                audio.lastBadHtml = url;
                break;
            case HtmlFetchTask.ERROR_NO_STATUS_PAGE:
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
