/*
 * Keeps an in-memory map of audio cache items and serves it to bound clients through the
 * CacheLoader methods, each of which forwards to the map or returns a fallback once the map is
 * gone. Downloads, cache loads and cache saves are handed to separate worker services by intent.
 * Their result broadcasts come back to three receivers registered in onCreate, which update the
 * map and the busy flags and then send the service's own AudioCache broadcasts. Switching files
 * goes through selectFile: the loaded file is saved first, and the requested one waits in
 * pendingFileName until the saver reports back. onDestroy unregisters the receivers, starts one
 * last save and drops the map.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.galrimex.ost.boruto.full.mp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by delegating to the current map, so callers bound through ServiceBinder
 * can query the cache state and change it.
 */
public class AudioCacheService extends Service implements CacheLoader {
	/**
	 * Outside listener. The relay installed on the map calls it after each STATUS_CHANGE
	 * broadcast. The relay reads this field at every event, so replacing the listener takes effect
	 * at once.
	 */
	private CacheListener listener;

	private final Handler handler = new Handler();
	/**
	 * The backing map. A LOADED result replaces it wholesale and onDestroy sets it to null, which
	 * is why every delegate and action checks it for null first.
	 */
	private CacheLoader cache;

	/**
	 * Name of the file whose contents are in the map. While it is empty, selectFile loads straight
	 * away instead of saving first.
	 */
	private String loadedFileName = "";

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Set while a save started by saveCache is running. savingFileName lets the saver receiver
	 * match its result and makes saveCache drop a repeat request for the same name.
	 */
	private boolean saving;
	private String savingFileName;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Same role as the saving fields, but for AudioCacheLoader requests started by loadCache.
	 */
	private boolean loading;
	private String loadingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * File requested by selectFile that must wait for the current save to end. The saver receiver
	 * loads it on any outcome; empty means nothing is waiting.
	 */
	private String pendingFileName = "";

	/**
	 * Takes results from AudioCacheLoader. It acts only when the filename matches loadingFileName,
	 * so a result for an earlier or foreign request leaves the state alone.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.galrimex.ost.boruto.full.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME");

				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// The loaded map arrives as a Parcelable and replaces the old one. It carries
					// no listener, which is why the relay is attached again below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.galrimex.ost.boruto.full.mp3.extra.AUDIO_CACHE");
					if (filename.equals(pendingFileName))
						pendingFileName = "";
					// Same relay as in onCreate: the service broadcasts first, then tells the
					// outside listener.
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChange(String uri, CacheState status) {
							broadcastStatusChange(uri, status);
							if (listener != null)
								listener.onStatusChange(uri, status);
						}
					});
					// Clients hear LOADED before the loading flag clears. A loadCache call made
					// from that broadcast for the same name would still be dropped by its guard.
					broadcastLoaded(filename);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.galrimex.ost.boruto.full.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.galrimex.ost.boruto.full.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Takes results from AudioCacheSaver. Saved, cancelled and error all end the save and then
	 * load any pending file. A file switch requested through selectFile therefore goes ahead even
	 * when the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.galrimex.ost.boruto.full.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastSaved(filename);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// loadCache clears pendingFileName itself only when it accepts the name.
						// The reset on the next line also covers the case where its guard rejects
						// it, for example when that name is already loading.
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.galrimex.ost.boruto.full.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.galrimex.ost.boruto.full.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Gives the delegates a map to work with before onCreate runs. onCreate keeps this map unless
	 * it is null or the shared EMPTY instance.
	 */
	public AudioCacheService() {
		cache = new AudioCacheMap();
	}

