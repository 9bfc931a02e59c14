/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from extras, opens the audio from the app's assets or its
 * URL, and hands the stream to save, which writes it where the media store expects. The returned
 * content URI becomes the system default for the type, and finish reports the outcome both as a
 * toast and as a broadcast.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification or alarm sound (RINGTONE_TYPE): copies it to the
 * public folder of that kind, registers the copy in the media store and sets it as the default.
 * The user is told the result by a toast; RINGTONE_SET or ERROR is broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by the extra keys and the broadcast actions, so senders and receivers must use the
     * same full strings, e.g. PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.galrimex.ost.boruto.full.mp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means ringtone; any value that is neither alarm nor notification is also
        // labelled and stored as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);

        // Checked before any I/O, so no file or media entry is made for a live stream.
        if (item.type.isLiveStream()) {
            finish(getString(R.string.unable_to_set_live_stream, label), "ERROR");
            return;
        }

        try {
            // An asset with url "a.mp3" and folder "tracks" gives "tracks/a.mp3"; a remote item,
            // or an empty or absent folder, keeps the url unchanged.
            String path = item.isAsset() && folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream();
            Uri uri;

            try {
                // The file name is the text after the last slash: "tracks/a.mp3" gives "a.mp3";
                // with no slash lastIndexOf is -1, so the whole path is used.
                uri = save(in, path.substring(path.lastIndexOf('/') + 1), item.title, type);
            }
            finally {
                // Closes the input even when save throws.
                in.close();
            }

            // Reached only when save returned a non-null URI.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish(getString(R.string.sound_set, item.title, label), "RINGTONE_SET");
        }
        catch (IOException e) {
            // Every IOException, whether a missing asset, a network failure or a media store
            // refusal, gets this one message; other exceptions are not caught here and broadcast
            // nothing.
            finish(getString(R.string.unable_to_set_no_external_storage, label), "ERROR");
        }
    }

    /**
     * Registers the sound in the media store under the public folder of its kind and writes it
     * there (before Android 10 into the file the entry names).
     */
    private Uri save(InputStream in, String name, String title, int type) throws IOException {
        // Same type-to-kind choice as the label in onHandleIntent, with ringtone as the fallback.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Exactly one flag is true for the three known types; for any other type all three are
        // false while the file still goes to the ringtone folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        File file = null;
        Uri uri;

        // From Android 10 the media store picks the file from RELATIVE_PATH and the bytes go
        // through the resolver; earlier the entry names an absolute path in DATA and the file is
        // written directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        else {
            file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The result is not checked; a folder that already exists is fine.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }

        // insert returns null when the provider rejects the row; throwing turns that into the
        // error report in onHandleIntent.
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }

        // file is null exactly on the Android 10 path, where only the resolver can open the entry.
        OutputStream out = file == null ? resolver.openOutputStream(uri) : new FileOutputStream(file);

        try {
            byte[] buffer = new byte[8192];
            int count;

            // read returns -1 at end of stream; each pass writes only the count bytes actually
            // read.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            // Closed even when the copy fails partway.
            out.close();
        }

        return uri;
    }

    /** Shows the message on the main thread and broadcasts the result. */
    private void finish(final String message, String result) {
        // A toast needs a thread with a running looper, which this worker thread does not keep, so
        // it is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });

        Intent intent = new Intent(PREFIX + result);
        // An intent's categories must all appear in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
