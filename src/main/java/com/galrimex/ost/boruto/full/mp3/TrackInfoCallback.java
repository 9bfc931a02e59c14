package com.galrimex.ost.boruto.full.mp3;

/**
 * Called when the ShoutcastFetcher has finished.
 *
 */
final class TrackInfoCallback implements ShoutcastFetcher.FetchListener {
    final Audio264013 owner;
    final AudioItem item;
    TrackInfoCallback(Audio264013 a, AudioItem i) {
        owner = a;
        item = i;
    }
    @Override
    public final void onFetched(final ShoutcastMetadata metadata) {
        // Hands the fetched metadata to the owner for the given item.
        owner.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String html, int statusCode) {
        switch (statusCode) {
            // Only codes -3 and -1 keep the HTML for later; other error codes are ignored.
            case -3: 
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
