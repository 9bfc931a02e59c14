package com.galrimex.ost.boruto.full.mp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast instead of showing the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio276496 audio;

    TrackInfoErrorRunnable(Audio276496 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
