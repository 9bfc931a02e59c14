/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with the default category. Load and expand replace the
 * static currentPlaylist on success, while expand and save read it, so requests depend on one
 * another through that field. Each status change is written synchronously to a private
 * SharedPreferences file, and that is how readStatus and the is* helpers see progress from other
 * components. CANCEL is acted on in onStartCommand on the main thread, which marks the active
 * loader and builder cancelled so the worker reports a CANCELLED status.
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
 * An {@link IntentService} subclass for reading and writing the persistent playlist files.
 * The service performs each of its tasks asynchronously and delivers the result
 * of its tasks through Broadcast Intents.
 */
public class Audio264010_PlaylistManager extends IntentService {
    /**
     * The status name is stored in this private preferences file under STATUS_KEY. The file
     * outlives the service, so the static readers still see the last written status after the
     * service stops.
     */
    private static final String SHARED_PREFERENCES_FILE = "com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * These are the actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.action.CANCEL";

    /**
     * These are the result actions sent back to callers, and every broadcast built here adds the
     * default category.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME and PLAYLIST_ID appear in both request and result intents, while STATUS is only put
     * into result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Because this field is static, it is shared by every instance of the service and by the
     * static accessors, and it stays set after the service stops for as long as the class stays
     * loaded.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread assigns the loader and builder while
     * onStartCommand and onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;

    /**
     * The name is given to the IntentService worker thread. Only the in-memory status starts as
     * UNKNOWN; the preferences keep whatever was last written.
     */
    public Audio264010_PlaylistManager() {
        super("Audio264010_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the read playlist only when loading finished and the file is recent enough;
     * otherwise it returns null and leaves the reason in status. When the loader ends cancelled or
     * failed without an exception, no status is written here, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist returnPlaylist = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the age.
                long currentTimestamp = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long elapsedMillis = currentTimestamp - storage.lastModified;
                    // A maxAgeMillisecs of zero or less turns off the age check. A negative age
                    // means the header timestamp lies in the future, and that is also treated as
                    // stale. Example: a limit of 86400000 with a header written 90000000 ms ago
                    // gives STALE, and no tracks are read.
                    if (maxAgeMillisecs > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Tracks are read only on this path; a stale file returns null even though
                        // load itself succeeded.
                        returnPlaylist = storage.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnPlaylist;
    }

    /**
     * With no stored key the result is UNKNOWN. A stored value that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            returnStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    /**
     * This installs the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
        boolean saved = false;
        if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
            updateStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlistToSave);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, playlistFilename);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus
                // already sees it.
                updateStatus(PlaylistStatus.SAVED);
                saved = true;
                // Now broadcast the saved intent
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached both when the inputs were rejected and when save threw, since saved
        // stays false on both paths.
        if (!saved) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Keeps the volatile field and the preferences in step. Because commit writes synchronously,
     * the stored status is in place before this returns and before any broadcast that follows it.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Save it to the shared preferences for later retrieval by other classes
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers store the failing status first. Filename
     * and playlist id are added only when non-null, so receivers must allow either one to be
     * absent.
     */
    private void broadcastError(String failingFilename, String failingPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (failingFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, failingFilename);
        }
        if (failingPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, failingPlaylistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper even when no
     * service is running. EXPANDING makes isLoading and isSaving true as well as isExpanding.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is reading or writing is marked cancelled by setting its state directly,
     * unless a save is in progress. A pending or running builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {  // Let the save status finish saving the playlist
            if (storage != null && (storage.isReading() || storage.isWriting())) {
                storage.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored before the filename is checked, so even a rejected request passes
            // through it.
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no MAX_AGE extra the limit is 86400000 ms, which is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel arrived is dropped and reported as CANCELLED_LOADING.
                    Playlist aPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Now broadcast the result or the error
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (aPlaylist != null) {
                        if (aPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces currentPlaylist. No status is
                            // written here, so the stored status stays FRESH from loadPlaylist.
                            currentPlaylist = aPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The playlist could not be loaded, broadcast that
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra is whatever loadPlaylist left, for example STALE or
                        // NOT_FOUND, which tells the receiver why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is copied into a local so that a concurrent
                // setCurrentPlaylist cannot swap it during expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String expandedId = playlistToExpand.id;
                    // All four array ids are needed: a missing extra reads as 0, which is not a
                    // valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    Playlist expandedPlaylist = null;
                    // A save follows only when the extra asks for it and the filename is not the
                    // empty string.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point skips the build entirely, and only
                    // the playlist id is reported.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the original id and title and copies the folder,
                            // the expand, shuffle and repeat modes and the owner class name. The
                            // result keeps the same id and holds the tracks from the four resource
                            // arrays passed to addTracks.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] newTrackFileNames = res.getStringArray(trackFilesResId);
                                String[] newTrackTitles = res.getStringArray(trackTitlesResId);
                                String[] newTrackDescriptions = res.getStringArray(descriptionsResId);
                                String[] newTrackTypes = res.getStringArray(trackTypesResId);
                                expander.folder = playlistToExpand.folder;
                                expander.expandMode = playlistToExpand.expandMode;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expandedPlaylist = expander.addTracks(newTrackFileNames, newTrackTitles, newTrackDescriptions, newTrackTypes).build();
                            }
                        }
                    }
                    // Now broadcast the result or the error
                    if (expander != null && expander.isCancelled()) {
                        // A cancel that reached the builder during the build wins over any result,
                        // so a built playlist is discarded.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers can
                            // fetch the expanded playlist through getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so the stored status moves on
                        // from EXPANDED to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist. The playlist saved is
                // whatever currentPlaylist holds, and savePlaylist reports a null one as
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No need to implement, this case handled by onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, which lets a cancel reach work
     * already running on the worker. It sets the flag, marks the loader and builder cancelled and
     * asks the service to stop. The intent still goes to super, and onHandleIntent does nothing
     * for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
