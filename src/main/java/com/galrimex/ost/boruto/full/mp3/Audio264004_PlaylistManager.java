/*
 * Runs playlist work on an IntentService worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * intent actions. LOAD reads a playlist file and makes it the process-wide current playlist.
 * EXPAND builds a new playlist from the current one plus string-array resources and may then save
 * it, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a
 * field and in private SharedPreferences, which other components read through the static getStatus
 * helpers. Outcomes are reported by broadcasts carrying the filename, playlist id or status.
 * CANCEL is acted on from onStartCommand so it can reach work already running.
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

public class Audio264004_PlaylistManager extends IntentService {

  /**
   * A plain static field shared by every instance in the process. LOAD and EXPAND replace it, and
   * SAVE reads it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent uses
   * these on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by CANCEL in onStartCommand and checked by LOAD and EXPAND.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status;

  /**
   * Returns the playlist only when the load was neither cancelled nor failed and the file's age is
   * within max_age; a max_age of 0 or less turns the age check off. Otherwise it returns null with
   * status STALE, NOT_FOUND or ERROR_LOADING, or it leaves the status unchanged on cancel or
   * failure. Example: with a one-day max_age and a file modified two days ago, age 172800000
   * exceeds 86400000, so the result is STALE and null.
   */
  private Playlist loadPlaylist(final String filename, final long max_age) {
    Playlist p = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the duration of the load does not count toward the
        // age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          final long age = (now - loader.lastModified);
          // A negative age, from a modification time later than now, is treated as stale.
          if (max_age <= 0 || (age >= 0 && age <= max_age)) {
            p = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
      }
      catch (final FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  /**
   * A null playlist, an empty or null filename, or an IOException all end in ERROR_SAVING and an
   * error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(final Playlist p, final String filename) {
    if (p != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(p);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent intent = new Intent();
        intent.setAction("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
        // This return skips the error reporting below.
        return;
      }
      catch (final IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist p) {
    currentPlaylist = p;
  }

  public Audio264004_PlaylistManager() {
    super("Audio264004_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * commit writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(
      "com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  /**
   * Reads the status written by setStatus from any context. It returns UNKNOWN when nothing was
   * stored, and the preference keeps the last status after the service is gone.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
      "com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(
        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
      );
    return status;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader that is reading or writing is cancelled unless a save is in progress, so a save is
    // not cut short. Any running or pending expansion is always cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isReading() || loader.isWriting())
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending())
        expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // This runs on the main thread as each start request arrives, before the intent is queued for
    // the worker. Handling CANCEL here lets it flag a loader or builder that is mid-run. The
    // CANCEL intent is still passed to super and queued, and onHandleIntent then ignores it.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override 
  protected void onHandleIntent(final Intent workIntent) {
    if (workIntent != null) {
      final String action = workIntent.getAction();
      if ("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = workIntent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
        final long maxAge = workIntent.getLongExtra(
          "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename != null && !"".equals(filename)) {
          final Playlist p = loadPlaylist(filename, maxAge);
          // Cancellation can come from the flag, the loader or the builder, and it takes
          // precedence over whatever the load returned.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (p != null) {
              if (p != null) {
                final Intent intent = new Intent();
                intent.setAction("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast is sent.
                setCurrentPlaylist(p);
                intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
              }
            }
            else {
              // A null result without cancellation carries the status left by loadPlaylist, such
              // as STALE or NOT_FOUND.
              final Intent intent = new Intent();
              intent.setAction("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS", status.name());
              intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(intent);
            }
          }
        }
        else {
          // A missing or empty filename is reported as a load error.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the current playlist, so a LOAD or a setCurrentPlaylist call must
        // come first.
        final Playlist p = getCurrentPlaylist();
        if (p != null) {
          final String p_id = p.id;
          // Each of the four array resource ids defaults to 0 when absent, which is not a valid
          // resource id, so callers must supply all four.
          final int files_res_id = workIntent.getIntExtra(
            "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titles_res_id = workIntent.getIntExtra(
            "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descr_res_id = workIntent.getIntExtra(
            "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int types_res_id = workIntent.getIntExtra(
            "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = workIntent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
          boolean save = false;
          // A null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(filename))
            save = workIntent.getBooleanExtra(
              "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            return;
          }
          else if (p != null) {
            final Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistBuilder(p.id, p.title);
              if (expander != null) {
                final String[] files = res.getStringArray(files_res_id);
                final String[] titles = res.getStringArray(titles_res_id);
                final String[] descrs = res.getStringArray(descr_res_id);
                final String[] types = res.getStringArray(types_res_id);
                // The builder takes over the source playlist's folder, modes and owner class, so
                // the expanded playlist keeps them.
                expander.folder = p.folder;
                expander.expandMode = p.expandMode;
                expander.shuffleMode = p.shuffleMode;
                expander.repeatMode = p.repeatMode;
                expander.ownerClassName = p.ownerClassName;
                expandedPlaylist = expander.addTracks(files, titles, descrs, types).build();
              }
            }
          }
          // A CANCEL arriving during addTracks or build is detected here, before the result is
          // published.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p_id);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              final Intent intent = new Intent();
              intent.setAction("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(intent);
            }
            // The save runs only after the expanded playlist has been published and broadcast.
            if (save)
              savePlaylist(expandedPlaylist, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, p_id);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = workIntent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME");
        // With no current playlist, this ends in ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), filename);
      }
      else if ("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

}
