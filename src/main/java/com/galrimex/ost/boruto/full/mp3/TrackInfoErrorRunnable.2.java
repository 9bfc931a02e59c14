package com.galrimex.ost.boruto.full.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio264013 owner;
    TrackInfoErrorRunnable(Audio264013 a) {
        owner = a;
    }
    @Override
    public final void run() {
                // Closes the progress dialog so it does not stay open after the error toast.
                owner.removeDialog(3);
                Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
