package com.galrimex.ost.boruto.full.mp3;

/** Listener for a {@link HtmlFetchTask} that hands the fetched metadata
 * for the given {@link AudioItem} on to the activity.
 */
final class MetadataFetchListener implements HtmlFetchTask.FetchListener {

    final Audio264007 owner;
    final AudioItem track;

    /** Stores references to the {@link Audio264007} instance awaiting the
     * metadata and the {@link AudioItem} it was requested for.
     * @param activity	activity awaiting the metadata
     * @param audioItem	audio item the metadata belongs to
     */
    MetadataFetchListener(Audio264007 activity, AudioItem audioItem) {
        owner = activity;
        track = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata info) {
        // Runs on whatever thread HtmlFetchTask uses to deliver the callback.
        owner.showTrackInfo(track, info);
    }

    @Override
    public final void onFailure(String url, int responseCode) {
        // Only the response codes -3 and -1 keep the URL, in owner.lastBadHtml; other codes are
        // ignored.
        switch (responseCode) {
            case HtmlFetchTask.ERROR_NOT_STATUS_LINE:
            case HtmlFetchTask.ERROR_NO_STATUS_PAGE:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
