/*
 * Runnable that, when run, removes the Audio264010 activity's managed dialog with id 3 and then
 * shows a long toast with the unable_to_get_track_info text.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.widget.Toast;

final class Audio264010_TrackInfoError implements Runnable {
    final Audio264010 outer;

    Audio264010_TrackInfoError(Audio264010 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
