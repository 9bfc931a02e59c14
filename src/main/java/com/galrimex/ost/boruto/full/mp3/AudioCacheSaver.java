/*
 * Takes the cache file name and the parcelled map from the intent extras, lets AudioCacheMap.write
 * fill a buffered data stream over the private file, then sends one broadcast carrying the same
 * file name.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map sent by AudioCacheService to the named cache file in app-private storage and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.galrimex.ost.boruto.full.mp3.extra.AUDIO_CACHE");
        // Starts as SAVED and is switched only by an IOException.
        String action = "com.galrimex.ost.boruto.full.mp3.AudioCacheSaver.broadcast.SAVED";
        try {
            // MODE_PRIVATE truncates any earlier content, so the file holds just this map.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffer; an IOException here is reported as ERROR too.
                out.close();
            }
        } catch (IOException e) {
            action = "com.galrimex.ost.boruto.full.mp3.AudioCacheSaver.broadcast.ERROR";
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
