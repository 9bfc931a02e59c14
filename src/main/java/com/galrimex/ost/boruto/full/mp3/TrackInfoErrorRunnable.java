package com.galrimex.ost.boruto.full.mp3;

import android.app.Activity;
import android.widget.Toast;

/**
 * Runnable for removing the track info progress dialog and notifying the user
 * if no metadata is available.
 *
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Activity audio;

	TrackInfoErrorRunnable(Activity audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the track info progress dialog
		audio.removeDialog(3);
		// The toast is shown with the activity as its context, so it runs on the UI thread that
		// posted this runnable.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
