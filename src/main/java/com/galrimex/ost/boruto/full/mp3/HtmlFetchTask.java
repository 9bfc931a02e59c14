package com.galrimex.ost.boruto.full.mp3;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page (7.html) of a live stream's server and parses it into
 * ShoutcastMetadata. On a failure the listener gets onFailure with the stream URL and a code, then
 * onMetadata(ShoutcastMetadata.empty()), so the progress dialog always closes.
 */
final class HtmlFetchTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /** Called on the UI thread. */
    interface FetchListener {
        void onMetadata(ShoutcastMetadata metadata);

        void onFailure(String url, int code);
    }

    /** The server answered with an HTTP status other than 200. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** Network error or timeout; may pass, so the screens do not remember it. */
    static final int ERROR_NETWORK = -2;
    /** The page is not a status line. */
    static final int ERROR_NOT_STATUS_LINE = -3;

    // The servers send the status page only to browsers, and the audio stream to anyone else.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_BYTES = 4096;

    private final FetchListener listener;
    /**
     * Kept in fields because onPostExecute reports them on the UI thread after doInBackground has
     * returned.
     */
    private String url;
    private int error;

    HtmlFetchTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode also throws IOException on a refused connection or timeout,
                // which ends as ERROR_NETWORK.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                ShoutcastMetadata metadata = ShoutcastMetadata.fromHtml(read(connection.getInputStream()));
                if (metadata == null) {
                    error = ERROR_NOT_STATUS_LINE;
                }
                return metadata;
            }
            finally {
                // This runs on every return path, including the early one for a non-200 status.
                connection.disconnect();
            }
        }
        catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        }
    }

    /** The first MAX_BYTES of the page; a status page is far shorter. */
    private static String read(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            int count;
            // A single read may return fewer bytes than asked, so the loop keeps reading until the
            // buffer is full or the stream ends.
            while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) != -1) {
                length += count;
            }
            // A page longer than MAX_BYTES is cut off, possibly inside a multi-byte character,
            // which then decodes as a replacement character.
            return new String(buffer, 0, length, "UTF-8");
        }
        finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            listener.onFailure(url, error);
            metadata = ShoutcastMetadata.empty();
        }
        listener.onMetadata(metadata);
    }
}
