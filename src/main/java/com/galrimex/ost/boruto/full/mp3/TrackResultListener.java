package com.galrimex.ost.boruto.full.mp3;

/**
 * Passes fetched stream metadata on to the activity for the given item.
 */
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
     * Only ids -3 and -1 keep the message in lastBadHtml; other error ids are ignored.
     */
    @Override
    public final void onFailure(String errorMessage, int id) {
        switch (id) {
            case -3:
                audio.lastBadHtml = errorMessage;
                break;
            case -1:
                audio.lastBadHtml = errorMessage;
                break;
            default:
                break;
        }
    }
}
