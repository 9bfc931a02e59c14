/*
 * Error path for track-info lookups. The owner is both the host of the dialog and the Context that
 * the toast needs.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio264009_TrackInfoError implements Runnable {
  final Audio264009 owner;

  Audio264009_TrackInfoError(Audio264009 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
