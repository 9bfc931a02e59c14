/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, through the LOAD, EXPAND and SAVE actions in onHandleIntent. CANCEL is caught earlier in
 * onStartCommand on the main thread, so it can stop the loader or builder that a running request
 * is using. Results go out as broadcasts (loaded, not loaded, expanded, saved or error). Each
 * stage records a PlaylistStatus both in a volatile field and in private SharedPreferences, which
 * the static helpers read from outside the service instance. The playlist lives in a static field
 * shared by every instance: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so both
 * expect an earlier successful LOAD.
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
 * PlaylistManager service handles loading, expanding and saving playlists
 * on a background thread.
 *
 */
public class Audio264005_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions sent back to receivers. NOT_LOADED carries the status and filename. ERROR
	 * carries the status plus whichever of filename or playlist id the failing branch knows.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
				"com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
				"com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
				"com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
			"com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
				"com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.ERROR";

	/**
	 * FILENAME is read from request intents and also echoed in result broadcasts. STATUS and
	 * PLAYLIST_ID are only put on outgoing broadcasts.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
			"com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
			"com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
			"com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
			"com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
			"com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS =
			"com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
			"com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
			"com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
			"com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The current status of the Playlist loading or saving.
	 *
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The Playlist loader used for loading and saving playlist files.
	 *
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The Playlist builder used for expanding a playlist from resources.
	 *
	 */
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * True if the request has been cancelled.
	 *
	 */
	private volatile boolean cancelled;

	/**
	 * The persisted loaded playlist, or null if no playlist was previously loaded.
	 *
	 */
	private static Playlist loadedPlaylist;

	/**
	 * @return The last loaded Playlist or playlist, may be null if not loaded
	 * 			(including if it was loaded, but then unloaded)
	 */
	static Playlist getLoadedPlaylist()
	{
		// Returns null until a LOAD or EXPAND succeeds, or after setLoadedPlaylist(null) is
		// called.
		return loadedPlaylist;
	}

	/**
	 * Set the internally loaded playlist.
	 *
	 * @param playlist	The new internal playlist state
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * @param context	The context
	 * @return			The current PlaylistManager PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Reads the same preferences file and key that setStatus writes, and falls back to UNKNOWN
		// when nothing is stored. A stored string that names no PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager",
				Context.MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * @param context	The context
	 * @return			True if expanding an existing playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context	The context
	 * @return			True if loading a new or fresh playlist, or expanding an existing one
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Preferences are read once here, so both comparisons test the same value.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context	The context
	 * @return			True if saving a playlist, or expanding an existing one
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Create the PlaylistManager service.
	 *
	 */
	public Audio264005_PlaylistManager()
	{
		// The name passed to the superclass names the worker thread.
		super("Audio264005_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running or pending loader is marked cancelled only when the status is not SAVING, so a
		// save already under way is left to finish writing. A running or pending builder is always
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if(builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// onHandleIntent is busy with earlier work. The flag is never reset. Any LOAD or EXPAND
		// still handled by this instance afterwards therefore reports cancellation.
		if(intent != null && "com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if(builder != null)
				builder.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued here. When it reaches onHandleIntent it matches an
		// empty branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				final long maxAgeMilliseconds = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename skips loading entirely and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A loader or builder cancelled while loading makes this a cancellation, not
					// a success.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled()))
					{
						// A null playlist reports the status loadPlaylist left behind. For
						// example, a stale file gives STALE, a missing file gives NOT_FOUND, and a
						// loader that reports failure without throwing leaves LOADING.
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent finishedIntent = new Intent();
								finishedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
								finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status stays FRESH, as loadPlaylist set it. The shared
								// playlist is replaced before the broadcast goes out.
								loadedPlaylist = playlist;
								finishedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
								sendBroadcast(finishedIntent);
							}
						}
						else
						{
							Intent finishedIntent = new Intent();
							finishedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							finishedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							finishedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							sendBroadcast(finishedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The EXPAND branch works on the shared playlist. When no playlist is loaded, it
				// reports ERROR_EXPANDING with neither a filename nor an id.
				Playlist oldPlaylist = loadedPlaylist;
				if(oldPlaylist != null)
				{
					final String playlistId = oldPlaylist.id;
					// Missing extras default to resource id 0. getStringArray throws
					// Resources.NotFoundException for id 0.
					final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// The cancel flag is checked before any resources are read or a builder is
					// created.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if(oldPlaylist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							// The builder is kept in a field so that onStartCommand and onDestroy
							// can cancel it from the main thread.
							builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if(builder != null)
							{
								final String[] resFiles = res.getStringArray(filesResId);
								final String[] resTitles = res.getStringArray(titlesResId);
								final String[] resDescriptions = res.getStringArray(descriptionsResId);
								final String[] resTrackTypes = res.getStringArray(trackTypesResId);
								// The folder, modes and owner are copied from the old playlist so the
								// expanded one keeps them.
								builder.folder = oldPlaylist.folder;
								builder.expandMode = oldPlaylist.expandMode;
								builder.shuffleMode = oldPlaylist.shuffleMode;
								builder.repeatMode = oldPlaylist.repeatMode;
								builder.ownerClassName = oldPlaylist.ownerClassName;
								playlist = builder.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							}
						}
					}
					// Cancellation is tested before the result. A cancelled build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before sending, so a receiver that
							// calls getLoadedPlaylist sees the expanded one.
							loadedPlaylist = playlist;
							expandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs on the same worker thread after the expanded broadcast. It
						// moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared right now. With none loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
			}
			else if ("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Save the playlist
	 *
	 * @param playlist		The playlist to save
	 * @param filename		The filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, fails without creating a loader. The error
		// broadcast carries the filename if one was given.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. Because the status is SAVING, onDestroy leaves this
			// loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
				}
				catch (IOException e)
				{
					// Only an IOException from save is caught. It sets ERROR_SAVING and broadcasts
					// an error that carries the filename.
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Load the playlist
	 *
	 * @param filename      The filename
	 * @param maxAgeMilliseconds The maximum length of time since the file was last modified
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent in load is not counted toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that reports cancelled or failed without throwing sets no status here
				// and returns null.
				if(!loader.isCancelled() && !loader.isFailed())
				{
					final long age = now - loader.lastModified;
					// A maximum age of zero or less disables the check. Example: with a maximum of
					// 86400000 ms and a file modified 90000000 ms ago, the age is too large, so
					// the result is STALE with no playlist. A negative age, meaning a modification
					// time later than now, is also STALE.
					if (maxAgeMilliseconds <= 0 || age >= 0 && age <= maxAgeMilliseconds)
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// This clause comes before the IOException clause because FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Update the current status of the loader in preferences, so it can be seen outside of this
	 * service instance.
	 *
	 * @param status	The current state of the Playlist loader task
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first for broadcastError and onDestroy. commit writes
		// synchronously, so getStatus reads the new value once this returns.
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager",
				Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Notify that there was an error.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so every caller sets the status before calling
		// this.
		errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if(filename != null)
			errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}
}
