package com.galrimex.ost.boruto.full.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist screen, with a cursor on the current row and the play order used
 * while shuffling. The rows keep the order they were built in; shuffle() only changes the order
 * in which advance() and previous() visit them.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** The application context, for the manager-side builder, which is given none. */
    private static Context appContext;
    private static final Random random = new Random();

    /** The key of the list; it defaults to the folder. */
    public String id;
    public String title;
    /** The asset folder that asset track names are relative to. */
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list is kept as given, not copied; order has one entry per row fixed at construction, so
     * the list must not grow afterwards.
     */
    private final List<AudioItem> items;
    /** Row indexes in play order for SHUFFLE. */
    private final int[] order;
    /**
     * -1 means no current track; getCurrentItem then gives null.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];

        // The identity order makes SHUFFLE play in row order until shuffle() runs.
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    private static void remember(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when an entry of the types array is a playlist that the manager must expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The first row with the same track (URL and title), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first row with this URL, or -1. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Same source: the same key, whatever the tracks. */
    public boolean matches(Playlist other) {
        // Only the ids are compared, so two lists with null ids match.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The same tracks in the same rows and the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }

        for (int i = 0; i < items.size(); i++) {
            // The play order counts too: the same tracks in another shuffle are not the same
            // order.
            if (!items.get(i).isSameTrack(other.items.get(i)) || order[i] != other.order[i]) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order, which starts with the current track. */
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            // Fisher-Yates: each position swaps with a random one in 0..i, so every order is
            // equally likely.
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }

        if (isValidIndex(currentIndex)) {
            // The current track swaps with whatever is first: order [2,0,1] with current 1 becomes
            // [1,0,2].
            int position = positionOf(currentIndex, order);
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves the cursor to the next track of the play order. A completed track is repeated with
     * ONE_TRACK; after the last track the cursor goes back to the first with ALL_TRACKS, and
     * otherwise a completed track leaves no current track while a manual move stays on the last.
     */
    public void advance(AdvanceReason reason) {
        // Only a completed track is repeated; a manual next still moves on under ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }

        // With no current track the position is -1 in both modes, so this starts at the first play
        // position.
        int position = playPosition() + 1;

        if (position < items.size()) {
            currentIndex = indexAt(position);
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            // The isEmpty check above keeps this from indexing an empty order.
            currentIndex = indexAt(0);
        }
        else if (reason == AdvanceReason.COMPLETED) {
            // A manual move past the end leaves the cursor on the last track.
            currentIndex = -1;
        }
    }

    /**
     * Moves the cursor to the previous track of the play order; before the first track it goes to
     * the last with ALL_TRACKS and stays on the first otherwise.
     */
    public void previous() {
        // With no current track this is -2, which goes to the fallback below.
        int position = playPosition() - 1;

        if (position >= 0) {
            currentIndex = indexAt(position);
        }
        else if (!items.isEmpty()) {
            // In SHUFFLE, size() - 1 is a play position, so this is the last track of the play
            // order, not the last row.
            currentIndex = indexAt(repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
        }
    }

    private int playPosition() {
        // A current index that is not a row gives -1 in SHUFFLE but passes through unchanged in
        // SEQUENTIAL.
        return shuffleMode == ShuffleMode.SHUFFLE ? positionOf(currentIndex, order) : currentIndex;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private static int positionOf(int index, int[] order) {
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist: on the screen side from the resource arrays, on the manager's worker
     * thread from the same arrays resolved, reading each playlist entry (an M3U file) and putting
     * the tracks it lists in its place.
     */
    public static class PlaylistBuilder {

        private enum Step {
            PENDING, RUNNING, FINISHED
        }

        public String folder;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These are volatile because cancel() may be called from another thread while addTracks
         * runs.
         */
        private volatile Step step = Step.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            this(null, null);
            // With no id, build uses the folder as the id. The context is kept for the asset reads
            // of addM3uTracks.
            remember(context);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * One track per index of the four arrays; a playlist entry is replaced by the tracks of its
         * M3U file.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            step = Step.RUNNING;

            // All four arrays must be at least as long as files, index for index.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i]));

                if (item.type == AudioItem.Type.PLAYLIST) {
                    try {
                        // One unreadable M3U makes build return null, but the remaining entries
                        // are still read.
                        addM3uTracks(item);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
                else {
                    items.add(item);
                }
            }
            return this;
        }

        /**
         * Reads the M3U file of a playlist entry, an asset of the folder or an http(s) URL. A
         * relative line names an asset of the folder, an http(s) line a remote file, and
         * "#EXTINF:seconds,title" gives the title of the line after it.
         */
        private void addM3uTracks(AudioItem entry) throws IOException {
            HttpURLConnection connection = null;
            InputStream in;

            if (entry.hasLink()) {
                connection = (HttpURLConnection) new URL(entry.url).openConnection();
                in = connection.getInputStream();
            }
            else {
                // appContext is set only by the context constructor or a loader's load; until then
                // asset playlists fail.
                if (appContext == null) {
                    throw new IOException("No context to open the asset " + entry.url);
                }
                in = appContext.getAssets().open(folder + "/" + entry.url);
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                String line;

                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();

                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:215,Intro" gives "Intro". With no comma, indexOf gives -1 and
                        // the whole line becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.Type type = AudioItem.isWebUrl(line) ? AudioItem.Type.FILE : AudioItem.Type.ASSET;
                        // A line with no #EXTINF before it is titled by its own text. The title is
                        // reset so it names only the next line.
                        items.add(new AudioItem(line, title != null ? title : line, entry.description, type));
                        title = null;
                    }
                }
            }
            finally {
                // This is also reached on cancel, when the tracks read so far stay in items but
                // build returns null.
                in.close();

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * The list, or null when the build was cancelled or a playlist entry could not be read.
         */
        public Playlist build() {
            Playlist playlist = null;

            if (!cancelled && !failed) {
                playlist = new Playlist(items);
                // The folder is the default id, so lists built from the same folder match.
                playlist.id = id != null ? id : folder;
                playlist.title = title;
                playlist.folder = folder;
                playlist.ownerClassName = ownerClassName;
                playlist.expandMode = expandMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;

                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // currentIndex is still -1 here, so no track is pinned first.
                    playlist.shuffle();
                }
            }
            // The build is FINISHED even when it returns null, so isRunning turns false either
            // way.
            step = Step.FINISHED;
            return playlist;
        }

        /** May be called from any thread; the build stops at the next track or line. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }

        public boolean isPending() {
            return step == Step.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON to app-private storage, with the time it was saved, and loads it
     * back: load reads the file and its save time, read builds the list.
     */
    public static class PlaylistLoader {

        public enum State {
            PENDING, READING, WRITING, FINISHED, FAILED, CANCELLED
        }

        /** Set to CANCELLED from the main thread; the loader then stops at its next step. */
        public volatile State state = State.PENDING;
        /** The save time of the file read by load, in milliseconds. */
        public long lastModified;

        private final Playlist toSave;
        private JSONObject saved;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist toSave) {
            this.toSave = toSave;
        }

        /**
         * Throws FileNotFoundException when there is no saved file, another IOException when it
         * cannot be read.
         */
        public void load(Context context, String filename) throws IOException {
            remember(context);

            // A loader cancelled beforehand returns without reading; saved stays null and read
            // gives null.
            if (!moveTo(State.READING)) {
                return;
            }

            try {
                InputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;

                    while ((line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                }
                finally {
                    in.close();
                }

                // A cancel during the read leaves state CANCELLED and throws nothing.
                if (!isCancelled()) {
                    saved = new JSONObject(text.toString());
                    // Files with no savedAt fall back to the file's own modification time.
                    lastModified = saved.has("savedAt") ? saved.getLong("savedAt") : context.getFileStreamPath(filename).lastModified();
                    moveTo(State.FINISHED);
                }
            }
            catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /** The list read by load, or null when cancelled or unreadable. */
        public Playlist read(Context context) {
            // read needs a successful load and moves back to READING, so a loader can load once
            // and read after it.
            if (saved == null || !moveTo(State.READING)) {
                return null;
            }

            try {
                JSONArray jsonItems = saved.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();

                for (int i = 0; i < jsonItems.length() && !isCancelled(); i++) {
                    JSONObject json = jsonItems.getJSONObject(i);
                    // Every item needs all seven keys; a missing one fails the whole read as
                    // FAILED.
                    AudioItem item = new AudioItem(json.getString("url"), json.getString("title"), json.getString("description"),
                        AudioItem.Type.valueOf(json.getString("type")));
                    item.artist = json.getString("artist");
                    item.album = json.getString("album");
                    item.year = json.getString("year");
                    items.add(item);
                }

                if (isCancelled()) {
                    return null;
                }

                Playlist playlist = new Playlist(items);
                // isNull is true both for a JSON null and for a missing key, so these four may be
                // absent.
                playlist.id = stringOrNull(saved, "id");
                playlist.title = stringOrNull(saved, "title");
                playlist.folder = stringOrNull(saved, "folder");
                playlist.ownerClassName = stringOrNull(saved, "ownerClassName");
                playlist.expandMode = ExpandMode.valueOf(saved.getString("expandMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));

                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    // The play order is not saved, so a shuffled list gets a new order on each
                    // read.
                    playlist.shuffle();
                }
                moveTo(State.FINISHED);
                return playlist;
            }
            catch (JSONException e) {
                e.printStackTrace();
                moveTo(State.FAILED);
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // save goes on even when the loader is cancelled; the state then stays CANCELLED.
            moveTo(State.WRITING);

            try {
                JSONArray jsonItems = new JSONArray();

                // Only a loader built with a playlist can save.
                for (AudioItem item : toSave.items) {
                    JSONObject json = new JSONObject();
                    json.put("url", item.url);
                    json.put("title", item.title);
                    json.put("description", item.description);
                    json.put("artist", item.artist);
                    json.put("album", item.album);
                    json.put("year", item.year);
                    json.put("type", item.type.name());
                    jsonItems.put(json);
                }

                JSONObject json = new JSONObject();
                // This is the value load returns as lastModified.
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", toSave.id);
                json.put("title", toSave.title);
                json.put("folder", toSave.folder);
                json.put("ownerClassName", toSave.ownerClassName);
                json.put("expandMode", toSave.expandMode.name());
                json.put("shuffleMode", toSave.shuffleMode.name());
                json.put("repeatMode", toSave.repeatMode.name());
                json.put("items", jsonItems);

                // MODE_PRIVATE replaces any earlier file of this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                moveTo(State.FINISHED);
            }
            catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Cannot save the playlist to " + filename, e);
            }
            catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /** A cancelled loader keeps its state. */
        private boolean moveTo(State next) {
            // Once cancelled, even FAILED and FINISHED are refused, so isFailed stays false.
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String stringOrNull(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.READING || state == State.WRITING;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }
    }
}
