package com.galrimex.ost.boruto.full.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at an http(s) URL or a file path; the callback gets null if they cannot be read. */
final class FileMetadataTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http(s) URLs take the overload with request headers, here an empty map; any
            // other string is opened as a local path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(url);
            }
            return new TrackDetails(retriever);
        }
        catch (RuntimeException e) {
            // An unreadable or unsupported source fails as a runtime exception, and null tells the
            // callback that there are no tags.
            return null;
        }
        finally {
            try {
                // This also runs after the return above, once TrackDetails has read from the
                // retriever.
                retriever.release();
            }
            catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfo(details);
    }
}
