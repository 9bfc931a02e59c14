/*
 * Checks Playlist's cursor, advance and previous, shuffle and equality rules on lists of asset
 * tracks built with the manager-side builder, which takes an id and a title instead of a Context.
 * Two tests run that builder against a local com.sun HttpServer, one expanding M3U entries into
 * tracks and one cancelling a build while the response is still arriving. A last test writes an
 * AudioItem into a Parcel and reads it back through CREATOR. The server field is shared by
 * startServer and tearDown, so a server started by a test is stopped after it.
 */
package com.galrimex.ost.boruto.full.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The playlist rules the screens and the player rest on, the manager-side builder reading an M3U
 * over HTTP, and an AudioItem crossing a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The folder the 264004 screen uses.
     */
    private static final String FOLDER = "Audio264004/playlist_746116_495624_264004";

    /**
     * Set only by startServer; it stays null in tests that never start one, which tearDown checks.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void cursorAndLookups() {
        Playlist playlist = assets(4);
        Playlist other = assets(4);

        // A new list has no current track: index -1 and a null item.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        playlist.setCurrentIndex(2);
        assertTrue(playlist.isCurrentIndex(2));
        assertFalse(playlist.isCurrentIndex(1));
        // assets names its files t0.wav to t(n-1).wav, so index 2 is t2.wav.
        assertEquals("t2.wav", playlist.getCurrentItem().url);
        // An index past the end yields null rather than throwing.
        assertNull(playlist.getItem(4));
        assertFalse(playlist.isValidIndex(-1));
        // The item comes from a separately built list, so indexOf does not need the same instance.
        assertEquals(3, playlist.indexOf(other.getItem(3)));
        // The String overload finds a track by its URL.
        assertEquals(1, playlist.indexOf("t1.wav"));
        assertEquals(-1, playlist.indexOf("none.wav"));
        assertEquals("t3.wav", playlist.urlAt(3));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = assets(3);

        // With no current track, a MANUAL advance starts at 0, and previous at 0 stays at 0 in the
        // default repeat mode.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last index a MANUAL advance stays put, while COMPLETED ends playback with index
        // -1.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats the track on COMPLETED, but a MANUAL advance still moves on, from 1 to
        // 2.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: 2 advances to 0, and previous from 0 goes back to 2.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheRows() {
        // Twenty tracks make it unlikely that a shuffle keeps the original order, which the
        // hasSameOrder check below depends on.
        Playlist playlist = assets(20);
        Playlist unshuffled = assets(20);
        // The current index is set before shuffling; the play order must start from it, as
        // played[0] == 5 shows.
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        List<Integer> played = new ArrayList<Integer>();
        played.add(playlist.getCurrentIndex());
        for (int i = 1; i < 20; i++) {
            // The start plus 19 COMPLETED advances gives 20 plays; 20 distinct values mean no
            // repeats, and no -1 means playback did not end early.
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, (int) played.get(0));
        assertEquals(20, new HashSet<Integer>(played).size());
        assertFalse(played.contains(-1));
        playlist.previous();
        // previous from the last play returns to the one before it in play order, played[18], not
        // to index 18.
        assertEquals(played.get(18), Integer.valueOf(playlist.getCurrentIndex()));

        for (int i = 0; i < 20; i++) {
            // Shuffling changes only the play order: row i still holds the same track as in an
            // unshuffled list.
            assertTrue(playlist.getItem(i).isSameTrack(unshuffled.getItem(i)));
        }
        // hasSameOrder compares play order, which differs after the shuffle, while two fresh lists
        // agree.
        assertFalse(playlist.hasSameOrder(unshuffled));
        assertTrue(unshuffled.hasSameOrder(assets(20)));
    }

    @Test
    public void matchesIsSameSourceAndIsSameInstanceIsIdentity() {
        Playlist.PlaylistBuilder screenSide = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        screenSide.folder = FOLDER;
        Playlist stub = screenSide.build();
        // The manager-side builder takes the stub's id and title, as a manager receiving the stub
        // would.
        Playlist.PlaylistBuilder managerSide = new Playlist.PlaylistBuilder(stub.id, stub.title);
        managerSide.folder = FOLDER;
        // One playlist-type entry, more.m3u in the folder, expands into two tracks.
        Playlist expanded = managerSide.addTracks(new String[] {"more.m3u"}, new String[] {"More"}, new String[] {""},
            new String[] {"playlist"}).build();

        assertEquals(2, expanded.size());
        // matches compares the source, not the tracks: the empty stub matches its expansion but
        // not a one-track list with another id, while isSameInstance holds only for the same
        // object.
        assertTrue(stub.matches(expanded));
        assertFalse(stub.isSameInstance(expanded));
        assertTrue(stub.isSameInstance(stub));
        assertFalse(stub.matches(assets(1)));
        // matches(null) returns false rather than throwing.
        assertFalse(stub.matches(null));
    }

    @Test
    public void managerSideBuilderReadsAnM3uOverHttp() throws Exception {
        String base = startServer();
        // Each EXTINF line gives the title of the entry after it; the -1 entry names the relative
        // track3.wav.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:120,Remote song\n" + base + "/song.mp3\n#EXTINF:-1,Local\ntrack3.wav\n");

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, "Title");
        builder.folder = FOLDER;
        Playlist playlist = builder.addTracks(
            new String[] {"track1.wav", base + "/list.m3u", base + "/live"},
            new String[] {"Track 1", "More", "Live"},
            new String[] {"d1", "d2", "d3"},
            new String[] {"ASSET", "playlist", "stream"}).build();

        // Three entries give four tracks: track1, the two from the M3U in its place, and the
        // stream, with order kept.
        assertEquals(4, playlist.size());
        AudioItem remote = playlist.getItem(1);
        assertEquals("Remote song", remote.title);
        assertEquals(base + "/song.mp3", remote.url);
        // A remote URL read from an M3U becomes a FILE item that is cacheable, has a link and is
        // not live; the "stream" entry is live and not cacheable.
        assertEquals(AudioItem.Type.FILE, remote.type);
        assertTrue(remote.isCacheable() && remote.hasLink() && !remote.type.isLiveStream());
        AudioItem local = playlist.getItem(2);
        assertEquals("Local", local.title);
        assertTrue(local.isAsset() && !local.hasLink());
        AudioItem live = playlist.getItem(3);
        assertTrue(live.type.isLiveStream() && !live.isCacheable());
    }

    @Test
    public void buildReturnsNullWhenCancelledOrTheM3uIsMissing() throws Exception {
        String base = startServer();
        CountDownLatch firstLineSent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The handler sends the header and first entry, then blocks on release for up to 5 s, so
        // the build is mid-read when it is cancelled.
        server.createContext("/slow.m3u", exchange -> {
            // A length of 0 makes the response chunked, so it can be written in parts.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write("#EXTM3U\ntrack3.wav\n".getBytes("UTF-8"));
            out.flush();
            firstLineSent.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write("track4.wav\n".getBytes("UTF-8"));
            out.close();
        });
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, "Title");
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // build runs on a worker thread because it blocks while reading the slow response.
        Future<Playlist> result = worker.submit(() -> builder.addTracks(new String[] {base + "/slow.m3u"},
            new String[] {"More"}, new String[] {""}, new String[] {"playlist"}).build());

        assertTrue(firstLineSent.await(5, TimeUnit.SECONDS));
        // After the first part has been sent, the build must still be running.
        assertTrue(builder.isRunning());
        builder.cancel();
        // The rest arrives only after cancel, and the cancelled build must then return null.
        release.countDown();
        assertNull(result.get(5, TimeUnit.SECONDS));
        assertTrue(builder.isCancelled());
        worker.shutdown();

        Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder(FOLDER, "Title");
        // The server has no context for /none.m3u and answers 404, which also makes build return
        // null.
        assertNull(missing.addTracks(new String[] {base + "/none.m3u"}, new String[] {"More"}, new String[] {""},
            new String[] {"playlist"}).build());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // A loopback URL of type STREAM; artist, album and year are set after construction and
        // must still cross the Parcel.
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "About A", AudioItem.Type.STREAM);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2017";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewind so that createFromParcel reads from the start.
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // isSameTrack covers the track itself; the other fields are compared one by one.
        assertTrue(copy.isSameTrack(item));
        assertEquals(Arrays.asList("About A", "Artist", "Album", "2017"), Arrays.asList(copy.description, copy.artist, copy.album, copy.year));
        assertEquals(AudioItem.Type.STREAM, copy.type);
    }

    /** A list of asset tracks t0.wav ... built as a manager does. */
    private static Playlist assets(int count) {
        // Manager-side lists keyed "key" + count, so two lists of the same size share an id.
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] descriptions = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("key" + count, "Title").addTracks(files, titles, descriptions, types).build();
    }

    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The declared length matches the bytes written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
