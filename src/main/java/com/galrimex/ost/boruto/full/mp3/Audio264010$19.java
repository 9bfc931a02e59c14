package com.galrimex.ost.boruto.full.mp3;

import android.widget.Toast;

final class Audio264010$19 implements Runnable {
    final Audio264010 this$0;

    Audio264010$19(Audio264010 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
