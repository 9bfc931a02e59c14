package com.galrimex.ost.boruto.full.mp3;

import android.widget.Toast;

/** Runnable that closes the waiting dialog and shows a toast when track
 * details could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audio264007 owner;

    TrackInfoErrorTask(Audio264007 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Only dialog 3 is closed; no track info state is changed.
        owner.removeDialog(3);
        Toast.makeText(owner, com.galrimex.ost.boruto.full.mp3.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
