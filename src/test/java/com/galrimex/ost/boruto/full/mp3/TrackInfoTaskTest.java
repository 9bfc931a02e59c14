/*
 * Tests the background tasks that fetch a stream server's status page and read track tags, each
 * started with execute and then finished by blocking on get and idling the main looper so the
 * result callback runs. One local HTTP server, started before and stopped after each test, answers
 * every path with the status and page the test last set, and records the requested path and
 * User-Agent. HtmlFetchTask results are caught by Recorder in delivery order, while the tag tasks
 * add TrackDetails to a list through a method reference. Shadow retriever metadata is keyed by
 * data source, so a task gets canned tags only when it opens the same source.
 */
package com.galrimex.ost.boruto.full.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String streamUrl;
    /**
     * Volatile because the test thread sets status and page while the server's handler thread
     * reads them, and the handler writes the path and agent the test then reads.
     */
    private volatile int status;
    private volatile String page;
    private volatile String requestedPath;
    private volatile String userAgent;

    /** Records what a fetch delivers, in order. */
    private static final class Recorder implements HtmlFetchTask.FetchListener {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onMetadata(ShoutcastMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onFailure(String url, int code) {
            // Joins url and code with one space, the same form the expected strings build.
            calls.add(url + " " + code);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so the request still arrives when the fetcher asks
        // for /7.html instead of /stream.
        server.createContext("/", exchange -> {
            requestedPath = exchange.getRequestURI().getPath();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // page must be set before any request; a null page makes the handler fail.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception {
        // The order matters: get waits for the background work, and only after it has posted its
        // result can idling the looper deliver it.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Object> fetch(String url) throws Exception {
        Recorder recorder = new Recorder();
        HtmlFetchTask task = new HtmlFetchTask(recorder);
        task.execute(url);
        finish(task);
        return recorder.calls;
    }

    @Test
    public void readsTheStatusPageOfTheStreamServer() throws Exception {
        status = 200;
        // Six numbers, then the title: 12,1,30,100,9,128 fill current, online, peak, max, unique
        // listeners and bitrate, and the rest, comma included, becomes "Artist - Song, Live".
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Artist - Song, Live</body></html>";

        List<Object> calls = fetch(streamUrl);

        assertEquals("/7.html", requestedPath);
        assertTrue(userAgent, userAgent.startsWith("Mozilla/5.0"));
        assertEquals(1, calls.size());
        ShoutcastMetadata metadata = (ShoutcastMetadata) calls.get(0);
        assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(metadata.currentListeners,
                metadata.online, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners,
                metadata.bitrate));
        assertEquals("Artist - Song, Live", metadata.getStreamTitle());
    }

    @Test
    public void failuresReportTheStreamUrlWithTheirCodeThenEmptyMetadata() throws Exception {
        status = 200;
        page = "<html><body>Welcome to the radio</body></html>";
        // A page without the status line yields two calls: the stream URL with its error code,
        // then empty metadata.
        assertEquals(Arrays.asList(streamUrl + " " + HtmlFetchTask.ERROR_NOT_STATUS_LINE, ShoutcastMetadata.empty()),
                fetch(streamUrl));

        status = 404;
        page = "Not found";
        // A 404 from the status page gives a different error code, still followed by empty
        // metadata.
        assertEquals(Arrays.asList(streamUrl + " " + HtmlFetchTask.ERROR_NO_STATUS_PAGE, ShoutcastMetadata.empty()),
                fetch(streamUrl));

        // A port where nothing listens: the connection is refused.
        int port;
        // Binding to port 0 and closing the socket frees a port that, most likely, nothing else
        // takes before the fetch.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String silent = "http://127.0.0.1:" + port + "/stream";
        assertEquals(Arrays.asList(silent + " " + HtmlFetchTask.ERROR_NETWORK, ShoutcastMetadata.empty()),
                fetch(silent));
    }

    @Test
    public void assetTaskDeliversTheTagsOfTheAsset() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio264004/playlist_746116_495624_264004/track1.wav");
        // The source is built from the same descriptor, offset and length the task passes on; any
        // other key would find no canned tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // No artist tag: the album artist stands in.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        List<TrackDetails> delivered = new ArrayList<>();

        // The task takes a single callback, here the list's add, and calls it once with the
        // result.
        AssetTrackInfoTask task = new AssetTrackInfoTask(delivered::add);
        task.execute(asset);
        finish(task);

        assertEquals(1, delivered.size());
        assertEquals(Arrays.asList("Band", "First", "2017"),
                Arrays.asList(delivered.get(0).artist, delivered.get(0).album, delivered.get(0).year));
    }

    @Test
    public void fileTaskDeliversTheTagsOfAUrlOrNullWhenUnreadable() throws Exception {
        // No server listens here; the shadow retriever answers from tags keyed by this URL with an
        // empty header map.
        String url = "http://127.0.0.1:8/track.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        String missing = "/sdcard/Music/missing.mp3";
        // Makes opening this path throw, so the task meets an unreadable file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        List<TrackDetails> delivered = new ArrayList<>();

        FileMetadataTask task = new FileMetadataTask(delivered::add);
        task.execute(url);
        finish(task);
        task = new FileMetadataTask(delivered::add);
        task.execute(missing);
        finish(task);

        assertEquals(2, delivered.size());
        // When both tags exist the artist tag wins over the album artist, and a missing year comes
        // out as an empty string, not null.
        assertEquals(Arrays.asList("Singer", "Live", ""),
                Arrays.asList(delivered.get(0).artist, delivered.get(0).album, delivered.get(0).year));
        // The unreadable file still triggers a delivery, with null in place of details.
        assertNull(delivered.get(1));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        List<TrackDetails> delivered = new ArrayList<>();

        FileMetadataTask task = new FileMetadataTask(delivered::add);
        task.execute("/sdcard/Music/song.mp3");
        task.get();
        // The result is read but not yet delivered, as when the user cancels the progress dialog late.
        task.cancel(true);
        // Idling now runs the finish step of a cancelled task, which skips the result callback, so
        // nothing is added.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, delivered.size());
    }
}
