package com.galrimex.ost.boruto.full.mp3;

/**
 * Listener for one Shoutcast metadata fetch; it shows track info for the item it was built with.
 */
final class Audio264010$16 implements HtmlFetchTask.FetchListener {
    final Audio264010 this$0;
    final AudioItem val$item;

    Audio264010$16(Audio264010 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastMetadata) {
        this.this$0.showTrackInfo(this.val$item, shoutcastMetadata);
    }

    @Override
    public final void onFailure(String str, int errorCode) {
        switch (errorCode) {
            // Codes -3 and -1 keep the returned text in lastBadHtml; other errors are ignored.
            case -3:
            case -1:
                this.this$0.lastBadHtml = str;
            default:
        }
    }
}
