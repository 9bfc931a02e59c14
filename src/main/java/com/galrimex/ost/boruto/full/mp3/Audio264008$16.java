package com.galrimex.ost.boruto.full.mp3;

/**
 * Listener for a fetch started for one audio item; it keeps the activity and the item so it can
 * report back on them.
 */
final class Audio264008$16 implements HtmlFetchTask.FetchListener {
    final com.galrimex.ost.boruto.full.mp3.Audio264008 outer;
    final com.galrimex.ost.boruto.full.mp3.AudioItem item;

    Audio264008$16(com.galrimex.ost.boruto.full.mp3.Audio264008 audio264008, com.galrimex.ost.boruto.full.mp3.AudioItem audioitem) {
        outer = audio264008;
        item = audioitem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata) {
        outer.showTrackInfo(item, shoutcastmetadata);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only the codes -3 and -1 keep the fetched text; any other code discards it.
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
