package com.galrimex.ost.boruto.full.mp3;

/**
 * Callback when the track details have been fetched.
 *
 */
final class TrackDetailsCallback implements TrackInfoCallback
{
	final Audio264006 audio;
	final AudioItem item;

	TrackDetailsCallback(Audio264006 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details)
	{
		// Dialog 3 is the track info progress dialog, dialog 2 the track info dialog
		audio.removeDialog(3);
		audio.resetTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		if (details != null)
		{
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
		}
		else
		{
			// Null details still show the dialog, with blank artist, album and year instead of
			// older values.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