	/**
	 * Asks AudioCacheLoader to read the named file. The result arrives later through
	 * AudioCacheLoaderReceiver. A call with an empty name, with no map, or for the name already
	 * loading does nothing.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * Sends the whole map, cast to AudioCacheMap, to AudioCacheSaver as a Parcelable. Before
	 * onCreate sets savingFileName, that field is null and equals(null) is false, so the first
	 * save is never blocked.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}

	/**
	 * Mirrors FileDownloader progress into the map. Broadcasts for URIs that are not already in
	 * the map are ignored, so downloads started elsewhere do not add entries.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// FileDownloader is indicating downloading status
				final String uri = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (cache.contains(uri)) {
						final String toPath = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.TO_PATH");
						cache.setStatus(uri, CacheState.DOWNLOADING);
						broadcastDownloading(uri, toPath);
					}
				}
			}
			if ("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// FileDownloader is indicating download has completed
				final String uri = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (cache.contains(uri)) {
						final String toPath = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.TO_PATH");
						// The downloaded flag is set before the status, so a listener reacting to
						// the DOWNLOADED status already sees the item marked as downloaded.
						cache.setDownloaded(uri, true);
						cache.setStatus(uri, CacheState.DOWNLOADED);

						// AUTOPLAY is read back from the downloader's broadcast, defaulting to
						// false, and is passed on so clients can start playback.
						final boolean autoplay = intent.getBooleanExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", false);
						broadcastDownloaded(uri, toPath, autoplay);
					}
				}
			} else if ("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// FileDownloader is indicating download cancelled
				final String uri = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (cache.contains(uri)) {
						cache.setStatus(uri, CacheState.CANCELLED);
					}
				}
			} else if ("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
				// FileDownloader is indicating download failed
				final String uri = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (cache.contains(uri)) {
						cache.setStatus(uri, CacheState.ERROR);
						final String error = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							// The one-argument overload puts this text in the FILE extra, not in
							// ERROR_MESSAGE.
							broadcastError(error);
						} else {
							broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * The query delegates below fall back to false, CacheItem.empty(), CacheState.NONE or an empty
	 * string when the map is null, as it is after onDestroy.
	 */
	@Override
	public final boolean contains(String uri) {
		if (cache != null)
			return cache.contains(uri);
		return false;
	}

	@Override
	public final boolean isCached(String uri) {
		if (cache != null)
			return cache.isCached(uri);
		return false;
	}

	@Override
	public final CacheItem getItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	@Override
	public final CacheState getStatus(String uri) {
		if (cache != null) {
			return cache.getStatus(uri);
		}
		return CacheState.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		if (cache != null) {
			return cache.getFilePath(uri);
		}
		return "";
	}

	@Override
	public final String getCacheDirPath() {
		if (cache != null) {
			return cache.getCacheDirPath();
		}
		return "";
	}

	@Override
	public final String getPartialPath(String uri) {
		if (cache != null)
			return cache.getPartialPath(uri);
		return "";
	}

	@Override
	public final String generatePath(String uri) {
		if (cache != null)
			return cache.generatePath(uri);
		return "";
	}

	/**
	 * The setters below do nothing when the map is null.
	 */
	@Override
	public final void setProgress(String uri, int percent) {
		if (cache != null) {
			cache.setProgress(uri, percent);
		}
	}

	@Override
	public final void setItemStatus(String uri, int percent, CacheState status) {
		if (cache != null) {
			cache.setItemStatus(uri, percent, status);
		}
	}

