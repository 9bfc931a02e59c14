/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and announces each outcome by broadcast. LOAD reads a named file through a PlaylistLoader and
 * keeps it only if it is recent enough. EXPAND rebuilds the static current playlist from four
 * string-array resources with a PlaylistBuilder, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static helpers such as isLoading can be queried from other components. A CANCEL intent is caught
 * in onStartCommand before it is queued; it flags the cancel, marks the active loader and builder
 * cancelled, and stops the service.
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

public class Audio264013_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers through the static accessors. LOAD
     * and EXPAND replace it on success, EXPAND uses it as its base, and SAVE writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * Latest status of this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, and onDestroy checks it for SAVING. The fields here are volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelRequested;
    /**
     * Loader of the current load or save, kept so that a CANCEL or onDestroy can set its state to
     * CANCELLED while it works.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder of the current expansion, kept so that a CANCEL or onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio264013_PlaylistManager() {
        super("Audio264013_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist stored in fileName, or null when the file is missing, unreadable or too
     * old, or when the loader reports cancelled or failed. Status becomes FRESH, STALE, NOT_FOUND
     * or ERROR_LOADING; in the cancelled or failed case it stays as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before loading, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // Only read the file's contents if its modification time is
                // within the caller-specified maximum age (in msecs).
                if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
                    long age = now - playlistStore.lastModified;
                    // With the default maxAge of 86400000 (24 hours), a file modified 3600000 ms
                    // earlier has age 3600000 and is read as FRESH, while one modified 90000000 ms
                    // earlier is STALE. A lastModified later than now gives a negative age, which
                    // is also STALE. A maxAge of zero or less accepts any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last saved by setStatus, so it works from any component with a
     * ContextWrapper and returns UNKNOWN when nothing is stored. The stored name goes through
     * valueOf, so it has to be one of PlaylistStatus's constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and the STATUS key have to match those written in setStatus.
        prefs = ctx.getSharedPreferences("com.galrimex.ost.boruto.full.mp3." +
                                         "Audio264013" + ".PlaylistManager",
                                         Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String saved = prefs.getString("STATUS", 
                                           PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(saved);
        }
        return status;
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to fileName through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with
     * the file name. It instead sets ERROR_SAVING and broadcasts an error when the playlist is
     * null, the name is null or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null ||
            fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING also keeps onDestroy from cancelling this loader in the middle of the write.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, fileName);
            // Status is stored before the broadcast, so receivers that call readStatus already see
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.galrimex.ost.boruto.full.mp3." +
                             "Audio264013" + ".PlaylistManager." +
                             "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and persists the status name under STATUS. commit writes synchronously, so
     * the stored value is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.galrimex.ost.boruto.full.mp3." +
                                     "Audio264013" + ".PlaylistManager",
                                     Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the specific error
     * status first. The file name and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galrimex.ost.boruto.full.mp3." +
                         "Audio264013" + ".PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, matching that EXPAND may finish with a save.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left running; a read or write under any other status
        // is marked CANCELLED, as is a builder still running or pending.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
            (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time; a null intent or an unknown action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING stays the status when the loader reports cancelled or failed without
                // throwing, and is then sent in PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String fileName = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // A cancel flag from onStartCommand or a cancelled loader takes precedence
                    // over any playlist that was read, and that playlist is dropped.
                    if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction("com.galrimex.ost.boruto.full.mp3." +
                                                 "Audio264013" + ".PlaylistManager." +
                                                 "broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist before
                                // receivers are told.
                                currentPlaylist = playlist;
                                result.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(result);
                            }
                        } else {
                            Intent result = new Intent();
                            result.setAction("com.galrimex.ost.boruto.full.mp3." +
                                             "Audio264013" + ".PlaylistManager." +
                                             "broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn the reason from the status, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            result.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS", status.name());
                            result.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(result);
                        }
                    }
                } else {
                    // A null or empty file name is reported as an error without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the current playlist: its id, title, folder, modes and
                // owner class carry over, while the tracks come from resources.
                Playlist stockPlaylist = currentPlaylist;
                if (stockPlaylist != null) {
                    final String playlistId = stockPlaylist.id;
                    // The four ids name string-array resources that are passed together to
                    // addTracks.
                    int filesResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, so with SAVE_AFTER_EXPANDING set,
                    // savePlaylist is still called and sets ERROR_SAVING.
                    final boolean shouldSave = !"".equals(fileName) &&
                                                intent.getBooleanExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before building returns early and leaves
                    // currentPlaylist unchanged.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stockPlaylist.id);
                        return;
                    } else if (stockPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(stockPlaylist.id, stockPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] types = res.getStringArray(typesResId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.folder = stockPlaylist.folder;
                                builder.expandMode = stockPlaylist.expandMode;
                                builder.shuffleMode = stockPlaylist.shuffleMode;
                                builder.repeatMode = stockPlaylist.repeatMode;
                                builder.ownerClassName = stockPlaylist.ownerClassName;
                                playlist = builder.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // A builder cancelled during the build takes precedence over whatever build
                    // returned.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.galrimex.ost.boruto.full.mp3." +
                                             "Audio264013" + ".PlaylistManager." +
                                             "broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared current playlist before
                            // the broadcast.
                            currentPlaylist = playlist;
                            result.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(result);
                        }
                        // The save runs on the same worker thread after PLAYLIST_EXPANDED is sent,
                        // and moves the status through SAVING to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so no playlist id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.action.SAVE".equals(action)) {
                // Saves currentPlaylist as it stands; savePlaylist sets ERROR_SAVING if it is
                // null.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
