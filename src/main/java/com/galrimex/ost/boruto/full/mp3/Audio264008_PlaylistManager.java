/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. LOAD reads a file through Playlist.PlaylistLoader
 * and keeps the playlist only if the file is not older than the max age. EXPAND adds tracks from
 * four string-array resources to the static current playlist through Playlist.PlaylistBuilder, and
 * can save afterwards. SAVE writes the current playlist to a file. Each step stores a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static query methods can
 * read progress without a service instance. CANCEL is caught in onStartCommand on the main thread,
 * which sets volatile flags that the worker checks after each step.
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

public class Audio264008_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process. It is set only after a successful load or expand,
     * and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the current load or save. It is volatile because onStartCommand and
     * onDestroy run on the main thread and cancel it while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND job in this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for the broadcast extras and for the check in
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio264008_PlaylistManager() {
        super("Audio264008_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Reads the status that updateStatus stored, and returns UNKNOWN when none was ever stored.
     * valueOf throws if the stored string is not a constant name, but updateStatus only writes
     * names.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only a pending or running load is cancelled here; a save in progress is left alone. The
        // expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        Playlist playlist = null;

        if ("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager.action.LOAD".equals(action)) {
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
            // The default max age is 86,400,000 ms, which is one day.
            final long maxAge = intent.getLongExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // An empty or absent filename fails at once with ERROR_LOADING, and the loader is
            // never created.
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAge);

                // Checked after loading. A CANCEL that arrived in the meantime replaces whatever
                // status loadPlaylist stored, even FRESH, and the loaded playlist is dropped.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers that call
                    // getPlaylist get the new one.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
        }else if("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a current playlist from an earlier LOAD or setPlaylist call. Without
            // one, the job ends with ERROR_EXPANDING and sends no id.
            playlist = currentPlaylist;

            String playlistId = null;

            if(playlist != null) {
                playlistId = playlist.id;

                final int filesResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
                // A null filename passes this test. In that case savePlaylist later reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // On cancel the job returns here, before any resource is read, and skips the
                // status handling below.
                if(cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if(playlist != null) {
                    final Resources resources = getResources();

                    if(resources != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                        if(playlistExpander != null) {
                            // The four arrays are passed to addTracks side by side.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);

                            // The builder starts from id and title only, so these fields are
                            // copied over to keep the expanded playlist's folder, modes and owner.
                            playlistExpander.expandMode = playlist.expandMode;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.ownerClassName = playlist.ownerClassName;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // Expander cancellation wins over a built playlist, so a cancel during addTracks
                // or build discards the result and the current playlist stays as it was.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    if(playlist != null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before broadcasting, as in LOAD.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcast);
                    }

                    // The save runs in the same job, after the expanded broadcast. The status then
                    // goes from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager.action.SAVE".equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. If there is none, savePlaylist reports
            // ERROR_SAVING.
            playlist = currentPlaylist;

            final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
        } else if ("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            if ("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service brings on onDestroy, which cancels pending or running work
                // again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null and the
     * reason is left in the status. The loader is kept in playlistFile so that CANCEL can reach
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // The time is taken before the load, so a slow load does not add to the file's
                // age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // With maxAge 86,400,000, a file changed 2 hours earlier gives a delta of
                    // 7,200,000, which is FRESH. A file changed 25 hours earlier gives 90,000,000,
                    // which is STALE. A negative delta, from a modification time in the future, is
                    // STALE unless maxAge is zero or less.
                    long delta = now - playlistFile.lastModified;

                    // a non-positive max age disables the staleness check
                    if(maxAge <= 0 || (delta >= 0 && delta <= maxAge)) {
                        playlist = playlistFile.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a loader that wraps the playlist, then broadcasts PLAYLIST_SAVED or ERROR. A
     * null playlist, or a null or empty filename, fails with ERROR_SAVING before any file is
     * touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Storing the loader in playlistFile lets CANCEL mark this save as cancelled. onDestroy
        // skips it because the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if(playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();

            broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the shared preference, so checks inside the service and static
     * getStatus see the same value. commit writes synchronously, so the stored value is in place
     * before the caller's next broadcast.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());

                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the common ERROR broadcast. The STATUS extra carries the status the caller set just
     * before, and the filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio264008.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS", status.name());

        if(filename != null) {
            broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcast);
    }
}
