/*
 * A background IntentService that loads, expands and saves a playlist: each request arrives as an
 * Intent action, the actions are handled one at a time on the worker thread, and results go out as
 * broadcasts. Every step records a PlaylistStatus twice, in a volatile field and in private shared
 * preferences under "STATUS", so the static helpers can read progress from any ContextWrapper
 * without holding the service. The current playlist lives in a static field shared by the actions:
 * LOAD sets it, EXPAND reads it and replaces it with the built result, and SAVE writes it out.
 * LOAD or setPlaylist must therefore run first. CANCEL is handled on the main thread in
 * onStartCommand.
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
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio276496_PlaylistManager extends IntentService
 {
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getPlaylist and setPlaylist. LOAD and EXPAND overwrite it only when they succeed, so a
     * failed request leaves the previous playlist in place.
     */
    private static Playlist playlist;   // currently loaded but not expanded playlist, or loaded and expanded playlist

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread. broadcastError copies this value into its broadcast, so it must be set before
     * any error is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand cancels it from the main thread while the worker uses it.
     * savePlaylist also replaces it, so after a save it holds the loader that wrote the file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set only in onStartCommand and never cleared here, so once set it marks every later LOAD and
     * EXPAND in this instance as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted status rather than the instance field, so it works with no running
     * service. It returns UNKNOWN when no status has been stored yet. Because setStatus stores
     * name(), valueOf maps the stored string back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sPref = cw.getSharedPreferences("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager", MODE_PRIVATE);
        if ((sPref != null) && sPref.contains("STATUS"))
        {
            playlistStatus = PlaylistStatus.valueOf(sPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    static void setPlaylist(Playlist playlist)
    {
        Audio276496_PlaylistManager.playlist = playlist;
    }

    /**
     * Each of these helpers re-reads shared preferences, so two consecutive calls may see
     * different states while the service is working.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus playlistStatus = getStatus(cw);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus playlistStatus = getStatus(cw);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expand can end by saving the result when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus playlistStatus = getStatus(cw);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    public Audio276496_PlaylistManager()
    {
        super("Audio276496_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while saving, because at that point it is the loader writing
        // the file rather than one reading it.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null)
        {
            if (builder.isRunning() || builder.isPending())
                builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored, which leaves the status unchanged.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default is 86400000 ms, which is 24 hours.
                long maxAgeMilliSecs = intent.getLongExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename fails at once and never creates a loader.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back. This also overwrites the
                    // FRESH status that loadPlaylist may have set.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist. The status
                            // stays FRESH, as loadPlaylist set it.
                            Audio276496_PlaylistManager.playlist = playlist;
                            broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // No playlist and no cancellation. The status extra carries whatever
                        // loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
                        // loader stopped without a result.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot is taken so that a concurrent setPlaylist cannot change the source in
                // the middle of the build.
                Playlist unexpandedPlaylist = Audio276496_PlaylistManager.playlist;
                Playlist expandedPlaylist = null;

                if (unexpandedPlaylist != null)
                {
                    String playlistId = unexpandedPlaylist.id;
                    Resources res = getResources();
                    String[] filenames = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    // Each resource id defaults to 0 when absent, so callers must supply all four
                    // arrays.
                    int filesResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String savePlaylistFilename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // A save follows only when the flag is true and the filename is not empty.
                    // With the flag true and no filename at all, saveAfterExpanding is true, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (("".equals(savePlaylistFilename)) || (! intent.getBooleanExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding = true;

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (unexpandedPlaylist == null)
                    {
                        expandedPlaylist = null;
                    }
                    else if (res == null)
                    {
                        expandedPlaylist = null;
                    }
                    else
                    {
                        // The builder is stored in the field before the build, so onStartCommand
                        // and onDestroy can cancel it while addTracks or build runs.
                        builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (builder != null)
                        {
                            filenames = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            // The folder, modes and owner are copied from the unexpanded playlist
                            // onto the builder before addTracks and build are called.
                            builder.folder = unexpandedPlaylist.folder;
                            builder.expandMode = unexpandedPlaylist.expandMode;
                            builder.shuffleMode = unexpandedPlaylist.shuffleMode;
                            builder.repeatMode = unexpandedPlaylist.repeatMode;
                            builder.ownerClassName = unexpandedPlaylist.ownerClassName;
                            expandedPlaylist = builder
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // A cancelled builder takes precedence over whatever build returned.
                    if ((builder != null) && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        // EXPANDED is broadcast before any save, so listeners get the new playlist
                        // id even if the save later fails.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio276496_PlaylistManager.playlist = expandedPlaylist;
                            broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes the shared static playlist. If none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // loader or builder that is already running instead of waiting behind it. The intent is
        // still passed to super, which queues it, and onHandleIntent does nothing with it.
        if ((intent != null) && "com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;

            if (builder != null)
                builder.cancel();

            // stopSelf leads to onDestroy, which cancels again anything still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when it is fresh. For example, with maxAge 86400000 and a file
     * modified 2 h ago, age is 7200000, so the file is read and the status becomes FRESH. At 30 h
     * old, the status becomes STALE and null is returned. A maxAge of zero or less disables the
     * age check.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;
        PlaylistStatus loaderStatus = PlaylistStatus.UNKNOWN;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try
        {
            // The time is taken before load, so the age is measured from the start of the request.
            long now = System.currentTimeMillis();
            long age;

            loader.load(this, fileName);
            // A loader that was cancelled or has failed after load() leaves both the playlist
            // and loaderStatus untouched.
            if (loader.isCancelled() || loader.isFailed())
                ;
            else
            {
                age = now - loader.lastModified;
                // A negative age, meaning lastModified is later than now, counts as stale unless
                // the age check is disabled.
                if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                {
                    playlist = loader.read(this);
                    loaderStatus = PlaylistStatus.FRESH;
                }
                else
                    loaderStatus = PlaylistStatus.STALE;
            }
        }
        catch (FileNotFoundException notFoundEx)
        {
            // FileNotFoundException is caught before IOException because it is a subclass, which
            // lets a missing file map to NOT_FOUND rather than ERROR_LOADING.
            loaderStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioEx)
        {
            ioEx.printStackTrace();
            loaderStatus = PlaylistStatus.ERROR_LOADING;
        }
        // the status stays untouched when the loader stopped without a result
        if (loaderStatus != PlaylistStatus.UNKNOWN)
            setStatus(loaderStatus);
        return playlist;
    }

    /**
     * This replaces the shared loader field with one wrapping the playlist, then reports SAVED or
     * ERROR_SAVING by broadcast. A null playlist, a null filename or an empty filename are all
     * treated as errors.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (! "".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            else
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
                catch (IOException ioEx)
                {
                    ioEx.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the value is persisted. commit writes synchronously, so
     * getStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sPref = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor sPrefEditor;
        if (sPref != null)
        {
            sPrefEditor = sPref.edit();
            if (sPrefEditor != null)
            {
                sPrefEditor.putString("STATUS", status.name());
                sPrefEditor.commit();
            }
        }
    }

    /**
     * The status extra reads this.status, so callers set the error status first. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }
}
