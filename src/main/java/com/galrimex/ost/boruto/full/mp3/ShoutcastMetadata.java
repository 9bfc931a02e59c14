package com.galrimex.ost.boruto.full.mp3;

/** The figures of a Shoutcast server's status page (7.html) for one stream. */
final class ShoutcastMetadata {
    /**
     * Six zero figures and an empty title.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(new int[6], "");

    final int currentListeners;
    /** streamstatus: non-zero when the stream is online. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    private ShoutcastMetadata(int[] numbers, String streamTitle) {
        // The index order follows the status line.
        currentListeners = numbers[0];
        online = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.streamTitle = streamTitle;
    }

    /** The shared "no metadata" value; callers compare it by identity. */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the status line
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
     * out of the page's tags; null when the page is not such a line. The song title may hold commas.
     */
    static ShoutcastMetadata fromHtml(String html) {
        // Tags are stripped first. The limit of 7 keeps commas in the title, so
        // "3,1,10,100,5,128,A, B" gives the title "A, B".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // If any figure is not an int, the whole line is rejected.
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastMetadata(numbers, values[6]);
    }

    /** The song now playing, "" if none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
