package com.galrimex.ost.boruto.full.mp3;

/**
 * Runnable for displaying the track info when no metadata is available.
 *
 */
final class TrackInfoRunnable implements Runnable
{
	final Audio264006 audio;
	final AudioItem item;

	TrackInfoRunnable(Audio264006 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the track info progress dialog, dialog 2 the track info dialog
		audio.removeDialog(3);
		audio.resetTrackInfoDialog();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
