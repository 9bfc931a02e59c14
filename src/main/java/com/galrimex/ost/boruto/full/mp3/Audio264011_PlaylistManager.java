/*
 * A background service loads a playlist file, rebuilds a playlist from string-array resources and
 * saves it, reporting each outcome as a broadcast. Load, expand and save intents are handled one
 * at a time on the worker thread. A cancel intent is acted on at once in onStartCommand, which
 * sets the volatile cancelled flag and cancels the active loader or builder. Loading and expanding
 * replace the static current playlist that expanding and saving read, so a load or
 * setCurrentPlaylist must come first. Each status change is also written to shared preferences,
 * where readStatus and its helpers read it.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.galrimex.ost.boruto.full.mp3.Playlist.PlaylistBuilder;
import com.galrimex.ost.boruto.full.mp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264011_PlaylistManager extends IntentService {

	// Actions.
	public static final String ACTION_LOAD = "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.action.SAVE";
    // Cancel loading/expanding.
	public static final String ACTION_CANCEL = "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.action.CANCEL";

	// Status.
    private static final String PREFS_NAME = "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager";
    private static final String STATUS = "STATUS";
	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent on the main thread and never reset, so every later load or
	 * expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so the main thread can cancel the running work from onStartCommand or
	 * onDestroy while the worker thread uses them.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	
	// The playlist.
    private static Playlist currentPlaylist;

	// Broadcasts.
    // Playlist loaded and available.
	public static final String ACTION_PLAYLIST_LOADED = "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // No playlist loaded.
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Playlist expanded.
	public static final String ACTION_PLAYLIST_EXPANDED = "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Playlist saved.
	public static final String ACTION_PLAYLIST_SAVED = "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Error.
	public static final String ACTION_ERROR = "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.ERROR";

	// Extras.
	public static final String EXTRA_FILENAME = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public Audio264011_PlaylistManager()
	{
		super("Audio264011_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // Cancel is handled here rather than in onHandleIntent, because queued intents wait behind
	    // the one being processed and could not interrupt it.
	    if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = PlaylistLoader.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
	        }
	    }
		// The cancel intent is still queued by the superclass, but onHandleIntent has no branch
		// for it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels pending work. The loader is left alone while the playlist is
	 * being saved.
	 */
	@Override
	public void onDestroy()
	{
	    // savePlaylist stores its saving loader in the same playlistLoader field, so skipping it
	    // while SAVING lets a save in progress finish.
	    if (status != PlaylistStatus.SAVING) {
            // If the loader is executing, cancel it.
            if (playlistLoader != null
                    && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = PlaylistLoader.State.CANCELLED;
            }
	    }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{

		// This is intent-driven.
		if (intent == null) return;
		// get the action
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
		    setStatus(PlaylistStatus.LOADING);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms is 24 hours; a value of zero or less turns off the age
			// check in loadPlaylist.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			// Returns null when the file is missing, stale, unreadable, failed or cancelled, and
			// leaves the reason in status.
			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
            // The cancelled flag catches a cancel that arrived while loadPlaylist was running,
            // even if the loader itself finished.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
			if ((playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
            }
			else if (playlist == null) {
				// Tell someone.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, such as NOT_FOUND or STALE, so
				// receivers can tell why nothing was loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				sendBroadcast(broadcastIntent);
			}
			else {
		        // The field is static, so the loaded playlist outlives this service instance and
		        // is the configuration for a later expand or save.
		        currentPlaylist = playlist;
				// Tell someone.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
		    setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
		    // The current playlist supplies the configuration for expanding.
		    Playlist config = currentPlaylist;
            if (config == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
			// Captured before the cancel check so the later error broadcasts can name the
			// playlist.
			playlistId = config.id;
			// Each of the four ids must name a string array resource, because getStringArray is
			// called on every one of them below.
			int playlistFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
            int playlistTrackTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                    0);
            int playlistTrackDescsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);
            int playlistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                    0);
            String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename also passes this test ("".equals(null) is false), and savePlaylist
            // then reports ERROR_SAVING for it.
            boolean saveAfterExpanding = ! "".equals(expandedFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
			if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, config.id);
                return;
			}
			else if (config != null) {
                Resources resources = getResources();
                if (resources == null) {
                    // No resources, nothing to expand.
                } else {
                    playlistExpander = new PlaylistBuilder(config.id, config.title);
                    if (playlistExpander == null) {
                        // No builder, nothing to expand.
                    } else {
                        String[] files = resources.getStringArray(playlistFilesId);
                        String[] titles = resources
                                .getStringArray(playlistTrackTitlesId);
                        String[] descriptions = resources.getStringArray(playlistTrackDescsId);
                        String[] trackTypes = resources.getStringArray(playlistTrackTypesId);
                        
                        // Copies the loaded playlist's folder, modes and owner so the rebuilt
                        // playlist keeps them and only its tracks change.
                        playlistExpander.folder = config.folder;
                        playlistExpander.expandMode = config.expandMode;
                        playlistExpander.shuffleMode = config.shuffleMode;
                        playlistExpander.repeatMode = config.repeatMode;
                        playlistExpander.ownerClassName = config.ownerClassName;
                        PlaylistBuilder builder = playlistExpander
                                .addTracks(files, titles, descriptions, trackTypes);
                        playlist = builder.build();
                    }
                }
			}
			// A cancel on the builder during addTracks or build takes precedence over any playlist
			// it returned.
			if (playlistExpander != null
					&& playlistExpander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
			}
			else {
			    // EXPANDED is recorded first; a requested save then moves the status on to SAVING
			    // and then to SAVED or ERROR_SAVING.
			    setStatus(PlaylistStatus.EXPANDED);
			    // Publish the expanded playlist, then save it if requested.
                if (playlist != null) {
                    // Save this before potentially saving the playlist.
                    currentPlaylist = playlist;
                    // Tell someone.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    sendBroadcast(broadcastIntent);
                }
			    if (saveAfterExpanding) {
			        savePlaylist(playlist, expandedFilename);
			    }
			}
		}
		else if (ACTION_SAVE.equals(action)) {
		    setStatus(PlaylistStatus.SAVING);
            String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if there is none, savePlaylist broadcasts
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, and the file's lastModified is compared
                // against it. For example, with the default maximum age, a file last modified 48
                // hours earlier gives an age of 172800000, which is more than 86400000, so the
                // status becomes STALE and no playlist is read.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Cancelled or failed: no playlist.
                } else {
                    long age = now - playlistLoader.lastModified;
                    // A negative age, meaning a modification time later than now, is treated as
                    // stale as well.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null 
                && filename != null
                && !"".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader built around the playlist; onDestroy checks for
            // SAVING so that it does not cancel this loader.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
		// Reached on a null playlist, an empty or null filename, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * The status is kept in SharedPreferences so that other components can
     * read it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // commit writes the status synchronously, so a component calling readStatus right after
        // sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(STATUS, newStatus.name());
        editor.commit();
    }
    
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return status;
        if (prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(String playlistFilename, String playlistId)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included, while the filename and playlist id are added only when
		// they are non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
	    	broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
    }
}
