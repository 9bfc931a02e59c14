/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.widget.Toast;

final class Audio264004_TrackInfoError implements Runnable {

  final Audio264004 outer;

  Audio264004_TrackInfoError(final Audio264004 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
