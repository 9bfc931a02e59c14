/*
 * An IntentService that loads, expands and saves one playlist, handling one intent at a time on
 * its worker thread. A successful load or expand stores its result in the static currentPlaylist,
 * so an expand or save only has something to work on after a load or setPlaylist. Each step writes
 * its status through setStatus, both to a field and to private shared preferences, and the static
 * getStatus and isX helpers read it back from any context. Cancel requests are taken in
 * onStartCommand on the main thread. They mark the loader and expander that the worker is using,
 * and the worker checks those marks after each step.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <code>PlaylistManager</code> is a service that loads, expands and saves
 * a {@link Playlist} on a worker thread.
 * <p>
 * Results are reported through broadcasts, and the current status is kept
 * in the manager's shared preferences.
 */
public class Audio264006_PlaylistManager extends IntentService {


    /**
     * Loads a {@link Playlist} from the file given by <code>EXTRA_FILENAME</code>,
     * rejecting it if it is older than <code>EXTRA_MAX_AGE_MILLISECS</code>.
     * The outcome is broadcast.
     */
    public static final String ACTION_LOAD = "com.galrimex.ost.boruto.full.mp3.Audio264006.PlaylistManager.action.LOAD";

    /**
     * Broadcast when a {@link Playlist} has been successfully loaded,
     * and is available by calling {@link #getPlaylist()}
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.galrimex.ost.boruto.full.mp3.Audio264006.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load was not cancelled but produced no playlist; EXTRA_STATUS holds the status
     * loadPlaylist left, such as STALE or NOT_FOUND, or LOADING if it set none.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.galrimex.ost.boruto.full.mp3.Audio264006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Acted on in onStartCommand before the intent is queued, so it reaches work already running;
     * when it later arrives in onHandleIntent it does nothing.
     */
    public static final String ACTION_CANCEL = "com.galrimex.ost.boruto.full.mp3.Audio264006.PlaylistManager.action.CANCEL";

    /**
     * Expands the current {@link Playlist} from the string array resources given by the
     * <code>*_RES_ID</code> extras. If <code>EXTRA_SAVE_AFTER_EXPANDING</code> is set, the
     * result is then saved to <code>EXTRA_FILENAME</code>.
     *
     * Broadcasts <code>ACTION_PLAYLIST_EXPANDED</code> on success.
     */
    public static final String ACTION_EXPAND = "com.galrimex.ost.boruto.full.mp3.Audio264006.PlaylistManager.action.EXPAND";

    /**
     * Carries EXTRA_PLAYLIST_ID of the expanded playlist and is sent before any save that follows
     * the expansion.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.galrimex.ost.boruto.full.mp3.Audio264006.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Used for both failures and cancellations of every action; EXTRA_STATUS tells them apart, and
     * the filename or playlist id is added only when non-null.
     */
    public static final String ACTION_ERROR = "com.galrimex.ost.boruto.full.mp3.Audio264006.PlaylistManager.broadcast.ERROR";

    /**
     * Saves the current static playlist to EXTRA_FILENAME; savePlaylist sends the result
     * broadcast.
     */
    public static final String ACTION_SAVE = "com.galrimex.ost.boruto.full.mp3.Audio264006.PlaylistManager.action.SAVE";

    /**
     * Carries EXTRA_FILENAME of the file written.
     */
    public static final String ACTION_PLAYLIST_SAVED = "com.galrimex.ost.boruto.full.mp3.Audio264006.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Resource ids default to 0 when absent, and the four arrays are passed together to addTracks
     * during expansion.
     */
    public static final String EXTRA_FILES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; with no filename extra at all the
     * flag still passes, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * For load and save playlist actions, the file from which to load a playlist or
     * to which a playlist is saved.
     */
    public static final String EXTRA_FILENAME = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME";

    /**
     * Zero or a negative value turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Set on the expanded broadcast and, when known, on error broadcasts from expansion.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Holds a PlaylistStatus name, which PlaylistStatus.valueOf turns back into the enum.
     */
    public static final String EXTRA_STATUS = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS";

