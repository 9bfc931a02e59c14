/*
 * Relays an HTML fetch for one AudioItem to Audio264011. Metadata is passed to showTrackInfo, and
 * a failure stores the returned HTML in lastBadHtml only for response codes -1 and -3, ignoring
 * any other code.
 */
package com.galrimex.ost.boruto.full.mp3;

final class Audio264011_ShoutcastListener implements HtmlFetchTask.FetchListener {
    final Audio264011 audio;
    final AudioItem item;

    Audio264011_ShoutcastListener(final Audio264011 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onFailure(final String html, final int responseCode) {
        switch (responseCode) {
            case -3:
            case -1: {
                this.audio.lastBadHtml = html;
                break;
            }
        }
    }
}
