package com.galrimex.ost.boruto.full.mp3;

import android.media.MediaMetadataRetriever;

/** The tags of a track; each is "" when the file does not carry it. */
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source set on the retriever. */
    TrackDetails(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            // The album artist is used only when the artist tag is missing.
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A null from the retriever becomes "", so the fields are never null.
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
