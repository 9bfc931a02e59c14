/*
 * Drives AudioService through play, pause, next, previous, stop and the end of a track, checking
 * both its state and the broadcasts it sends. bind() installs a media info provider that records
 * each data source, creates a cache service and the audio service, and binds so the test holds the
 * service instance; a receiver turns each broadcast into a short string in events. Commands go
 * through send(), which starts the service and delivers the intent with a rising start id, and
 * idle() advances the main looper clock so the 100 ms prepare and the 3 s tracks complete.
 */
package com.galrimex.ost.boruto.full.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService bound and commanded as the playlist screens do it; Robolectric's ShadowMediaPlayer
 * supplies 3 s tracks that take 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FOLDER = "Audio264004/playlist_746116_495624_264004";
    private static final String EXTRA = "com.galrimex.ost.boruto.full.mp3.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private final List<Intent> stateIntents = new ArrayList<Intent>();
    private final List<DataSource> sources = new ArrayList<DataSource>();
    private AudioCacheService cache;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void bind() {
        // Every data source gets a 3000 ms duration and a 100 ms prepare; sources keeps them in
        // order for the streaming test.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            sources.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(3000, 100);
        });
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binds to AudioCacheService return this instance's binder, so the audio service sees the
        // same cache the tests fill.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Intent bindIntent = new Intent("com.galrimex.ost.boruto.full.mp3.audio.action.START", null, app, AudioService.class);
        // Player type 0 goes on the bind intent; the play test checks that every STATE_CHANGED
        // broadcast echoes it.
        bindIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bindIntent).create();
        // onBind gets the same intent, so the binder bindService hands back comes from the
        // controller's instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), controller.get().onBind(bindIntent));

        app.bindService(bindIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is unwrapped to the service object through serviceRef; this callback
                // is posted to the main looper and runs on the idle(0) at the end of bind().
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The host records a bind like a start.
        shadowOf(app).clearStartedServices();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast." + action);
        }
        // An intent must carry only categories the filter holds, so adding CATEGORY_DEFAULT lets
        // intents that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g.
                // "com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED" becomes
                // "STATE_CHANGED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);

                // State changes record the state name, text changes and errors a prefixed message,
                // and other actions the bare name, giving lists such as Preparing, TRACK_CHANGED,
                // text Track 1, Playing.
                if (action.equals("STATE_CHANGED")) {
                    stateIntents.add(intent);
                    events.add(intent.getStringExtra(EXTRA + "STATE"));
                }
                else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("text " + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
                }
                else if (action.equals("ERROR")) {
                    events.add("error " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                }
                else {
                    events.add(action);
                }
            }
        }, filter);
        idle(0);
    }

    private static Playlist playlist(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + (i + 1);
            // http URLs are typed "file" and everything else "asset", so names like track1.wav are
            // asset tracks.
            types[i] = files[i].startsWith("http") ? "file" : "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, "Test");
        builder.folder = FOLDER;
        // The third array is passed with null entries.
        return builder.addTracks(files, titles, new String[files.length], types).build();
    }

    /** Sends the command as a screen does and, as the host, delivers it to the service. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // Integer.MIN_VALUE marks "no index", so commands other than play carry no TRACK_INDEX
        // extra.
        if (trackIndex != Integer.MIN_VALUE) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        // startService only records the intent; the controller then delivers that recorded intent
        // to the service already created, with the next start id.
        app.startService(intent);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
    }

    private void send(String action) {
        send(action, Integer.MIN_VALUE);
    }

    private void idle(long millis) {
        // idleFor advances the looper clock and runs whatever falls due, so idle(100) covers one
        // prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> takeEvents() {
        // Returns a copy and clears the list, so each assertion sees only the events since the
        // previous take.
        List<String> taken = new ArrayList<String>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playStartsTrackZeroAndBroadcastsPreparingThenPlaying() {
        Playlist playlist = playlist("track1.wav", "track2.wav");
        service.setPlaylist(playlist);

        // A new playlist's current index is 0.
        send(service.getPlayAction(), playlist.getCurrentIndex());

        assertSame(playlist, service.getPlaylist());
        assertEquals(0, playlist.getCurrentIndex());
        // Right after the command the track is only Preparing; Playing follows once 100 ms pass.
        assertEquals(AudioService.PlaybackState.Preparing, playlist.playbackState);
        assertEquals("Track 1", service.getNowPlayingText());
        idle(100);

        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "text Track 1", "Playing"), takeEvents());
        for (Intent intent : stateIntents) {
            assertEquals(0, intent.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
            assertEquals("Track 1", ((AudioItem) intent.getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
        }
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(3000, service.getDuration());
        // Playback puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseNextPreviousAndStopMoveStateAndIndex() {
        Playlist playlist = playlist("track1.wav", "track2.wav");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        idle(100);
        takeEvents();

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("Paused", "Playing"), takeEvents());

        send(service.getNextAction());
        idle(100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "text Track 2", "Playing"), takeEvents());

        // A reloaded copy of the same list, its cursor realigned, does not interrupt the track.
        Playlist reloaded = playlist("track1.wav", "track2.wav");
        reloaded.setCurrentIndex(1);
        service.setPlaylist(reloaded);
        // 1000 ms pass with no events, so the swap neither restarted nor re-announced the track,
        // and the position equals the elapsed 1000 ms.
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getPosition());
        assertEquals(Arrays.asList(), takeEvents());

        send(service.getPreviousAction());
        idle(100);
        assertEquals(0, reloaded.getCurrentIndex());
        assertEquals("Track 1", service.getCurrentItem().title);

        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // -1 is the position reported once stopped.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, reloaded.playbackState);
        // Stopping removes the foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist playlist = playlist("track1.wav", "track2.wav");
        service.setPlaylist(playlist);

        // OFF: the last track ends the playback.
        send(service.getPlayAction(), 1);
        // 3200 ms covers the 100 ms prepare plus the 3000 ms track, so the last track has ended.
        idle(3200);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
        // The first four events are track 2 starting; the next three are the stop, TRACK_CHANGED
        // for the cleared index and an empty now-playing text.
        assertEquals(Arrays.asList("Stopped", "TRACK_CHANGED", "text "), takeEvents().subList(4, 7));

        // ONE_TRACK: the track starts again.
        send(service.getPlayAction(), 0);
        // The repeat mode is set after play starts and takes effect when the current track ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(3200);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Events 4 and 5 are track 0 preparing and playing again after it ended.
        assertEquals(Arrays.asList("Preparing", "Playing"), takeEvents().subList(4, 6));

        // ALL_TRACKS: the last track wraps to the first.
        send(service.getPlayAction(), 1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(3200);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getNowPlayingText());
    }

    @Test
    public void remoteTrackPlaysFromCacheWhenDownloadedElseStreams() throws Exception {
        // Port 1 is never contacted, because ShadowMediaPlayer only records the source.
        String cached = "http://127.0.0.1:1/cached.wav";
        String remote = "http://127.0.0.1:1/remote.wav";
        File file = File.createTempFile("cached", ".wav");
        file.deleteOnExit();
        // The cache marks the first URL as downloaded to a real temp file, so the service is
        // expected to play that file instead of the URL.
        cache.setStatus(cached, CacheItem.CacheState.DOWNLOADED);
        cache.setFilePath(cached, file.getPath());
        cache.setDownloaded(cached, true);
        service.setPlaylist(playlist(cached, remote));

        send(service.getPlayAction(), 0);
        idle(100);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        send(service.getNextAction());
        idle(100);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // The recorded sources show the first track was read from the local path and the second
        // from the URL itself.
        assertEquals(Arrays.asList(DataSource.toDataSource(file.getPath()), DataSource.toDataSource(remote)), sources);
    }

    @Test
    public void unreadableSourceStopsThenReportsError() {
        // The playlist's only track is an asset the service cannot open.
        service.setPlaylist(playlist("missing.wav"));

        send(service.getPlayAction(), 0);
        idle(100);

        assertTrue(service.isStopped());
        // The stop is broadcast before the error, whose message names the track title.
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "text Track 1", "Stopped", "error Unable to play Track 1"), takeEvents());
    }
}
