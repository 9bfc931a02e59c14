package com.galrimex.ost.boruto.full.mp3;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio264008$19 implements Runnable {
    final com.galrimex.ost.boruto.full.mp3.Audio264008 outer;

    Audio264008$19(com.galrimex.ost.boruto.full.mp3.Audio264008 audio264008) {
        outer = audio264008;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