	@Override
	public final void setStatus(String uri, CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setFilePath(String uri, String path) {
		if (cache != null) {
			cache.setFilePath(uri, path);
		}
	}

	@Override
	public final void setDownloaded(String uri, boolean value) {
		if (cache != null) {
			cache.setDownloaded(uri, value);
		}
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Three cases. With nothing loaded, the file is loaded directly. With "a.dat" loaded and
	 * "b.dat" requested, "b.dat" becomes pending and "a.dat" is saved; once SAVED arrives,
	 * loadCache("b.dat") runs. Requesting "a.dat" again only clears any pending name. filename
	 * must be non-null, because length() is called on it.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFileName)) {
				// Save the current cache first; the pending one is loaded once saving ends
				pendingFileName = filename;
				saveCache(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Returns true when the file is already present or a download was started. It returns false
	 * for an empty URI, when there is no map, or when the network is unavailable; in the
	 * no-network case the status is left unchanged.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if (cache != null && uri != null && uri.length() > 0) {
			if (!overwrite && cache.isCached(uri)) {
				final String path = cache.getFilePath(uri);
				// A URI marked cached whose file is missing falls through to a fresh download.
				File outputFile = new File(path);
				if (outputFile.exists()) {
					cache.setStatus(uri, CacheState.READY);
					broadcastAlreadyInCache(uri, path, autoplay);
					return true;
				}
			}

			if (NetworkState.isAvailable()) {
				cache.setStatus(uri, CacheState.QUEUED);
			} else {
				return false;
			}

			// Create directories
			File cacheDir = new File(cache.getCacheDirPath());
			cacheDir.mkdirs();

			// Generate file path
			final String filePath = cache.generatePath(uri);
			// The generated path is stored before the intent is built, because TO_PATH is read
			// back from the map.
			cache.setFilePath(uri, filePath);

			// Start the download
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", uri);
			intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TO_PATH", cache.getFilePath(uri));

			intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.ACCEPT_HEADER", "audio/*");

			intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", autoplay);
			// The downloader always gets OVERWRITE false. The overwrite argument only decides
			// whether the cached-file shortcut above is skipped.
			intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.OVERWRITE", false);
			// Pass list of unacceptable mime types
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.galrimex.ost.boruto.full.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );

			startService(intent);
			return true;
		}
		return false;
	}

	/**
	 * Only a DOWNLOADING item gets a CANCEL intent sent to FileDownloader. For QUEUED and every
	 * other status, nothing is started.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState status = cache.getStatus(uri);
			if (status == CacheState.QUEUED) {

			} else if (status == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", uri);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true for any cached URI, even when its path is empty or the file is missing. Returns
	 * false when the URI is not cached, the input is invalid, or NetworkState reports no network.
	 * An existing file is deleted by DeleteFileTask and the result is handled in its callback.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (cache != null && uri != null && uri.length() > 0
				&& NetworkState.isAvailable()) {

			if (cache.isCached(uri)) {
				final String path = cache.getFilePath(uri);
				if (path != null && path.length() > 0) {

					File outputFile = new File(path);
					if (outputFile.exists()) {
						DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									// The service's own setters, as the task may end after onDestroy.
									setDownloaded(uri, false);
									setStatus(uri, CacheState.READY);
									broadcastDeleted(uri, path);
								} else {
									// The error carries the URI as FILE and a message built from
									// the unable_to_delete_file string with the path.
									broadcastError(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleteTask.execute(path);
					} else {
						// The file is already gone, so the entry is reset at once, with no task
						// and no DELETED broadcast.
						cache.setDownloaded(uri, false);
						cache.setStatus(uri, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The three ERROR overloads share one action and differ only in their extras. This one sends
	 * an empty FILE extra and no ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FILE", "");
		sendBroadcast(intent);
	}

	private void broadcastError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FILE", file);
		sendBroadcast(intent);
	}

	private void broadcastError(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FILE", file);
		sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum constant name, not as an ordinal.
	 */
	final void broadcastStatusChange(String file, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.STATUS", status.name());
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FILE", file);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	private void broadcastDownloading(String uri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", uri);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String uri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", uri);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TO_PATH", toPath);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String uri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", uri);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TO_PATH", toPath);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	private void broadcastDeleted(String uri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.galrimex.ost.boruto.full.mp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", uri);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Each receiver is registered only if its field is null. Registering the saver or loader
	 * receiver also resets that side's busy flags, so a request left over from an earlier state
	 * does not block new ones.
	 */
	@Override
	public void onCreate() {
		// Comparison with EMPTY is by identity, so only the shared empty instance is replaced.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChange(String uri, CacheState status) {
				broadcastStatusChange(uri, status);
				if (listener != null)
					listener.onStatusChange(uri, status);
			}
		});

		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From Android 13 (TIRAMISU) the flag form is used, and RECEIVER_NOT_EXPORTED limits delivery
	 * to broadcasts from this app. Older versions use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers go first, so results of the final save below are not seen by this instance.
	 * Clearing savingFileName before saveCache keeps its duplicate guard from blocking the last
	 * save.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// This must run before the map is set to null, because saveCache copies the map into the
		// intent. An empty loadedFileName saves nothing.
		saveCache(loadedFileName);

		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * START and SET_ITEM do nothing here. SAVE_CACHE and LOAD_CACHE use the default cache file
	 * name when no FILENAME is given. START_NOT_STICKY means the system does not restart the
	 * service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.galrimex.ost.boruto.full.mp3.AudioCache.action.START")) {
		} else if (action.equals("com.galrimex.ost.boruto.full.mp3.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.galrimex.ost.boruto.full.mp3_cache.dat";
			saveCache(filename);
		} else if (action.equals("com.galrimex.ost.boruto.full.mp3.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.galrimex.ost.boruto.full.mp3_cache.dat";
			loadCache(filename);
		} else if (action.equals("com.galrimex.ost.boruto.full.mp3.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD")) {
			final String url = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.galrimex.ost.boruto.full.mp3.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", false);
			download(url, overwrite, autoplay);
		} else if (action.equals("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DELETE")) {
			final String url = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI");
			deleteCachedFile(url);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes Android call onRebind, not onBind, when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true;
	}

}
