package com.galrimex.ost.boruto.full.mp3;

/**
 * FetchListener hooked up to a Shoutcast metadata fetch task
 *
 */
final class ShoutcastFetchListener implements HtmlFetchTask.FetchListener
{
	final Audio264006 audio;
	final AudioItem item;

	ShoutcastFetchListener(Audio264006 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata)
	{
		// Metadata is attached to the item the fetch was started for, even if another track is
		// playing by now.
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(String url, int code)
	{
		// Only codes -3 and -1 keep the stream URL; all other failure codes are dropped without
		// notice.
		switch(code)
		{
			case HtmlFetchTask.ERROR_NOT_STATUS_LINE:
			case HtmlFetchTask.ERROR_NO_STATUS_PAGE:
				// Remember the stream URL of the failed fetch
				audio.lastBadHtml = url;
				break;

			default:
				break;
		}
	}
}
