/*
 * Runnable for a failed track-info lookup on Audio264008: it closes dialog 3 and shows a long
 * toast saying track info is unavailable.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.widget.Toast;

final class Audio264008_TrackInfoError implements Runnable {
    final Audio264008 outer;

    Audio264008_TrackInfoError(Audio264008 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
