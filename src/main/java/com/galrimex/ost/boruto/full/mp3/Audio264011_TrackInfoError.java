/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on Audio264011.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.widget.Toast;

final class Audio264011_TrackInfoError implements Runnable {
    final Audio264011 audio;

    Audio264011_TrackInfoError(final Audio264011 audio) {
        this.audio = audio;
    }

    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
