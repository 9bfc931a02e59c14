package com.galrimex.ost.boruto.full.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service the playlist screens bind to.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
