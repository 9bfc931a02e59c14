/*
 * Each start intent becomes one HTTP GET, run by IntentService on a single worker thread one
 * intent at a time, while onStartCommand sees every intent as it arrives on the main thread.
 * currentUri and cancelRequested are shared between those two threads, which is why they are
 * volatile. A job skips an existing file, checks the status and content type, announces
 * DOWNLOADING, streams into the partial file until the end or a cancel, and then renames or
 * deletes that file.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one URL over HTTP into a file, one job after another. The data goes to the partial path
 * and is renamed to TO_PATH when complete. Reports with the FileDownloader broadcasts that
 * AudioCacheService listens for: DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED
 * or ERROR.
 */
public class FileDownloader extends IntentService {

    /**
     * The URL of the job now on the worker thread, or null between jobs; a cancel is honoured only
     * when its URL equals this.
     */
    private volatile String currentUri;
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on the main thread: queued behind the running download it would
     * arrive only after that download ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.galrimex.ost.boruto.full.mp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String uri = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI");
            // A cancel for any URL other than the running one changes nothing here.
            if (uri != null && uri.equals(currentUri)) {
                cancelRequested = true;
            }
        }
        // Every intent, a cancel included, is still queued for the worker; onHandleIntent returns
        // at once for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.galrimex.ost.boruto.full.mp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.galrimex.ost.boruto.full.mp3.extra.OVERWRITE", false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.galrimex.ost.boruto.full.mp3.extra.UNACCEPTABLE_MIME_TYPES");

        final File target = new File(toPath);
        // Without OVERWRITE, an existing target counts as done and is reported DOWNLOADED without
        // any request.
        if (!overwrite && target.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        currentUri = fromUri;
        // Reset for each job so that a cancel aimed at an earlier job cannot stop this one.
        cancelRequested = false;
        final File partial = new File(AudioCacheMap.partialPath(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This sends the request; any status but 200, such as 206 or 404, ends the job as an
            // error.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(fromUri, "Unacceptable content type " + contentType);
                return;
            }

            // Sent only after both checks pass, so an early error arrives with no DOWNLOADING
            // before it.
            broadcastDownloading(fromUri, toPath);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read of up to 8192 bytes, so a cancel stops the
                // copy between reads.
                while (!cancelRequested && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            // The target appears only through the rename, so it exists only when complete; on a
            // cancel or a failed rename the partial file is removed.
            if (cancelRequested) {
                partial.delete();
                broadcastCancelled(fromUri);
            }
            else if (partial.renameTo(target)) {
                broadcastDownloaded(fromUri, toPath, autoplay);
            }
            else {
                partial.delete();
                broadcastError(fromUri, "Unable to rename " + partial + " to " + target);
            }
        } catch (IOException e) {
            // Covers failures to connect, read or write; the partial file may not exist yet, and
            // delete then simply returns false.
            partial.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared so that a cancel arriving after the job finished is ignored.
            currentUri = null;
        }
    }

    private void broadcastDownloading(String uri, String toPath) {
        Intent intent = broadcast("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.DOWNLOADING", uri);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String uri, String toPath, boolean autoplay) {
        Intent intent = broadcast("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.DOWNLOADED", uri);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TO_PATH", toPath);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String uri) {
        sendBroadcast(broadcast("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.CANCELLED", uri));
    }

    private void broadcastError(String uri, String message) {
        Intent intent = broadcast("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.ERROR", uri);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Every broadcast carries FROM_URI and the DEFAULT category, so the listener can tell which
     * download it concerns.
     */
    private static Intent broadcast(String action, String uri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", uri);
        return intent;
    }
}
