package com.galrimex.ost.boruto.full.mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, as duration 1 is Toast.LENGTH_LONG.
 */
final class Audio264009$19 implements Runnable {
  final Audio264009 owner;

  Audio264009$19(Audio264009 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
