/*
 * An IntentService that handles playlist requests one at a time on its worker thread. LOAD reads a
 * playlist file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a larger
 * playlist from the current one plus string-array resources named in the intent, and SAVE writes
 * the current playlist to a file. Results go out as broadcasts in the default category, and the
 * static currentPlaylist carries the loaded or expanded playlist between requests, so EXPAND and
 * SAVE need an earlier LOAD or setCurrentPlaylist. Each step records a PlaylistStatus both in the
 * instance and in private shared preferences, which the static isLoading, isSaving and isExpanding
 * helpers read back from any context. A CANCEL intent is acted on in onStartCommand, so it can
 * reach work that is already running.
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

public
class Audio264009_PlaylistManager extends IntentService {

    /**
     * Static, so one value is shared by every instance and outlives the service; a successful LOAD
     * or EXPAND sets it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
     * it must be volatile for the worker to see the change.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder in use so that onStartCommand and onDestroy can cancel it from another
     * thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced by each load and save, so a cancel only reaches the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The last status passed to saveStatus; the error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status;

    public
    Audio264009_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio264009_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static
    Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * or failed loader sets no status here, so it stays at LOADING.
     */
    private
    Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    // A maxAge of zero or less turns the check off. Example: with the default
                    // 86400000 ms and a file modified 2 hours earlier, the age is 7200000, which
                    // is within range, so the file is read. An lastModified later than now gives a
                    // negative age, which is treated as stale.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        saveStatus(PlaylistStatus.FRESH);
                    } else {
                        saveStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException
     * if the stored text matches no PlaylistStatus name.
     */
    static
    PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static
    void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     * Success sets SAVED and sends PLAYLIST_SAVED with the filename. An IOException falls through
     * to the same error path as the bad-input case.
     */
    private
    void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||
            "".equals(filename)) {

            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            saveStatus(PlaylistStatus.SAVING);
            // The loader field now points to the saving loader, so onStartCommand's cancel reaches
            // it, while onDestroy skips it during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);



                Intent broadcast = new Intent();
                broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // The return skips the error handling that follows the try block.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private
    void saveStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it to fill in the status extra.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, and adds the filename and playlist id only when they
     * are non-null.
     */
    private
    void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static
    boolean
    isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also in isSaving, so both return true during an expand.
     */
    static
    boolean
    isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static
    boolean
    isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @
    Override
    public
    void onCreate() {
        super.onCreate();
    }

    @
    Override
    public
    void onDestroy() {
        // An in-progress read or write is cancelled only when the status is not SAVING.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
            (this.loader.isReading() || this.loader.isWriting())) {

            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (this.expander != null &&
            (this.expander.isRunning() || this.expander.isPending())) {

            this.expander.cancel();
        }
        super.onDestroy();
    }

    @
    Override
    protected
    void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager.action.LOAD".equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancelled loader counts as cancellation here, since loadPlaylist only reads a
                // playlist when the loader is not cancelled.
                if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {

                    // The cancel check comes before the null check, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast so receivers can fetch it
                        // through getCurrentPlaylist. The status stays FRESH from loadPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                    return;


                } else {
                    // A null playlist without cancellation reports whatever status loadPlaylist
                    // left, such as STALE, NOT_FOUND or LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    return;

                }
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the shared playlist, so a later change to currentPlaylist
                // does not affect this expand.
                Playlist basicPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (basicPlaylist != null) {
                    playlistId = basicPlaylist.id;
                    // The resource ids default to 0 when they are missing. Each id has to name a
                    // string-array resource for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) &&
                        intent.getBooleanExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {

                        save = true;
                    }
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (this.cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basicPlaylist.id);
                        return;
                    } else {
                        if (basicPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                this.expander = new Playlist.PlaylistBuilder(basicPlaylist.id, basicPlaylist.title);
                                if ((this.expander != null)) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The builder takes the loaded playlist's folder, modes and
                                    // owner, then addTracks adds the resource arrays.
                                    this.expander.folder = basicPlaylist.folder;
                                    this.expander.expandMode = basicPlaylist.expandMode;
                                    this.expander.shuffleMode = basicPlaylist.shuffleMode;
                                    this.expander.repeatMode = basicPlaylist.repeatMode;
                                    this.expander.ownerClassName = basicPlaylist.ownerClassName;
                                    expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // This catches a builder cancelled by onStartCommand or onDestroy while
                    // addTracks or build was running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save happens after the EXPANDED broadcast, so the stored status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when there was no current playlist to expand.
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager.action.SAVE".equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded, currentPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            }
        }
    }

    @
    Override
    public
    int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be inside onHandleIntent. It raises
        // the flag and cancels the live loader and builder, and the CANCEL intent itself is still
        // queued by super and then ignored.
        if (intent != null && "com.galrimex.ost.boruto.full.mp3.Audio264009.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service runs onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
