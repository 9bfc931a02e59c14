/*
 * Exercises the audio cache end to end: downloading into the cache directory, ending HTML and 404
 * answers in ERROR, cancelling mid-stream, deleting, and saving and loading the cache file chosen
 * by name. Most tests first select a cache file and run the loader the service starts; download()
 * then queues a FileDownloader, and its broadcasts update the service's states once the main
 * looper idles. Assertions read state from the service itself and from the broadcast intents the
 * shadow application recorded, gathered by sent().
 */
package com.galrimex.ost.boruto.full.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.galrimex.ost.boruto.full.mp3.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as the host runs it: the test creates the service, runs every service it
 * starts (loader, saver, downloader) and idles the main looper so their broadcasts reach it.
 * Tracks come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key on the cache broadcasts; sent() appends the extra's short name to
     * it.
     */
    private static final String EXTRA = "com.galrimex.ost.boruto.full.mp3.extra.";
    /**
     * Default cache file the tests select; some tests switch to Audio264005_cache.dat to check
     * saving and separation.
     */
    private static final String FILE = "Audio264004_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Body served for the .mp3 paths; setUp stores i cast to byte, which wraps (256 becomes 0, 300
     * becomes 44), so a misplaced chunk fails the byte comparison.
     */
    private final byte[] track = new byte[20000];
    /**
     * Opened after cancelDownload in the cancel test, and by tearDown, so the slow response sends
     * its second chunk only once the cancel has been issued.
     */
    private final CountDownLatch releaseSlowTrack = new CountDownLatch(1);
    /**
     * Opened only in tearDown, so the slow response never finishes while a test runs.
     */
    private final CountDownLatch testEnded = new CountDownLatch(1);
    /**
     * volatile because the server's handler thread writes it and the test thread reads it; it
     * holds the Accept header of the latest request.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, read back into base; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The service is created but not started; tests call its methods directly, and only the
        // services it starts are run, by runStartedServices.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Opening both latches releases a handler still blocked in the slow response before the
        // server stops.
        releaseSlowTrack.countDown();
        testEnded.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        if (path.equals("/track.mp3") || path.equals("/slow.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            OutputStream out = exchange.getResponseBody();
            if (path.equals("/slow.mp3")) {
                // One piece, one more after the cancel, the rest only when the test ends.
                out.write(track, 0, 200);
                out.flush();
                await(releaseSlowTrack);
                out.write(track, 200, 200);
                out.flush();
                await(testEnded);
                out.write(track, 400, track.length - 400);
            }
            else {
                out.write(track);
            }
        }
        else if (path.equals("/login.mp3")) {
            // A 200 answer whose Content-Type is text/html; the test expects it to end in ERROR
            // even though the status is success.
            byte[] page = "<html><body>Please sign in</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        }
        else {
            // A length of -1 tells HttpServer there is no body, so the 404 carries headers only.
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private static void await(CountDownLatch latch) throws IOException {
        try {
            // The result of await is ignored: after 10 s the handler goes on as if released, so a
            // stalled test cannot hold the server thread forever.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Runs every service started so far, the way the system would, with parcelled intents. */
    private void runStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Writing the intent to a Parcel and reading it back mimics the system's delivery, so
            // the extras must survive parcelling as they would on a device.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Parcelled extras are unmarshalled lazily with this class loader, so the app's
            // Parcelable classes can be resolved when the extras are read.
            delivered.setExtrasClassLoader(getClass().getClassLoader());
            try {
                Class<?> cls = Class.forName(started.getComponent().getClassName());
                // Every started service is treated as an IntentService: it is created, handles the
                // one intent and is destroyed, the lifecycle of a single start.
                Robolectric.buildIntentService(cls.asSubclass(android.app.IntentService.class), delivered)
                        .create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling delivers this service's broadcasts before the loop pulls the next start; the
            // while loop also picks up services started meanwhile, so a chain runs to the end.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void selectAndLoad(String filename) {
        service.selectFile(filename);
        runStartedServices();
    }

    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matches the full action name; the value added is null for a broadcast that lacks the
            // extra.
            if (intent.getAction().equals("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast." + action)) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    private String download(String path) {
        String url = base + path;
        selectAndLoad(FILE);
        // Both boolean arguments are false in every test; true means the URL was accepted.
        assertTrue(service.download(url, false, false));
        // QUEUED is set synchronously, before any downloader runs; runStartedServices then
        // performs the whole download.
        assertEquals(CacheState.QUEUED, service.getStatus(url));
        runStartedServices();
        return url;
    }

    @Test
    public void downloadLandsTheFileMarksItDownloadedAndTheCacheIsSaved() throws IOException {
        String url = download("/track.mp3");

        File file = new File(service.getFilePath(url));
        assertTrue(service.isCached(url));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        // No file may remain at the partial path once the download has succeeded.
        assertFalse(new File(service.getPartialPath(url)).exists());
        assertEquals("audio/*", acceptHeader);
        // One STATUS_CHANGE broadcast is expected per state, in order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent("STATUS_CHANGE", "STATUS"));
        assertEquals(List.of(url), sent("DOWNLOADED", "FROM_URI"));

        // A second request finds the file and starts no download.
        assertTrue(service.download(url, false, false));
        // No started service is queued, which shows the second request was answered from the
        // cache.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of(url), sent("ALREADY_IN_CACHE", "FROM_URI"));

        // Stopping the service saves the cache file; loading it again finds the track downloaded.
        controller.destroy();
        runStartedServices();
        // A new instance has no items in memory, so finding the URL shows it was read from the
        // saved file.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        selectAndLoad(FILE);
        assertTrue(service.isCached(url));
        assertEquals(file.getPath(), service.getFilePath(url));
    }

    @Test
    public void htmlAnswerAndMissingUrlEndInErrorWithoutAFile() {
        // The login path answers 200 with HTML and the missing path answers 404; both must end in
        // ERROR.
        String login = download("/login.mp3");
        String missing = base + "/missing.mp3";
        service.download(missing, false, false);
        runStartedServices();

        for (String url : List.of(login, missing)) {
            assertEquals(CacheState.ERROR, service.getStatus(url));
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getFilePath(url)).exists());
            assertFalse(new File(service.getPartialPath(url)).exists());
        }
        // One ERROR broadcast per failed URL; their FILE extras are not compared.
        assertEquals(2, sent("ERROR", "FILE").size());
    }

    @Test
    public void cancelDuringDownloadRemovesThePartialFile() throws Exception {
        String url = base + "/slow.mp3";
        selectAndLoad(FILE);
        service.download(url, false, false);
        Intent start = shadowOf(app).getNextStartedService();
        // The downloader runs on its own thread rather than through runStartedServices, because
        // the slow response blocks it until releaseSlowTrack opens.
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        final Intent job = start;
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper so the
        // DOWNLOADING broadcast can update the service's status.
        for (int i = 0; i < 500 && service.getStatus(url) != CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // cancelDownload starts the downloader again with the cancel intent; onStartCommand with
        // start id 2 hands it to the instance already busy on the worker thread, like a second
        // start.
        service.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The second chunk is sent only after the cancel, so the downloader receives more data
        // while cancelled and is expected to stop and remove its partial file.
        releaseSlowTrack.countDown();
        // join(5000) bounds the wait; the rest of the body is not sent before tearDown.
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.CANCELLED, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getPartialPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() {
        String url = download("/track.mp3");
        String path = service.getFilePath(url);
        // AsyncTask work runs inline on the calling thread, so the delete finishes inside
        // deleteCachedFile and idling delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        assertTrue(service.deleteCachedFile(url));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // Deleting resets the state to READY; the URL's entry is not removed.
        assertEquals(CacheState.READY, service.getStatus(url));
        assertEquals(List.of(url), sent("DELETED", "FROM_URI"));
        // Nothing is left to delete.
        assertFalse(service.deleteCachedFile(url));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStoppedStillRemovesTheFile() {
        String url = download("/track.mp3");
        String path = service.getFilePath(url);
        List<Runnable> tasks = new ArrayList<Runnable>();
        // The AsyncTask work is queued instead of run, so the test can destroy the service first
        // and run the task afterwards.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);

        assertTrue(service.deleteCachedFile(url));
        controller.destroy();
        // The delete queued one task; running it after destroy checks the removal does not need a
        // running service.
        tasks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertEquals(List.of(url), sent("DELETED", "FROM_URI"));
    }

    @Test
    public void switchingFilesSavesTheCacheAndLoadsItBackUnchanged() {
        selectAndLoad(FILE);
        String url = base + "/a.mp3";
        // Every field is set, so the save and load round trip can be compared field by field.
        service.setStatus(url, CacheState.QUEUED);
        service.setFilePath(url, "/music/a.mp3");
        service.setDownloaded(url, true);
        service.setProgress(url, 42);

        // Selecting another file saves the current one first (SAVED carries FILE), and the new
        // file's cache lacks this URL.
        selectAndLoad("Audio264005_cache.dat");
        assertEquals(List.of(FILE), sent("SAVED", "FILENAME"));
        assertFalse(service.contains(url));

        selectAndLoad(FILE);
        CacheItem item = service.getItem(url);
        assertEquals(CacheState.QUEUED, item.state);
        assertEquals("/music/a.mp3", item.filePath);
        assertTrue(item.downloaded);
        assertEquals(42, item.progress);
    }

    @Test
    public void missingFileLoadsEmptyUnreadableFileIsAnErrorAndAStoppedLoadIsCancelled() throws IOException {
        selectAndLoad(FILE);
        assertEquals(List.of(FILE), sent("LOADED", "FILENAME"));
        assertFalse(service.contains(base + "/track.mp3"));

        // A file holding only the int 99 is taken as an unreadable cache, so loading it must
        // report an error; mode 0 is MODE_PRIVATE.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio264005_cache.dat", 0))) {
            out.writeInt(99);
        }
        // A fresh instance, so the earlier selection of FILE plays no part in this load.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        selectAndLoad("Audio264005_cache.dat");
        // Still only the one LOADED broadcast from the first load; the unreadable file sends ERROR
        // instead.
        assertEquals(List.of(FILE), sent("LOADED", "FILENAME"));
        assertEquals(1, sent("ERROR", "FILE").size());

        // The loader is stopped while it reads.
        service.selectFile(FILE);
        IntentServiceController<AudioCacheLoader> loader =
                Robolectric.buildIntentService(AudioCacheLoader.class, shadowOf(app).getNextStartedService()).create();
        // destroy before handleIntent makes the loader handle its intent after being stopped,
        // which is expected to broadcast CANCELLED for FILE.
        loader.destroy().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(FILE), sent("CANCELLED", "FILENAME"));
        // The cancelled load sends no second LOADED.
        assertEquals(List.of(FILE), sent("LOADED", "FILENAME"));
    }
}
