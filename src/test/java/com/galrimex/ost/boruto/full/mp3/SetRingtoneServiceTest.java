/*
 * Tests that the ringtone service, given a playlist item, its folder and a ringtone type as intent
 * extras, stores the sound in the media store, makes it the system default for that type,
 * broadcasts the outcome and shows a toast. setSound builds a one-track playlist and runs the
 * service synchronously through Robolectric's IntentService controller. Each test then checks the
 * shadow content resolver's recorded insert, the bytes caught by a registered output stream, the
 * default sound URI and the last broadcast. The three cases cover a bundled asset, a remote file
 * served by a local HTTP server, and a refused live stream.
 */
package com.galrimex.ost.boruto.full.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Asset folder shared by the playlist and by the direct asset read in the first test, so the
     * copied bytes are compared against the same file.
     */
    private static final String FOLDER = "Audio264004/playlist_746116_495624_264004";
    /**
     * Every extra key and broadcast action the tests use is this prefix plus a short name, for
     * example PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.galrimex.ost.boruto.full.mp3.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as a screen does and, as the host, runs its job. */
    private void setSound(String url, String type, int ringtoneType) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, "Test");
        builder.folder = FOLDER;
        // The arrays are parallel, one entry per track; here a single track whose source is url
        // and whose type string selects asset, file or stream handling.
        Playlist playlist = builder.addTracks(new String[] { url }, new String[] { "Track 1" }, new String[] { "" }, new String[] { type }).build();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        // Under Robolectric this only records the intent; nothing runs until the next line takes
        // it back with getNextStartedService.
        app.startService(intent);

        // handleIntent calls the service's work method on the test thread, so the work is finished
        // when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // Anything the service posted to the main thread runs only when its looper is idled, so
        // this must come before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the action of the most recent broadcast and checks that it carries CATEGORY_DEFAULT;
     * it throws if nothing was broadcast.
     */
    private String lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        Intent last = intents.get(intents.size() - 1);
        assertEquals(true, last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        // The test expects the first insert into the fresh shadow resolver to get id 1, so this is
        // where the sound should be written and what should become the default.
        Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Any output stream opened on that URI now writes into copy, which lets the test compare
        // the stored bytes.
        media.registerOutputStream(expected, copy);

        setSound("track1.wav", "asset", RingtoneManager.TYPE_RINGTONE);

        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        ContentValues values = media.getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_RINGTONES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // For TYPE_RINGTONE only IS_RINGTONE is true; the notification and alarm flags are false.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE),
            values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION), values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM)));
        // The url "track1.wav" resolves inside FOLDER, so the bytes must equal this asset exactly.
        try (InputStream asset = app.getAssets().open(FOLDER + "/track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
        }
        assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
        assertEquals("Track 1 is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileIsDownloadedAsNotificationSound() throws Exception {
        final byte[] sound = { 'R', 'I', 'F', 'F', 1, 2, 3 };
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            // The declared length equals the array length, 7 bytes, so the whole body is sent.
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        media.registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), copy);

        try {
            setSound("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav", "file", RingtoneManager.TYPE_NOTIFICATION);
        }
        finally {
            // Stopping in finally releases the port even if the service run throws.
            server.stop(0);
        }

        ContentValues values = media.getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(true, values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertArrayEquals(sound, copy.toByteArray());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void liveStreamIsRefused() {
        // Nothing is started on this port; the test checks only that no default is set and that an
        // ERROR broadcast and a toast follow.
        setSound("http://127.0.0.1:1/live", "stream", RingtoneManager.TYPE_ALARM);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(PREFIX + "ERROR", lastBroadcast());
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