    /**
     * 86400000 ms is 24 hours.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;



    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Status kept here outlives this service instance, so getStatus can read it while the service
     * is stopped.
     */
    private static final String PREFS_FILE = "com.galrimex.ost.boruto.full.mp3.Audio264006.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared with callers through getPlaylist and setPlaylist and outlives each
     * service instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and save; the main thread sets its state to CANCELLED while the worker
     * may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created by each expand and kept afterwards, so later loads in the same instance also check
     * its cancelled state.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;


    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio264006_PlaylistManager() {
        super("Audio264006_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even the missing-filename
                // path goes through it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load, so a cancel that came in during
                    // loading is reported even if a playlist was read.
                    final boolean canceling
                            = cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (canceling) {
                        // A cancelled load is reported as ACTION_ERROR with status
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast cancelled action.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // broadcast didLoadPlaylist action.
                            Intent pIntent = new Intent();
                            pIntent.setAction(ACTION_PLAYLIST_LOADED);
                            pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers that call getPlaylist see
                            // the new playlist; the status stays FRESH, as loadPlaylist set it.
                            currentPlaylist = playlist;
                            pIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(pIntent);
                        }
                    } else {
                        Intent pIntent = new Intent();
                        pIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        pIntent.putExtra(EXTRA_STATUS, this.status.name());
                        pIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(pIntent);
                    }
                } else { // filename not provided...
                    // broadcast error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reached when EXTRA_FILENAME is null or empty; the error broadcast then has
                    // no filename extra.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the source playlist fixed even if setPlaylist runs during
                // expansion.
                final Playlist thePlaylist = currentPlaylist;
                if (thePlaylist != null) {
                    // The id is saved for the error broadcasts that follow the build.
                    final String thePlaylistId = thePlaylist.id;

                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // needs all four ids to be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String outFilename = intent.getStringExtra(EXTRA_FILENAME);


                    // Example: with no filename extra, outFilename is null and !"".equals(null) is
                    // true, so haveUserFilename is true.
                    final boolean haveUserFilename = !"".equals(outFilename);
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && haveUserFilename;

                    // The flag is checked once before building; a cancel that arrives during the
                    // build is seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylist.id);
                        return;
                    } else if (thePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before use so onStartCommand or
                            // onDestroy can cancel it mid-build.
                            expander = new Playlist.PlaylistBuilder(thePlaylist.id, thePlaylist.title);
                            if (expander != null) {
                                String [] files = res.getStringArray(filesResId);
                                String [] titles = res.getStringArray(titlesResId);
                                String [] descriptions = res.getStringArray(descriptionsResId);
                                String [] trackTypes = res.getStringArray(typesResId);
                                // Copying folder, modes and owner class makes the expanded
                                // playlist keep the settings of the one it replaces.
                                expander.folder = thePlaylist.folder;
                                expander.expandMode = thePlaylist.expandMode;
                                expander.shuffleMode = thePlaylist.shuffleMode;
                                expander.repeatMode = thePlaylist.repeatMode;
                                expander.ownerClassName = thePlaylist.ownerClassName;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins over a built playlist, so a build cut short is never
                    // published as expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // broadcast playlist expanded action.
                            Intent pIntent = new Intent();
                            pIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before receivers are
                            // told.
                            currentPlaylist = playlist;
                            pIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(pIntent);
                        }
                        // Saving happens after the expanded broadcast and writes its own statuses,
                        // so the stored status ends as SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, outFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, thePlaylistId);
                    }
                } else {
                    // With no current playlist, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist thePlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(thePlaylist, filename); // status broadcast from here
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * On success it sends ACTION_PLAYLIST_SAVED with status SAVED. A null playlist, a null or
     * empty filename, or an IOException during save end in ERROR_SAVING and an ACTION_ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean saved = false;

        final boolean haveArgs
                = playlistToSave != null
                && filename != null && !"".equals(filename);

        if (haveArgs) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so a cancel can mark it; onDestroy skips it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast didSavePlaylist action.
                Intent pIntent = new Intent();
                pIntent.setAction(ACTION_PLAYLIST_SAVED);
                pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                pIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(pIntent);

                saved = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough. It sets FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING, and it sets no status when the loader ends cancelled or failed
     * without throwing.
     */
    private Playlist loadPlaylist(String inFilename, long maxAge) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();

                loader.load(this, inFilename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    // Example with the 24-hour default: a file changed 3 hours ago has age
                    // 10800000 ≤ 86400000 and is read; one changed 25 hours ago is STALE, as is
                    // one stamped in the future (negative age), unless maxAge ≤ 0.
                    if (maxAge <= 0L || ((age >= 0L) && (age <= maxAge))) {
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }

        return loadedPlaylist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlistToSave) {
        currentPlaylist = playlistToSave;
    }

    /**
     * Returns UNKNOWN until a status has been written; a stored name that is not a PlaylistStatus
     * constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * commit writes synchronously, so the stored status is on disk before the broadcast that
     * follows any call here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status first.
     */
    private void broadcastError(final String theFilename, final String thePlaylistId) {
        // broadcast error action.
        Intent pIntent = new Intent();
        pIntent.setAction(ACTION_ERROR);
        pIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (theFilename != null) {
            pIntent.putExtra(EXTRA_FILENAME, theFilename);
        }
        if (thePlaylistId != null) {
            pIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylistId);
        }
        sendBroadcast(pIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A loader working on a save is not cancelled here; a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued to the worker; the intent is still
     * passed to super, so every action, ACTION_CANCEL included, goes on to onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the system to stop the service whatever other
                // start requests are pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
