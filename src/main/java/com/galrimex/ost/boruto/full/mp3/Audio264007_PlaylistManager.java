/*
 * Runs queued playlist jobs on a background worker: a LOAD intent reads a playlist file and
 * accepts it only if it is young enough, EXPAND builds a new playlist from string-array resources
 * on top of the current one and can then save it, and SAVE writes the current playlist to a named
 * file. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * other components can poll it through the static readStatus, isLoading, isSaving and isExpanding
 * helpers. Each outcome is also sent as a broadcast carrying the file name, the playlist id or the
 * status. The loaded or expanded result is kept in a static field that EXPAND and SAVE read, so a
 * LOAD or setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand,
 * before queuing, so it can reach a job that is already running.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the current playlist,
 * reporting its progress through broadcasts and a status kept in shared
 * preferences.
 */
public class Audio264007_PlaylistManager extends IntentService {

    /**
     * Private preferences file and key under which writeStatus stores the status name for
     * readStatus.
     */
    private static final String PREFS_FILE = "com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Intent actions dispatched in onHandleIntent; CANCEL is also checked in onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.action.EXPAND";

    /**
     * Extra keys read from incoming intents; FILENAME, STATUS and PLAYLIST_ID are also put on
     * outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions of outgoing broadcasts, all sent with CATEGORY_DEFAULT; ERROR carries the status
     * name current at the time of sending.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onDestroy and onStartCommand read these fields on the main thread while
     * onHandleIntent updates them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder of the running EXPAND job, kept in a field so a cancel from the main thread can
     * reach it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set once a CANCEL intent arrives; LOAD and EXPAND check it to report a cancelled job.
     */
    private volatile boolean cancelled;

    /**
     * Playlist shared by every job and by other classes through the static accessors; replaced on
     * a successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio264007_PlaylistManager() {
        // Names the worker thread that processes intents one at a time, in arrival order.
        super("Audio264007_PlaylistManager");
    }

    /**
     * Loads a playlist from the given file, rejecting data that is too old.
     * 
     * @param fileName
     *            the file that contains the playlist data
     * @param maxAgeMillisecs
     *            desired retention time of data in ms
     * @return the loaded playlist or {@code null}
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while the load runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // Taken before loading so the age is measured from when the job began, not from after
            // the read.
            long start = System.currentTimeMillis();
            playlistLoader.load(this, fileName);

            // A cancelled load writes no status here; onHandleIntent sees the loader state and
            // records CANCELLED_LOADING. A load that fails without an exception also writes
            // nothing, so the status stays LOADING.
            if (playlistLoader.isCancelled()) {
                // in case the user cancels the operation
            } else if (!playlistLoader.isFailed()) {
                // limit the age of the data
                long age = start - playlistLoader.lastModified;
                // A limit of zero or less accepts any age; otherwise the age must lie in 0..limit.
                // Example: start 10,000 and lastModified 4,000 give an age of 6,000, which is
                // FRESH with a limit of 8,000 but STALE with 5,000. A lastModified later than
                // start makes the age negative, which is STALE too.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    playlist = playlistLoader.read(this);
                    writeStatus(PlaylistStatus.FRESH);
                } else {
                    writeStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // Caught before IOException because FileNotFoundException is its subclass, so a
            // missing file gets its own status.
            writeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Non-null only on the FRESH path; stale, missing, failed and cancelled loads return null.
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Access status data.
     * 
     * @param context
     *            application context
     * @return the currently recorded status; PlaylistStatus.UNKNOWN if the
     *         status is unrecorded
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A missing preferences object or key falls back to UNKNOWN; the stored value must be an
        // exact PlaylistStatus name, as writeStatus writes it, or valueOf throws.
        PlaylistStatus statusInStore = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS_KEY)) {
            statusInStore = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return statusInStore;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio264007_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the playlist to internal storage.
     * 
     * @param playlist
     *            the playlist to save
     * @param fileName
     *            the file name to be used in saving
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, goes straight to the error path below without
        // touching the loader.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            writeStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier job, so a cancel reaches this save;
            // onDestroy, however, leaves the loader alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                writeStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);
                // Returning here skips the error reporting below, which serves both the
                // rejected-input case and the IOException case.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Written before the broadcast because broadcastError copies the current status into its
        // extra.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Convenience method for recording status data.
     * 
     * @param newStatus
     *            the status to save
     */
    private void writeStatus(PlaylistStatus newStatus) {
        // The field is updated first so broadcasts sent on this thread carry the new value; commit
        // writes synchronously, so a later readStatus finds it.
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * When an error occurs, call this method to broadcast the nature of the
     * error.
     * 
     * @param fileName
     *            the file name, if relevant
     * @param playlistId
     *            the playlist id, if relevant
     */
    private void broadcastError(String fileName, String playlistId) {
        // inform the interested party of the error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers write a status just before calling, so this tells receivers the kind of failure,
        // for example ERROR_SAVING or CANCELLED_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate whether we are currently loading a playlist.
     * 
     * @return true if we are loading a playlist
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus myStatus = readStatus(context);
        // EXPANDING counts both as loading here and as saving in isSaving, since an expand job may
        // end with a save.
        return myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate whether we are currently saving a playlist.
     * 
     * @return true if we are saving a playlist
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus myStatus = readStatus(context);
        return myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running; otherwise a loader that is still
        // reading or writing is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // Pending builders are cancelled as well as running ones.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before the name is validated so pollers see LOADING for the whole job.
                writeStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is one day; pass zero or less to accept data of any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Any of the three cancel signals wins over the load result, even if a
                    // playlist was read.
                    if (cancelled
                                    || (playlistLoader != null && playlistLoader.isCancelled())
                                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // inform the interested party that we failed
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist wrote, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    } else if (playlist != null) { // Success!
                        // inform the interested party that we're done
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so the whole job works from one source playlist even if the
                // static field is reassigned.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    boolean saveAfterExpanding = false;
                    Playlist playlist = null;
                    final String sPlaylistId = playlistToExpand.id;
                    // Callers must supply valid string-array ids; the fallback 0 is not a resource
                    // id, and getStringArray throws for ids it cannot find.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables saving; a missing (null) name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Seeded with the source id and title and stored in the field so a
                            // CANCEL can reach it during the build.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                            playlistToExpand.id,
                                            playlistToExpand.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources
                                                .getStringArray(descriptionsResourceId);
                                final String[] types = resources.getStringArray(typesResourceId);
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                // These fields are copied from the source playlist so the expanded
                                // one keeps its folder, modes and owner; only the tracks come
                                // from resources.
                                expander.folder = playlistToExpand.folder;
                                expander.expandMode = playlistToExpand.expandMode;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expander.ownerClassName = playlistToExpand.ownerClassName;

                                playlist = expander.addTracks(
                                                files,
                                                titles,
                                                descriptions,
                                                types)
                                                .build();
                            }
                        }
                    }

                    // A cancelled builder reports CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sPlaylistId);
                    } else if (playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // inform the interested party
                        if (playlist != null) { // Success!
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so receivers and a
                            // later SAVE job see the expanded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs in this same job, so its SAVING and then SAVED or ERROR_SAVING
                            // status replaces EXPANDED.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again for valid input, or ERROR_SAVING if the current
                // playlist or the name is missing.
                writeStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can stop the loader or
        // builder of a job already running on the worker; the intent is still passed on to
        // onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
