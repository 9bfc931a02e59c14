package com.galrimex.ost.boruto.full.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a playlist's cache file from app-private storage and broadcasts the map to
 * AudioCacheService: LOADED with the map, CANCELLED when the service is stopped during the read,
 * or ERROR. A missing file is the first run and loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * service's worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every reply carries this same filename back, so a receiver can match the broadcast to
        // its request.
        final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME");
        AudioCacheMap cache;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                cache = AudioCacheMap.read(in);
            } finally {
                // Closed in finally, so a failed read still releases the file.
                in.close();
            }
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException e) {
            sendBroadcast(reply("com.galrimex.ost.boruto.full.mp3.AudioCacheLoader.broadcast.ERROR", filename));
            return;
        }

        // Checked only after the read has finished. A stop during the read does not interrupt it,
        // but the result is then dropped.
        if (cancelled) {
            sendBroadcast(reply("com.galrimex.ost.boruto.full.mp3.AudioCacheLoader.broadcast.CANCELLED", filename));
            return;
        }
        Intent loaded = reply("com.galrimex.ost.boruto.full.mp3.AudioCacheLoader.broadcast.LOADED", filename);
        loaded.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUDIO_CACHE", cache);
        sendBroadcast(loaded);
    }

    @Override
    public void onDestroy() {
        // A read still running when the service is stopped is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    private static Intent reply(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME", filename);
        return intent;
    }
}
