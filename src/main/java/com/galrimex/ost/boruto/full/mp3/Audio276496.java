/*
 * Runs one playlist screen: it lists audio tracks in a RecyclerView, drives playback in
 * AudioService through start intents and a bound connection, and updates its controls from the
 * service's broadcasts. The playlist is either built at once from four parallel resource arrays
 * or, when expandable, loaded or expanded by Audio276496_PlaylistManager. The manager hands the
 * result back through its static accessors and a broadcast, and PlaylistManagerReceiver adopts
 * that list and pushes it to the service. Shuffle and repeat modes live in shared preferences and
 * are copied onto both the activity's playlist and the service's. A per-track context menu offers
 * track info, sharing, caching and setting the track as ringtone, notification or alarm sound,
 * through a permission chain that parks its action and track in pendingRequestCode and
 * pendingTrackIndex. Binding and receiver registration happen in onStart and are undone in onStop.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio276496 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Context-menu group ids. onCreateTrackContextMenu adds each item with one of these as its
	 * group and the track position as its item id, so onContextItemSelected reads the action from
	 * the group and the track from the id. The first three also serve as runtime permission
	 * request codes, which lets onRequestPermissionsResult map a grant back to the ringtone type.
	 */
	private static final int MENUGROUP_SET_RINGTONE = 1;
	private static final int MENUGROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENUGROUP_SET_ALARM_SOUND = 3;
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACK_INFO = 6;
	private static final int MENUGROUP_CACHE_NOW = 11;
	private static final int MENUGROUP_CACHE_ONLY = 12;
	private static final int MENUGROUP_CANCEL_DOWNLOADS = 13;
	private static final int MENUGROUP_PLAY_CACHED = 14;
	private static final int MENUGROUP_PLAY_NOT_CACHED = 15;
	private static final int MENUGROUP_TOGGLE_PAUSE = 16;
	private static final int MENUGROUP_STOP = 17;
	private static final int MENUGROUP_REMOVE_CACHED_COPY = 18;
	private static final int MENUGROUP_DELETE_CACHED_COPY = 19;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it to resume the ringtone permission chain.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog each
	 * time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this screen; isParentReachable queries it with the fixed key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;

	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Defaults used until applyToolbarTheme replaces both values, either from the toolbar theme or
	 * from the text color passed by onToolbarSwatchReady.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryTint = 0xDFFFFFFF;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * -1 means the app-name resource has not been looked up yet; onCreate resolves it once, and
	 * the share actions use it for their fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Both values carry the chosen ringtone action and track position across the confirm dialog,
	 * the system settings screen and the permission callback. -1 means nothing is pending, and
	 * every path that ends the chain, whether by success, refusal or cancel, resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int displayRotation = -1;

	/**
	 * Last text passed to setStatusText. It is kept even when the title view is missing, saved in
	 * the instance state, and compared with the no_track string to decide whether a stopped player
	 * should blank the title.
	 */
	private String statusText;

	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds. serviceBinding is set as
	 * soon as bindService is called, so onStart and playTrackAt do not bind a second time while a
	 * connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service instance, so the activity calls the
			// service's methods directly instead of going through intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs after audioService is assigned, because setupSeekBar reads the service for
			// duration, position and playback state.
			setupSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// When the service already holds a list that matches ours, its instance is adopted so
			// the rows show the service's current index and states. When the service has no list,
			// ours is handed over instead. In both cases auto-play is turned off and the start
			// position is reset.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.matches(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// The service does not have a playlist, so let it use ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// refreshPending asks for the first track to start once the service is available,
				// unless a track plays or one of this list is paused, as in refreshPlaylistView;
				// it is cleared here so the request fires only once.
				if (refreshPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrackAt(0);
					}
					refreshPending = false;
				}
			}
			// The indicators come from the saved preferences, because getShuffleMode and
			// getRepeatMode read those first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here; audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}

	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	@SuppressWarnings("unused")
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Points the cache service at this screen's own cache record file, so its items are
			// kept apart from those of other audio screens.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("Audio276496_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the loader along with the binding keeps later code from using a loader tied
			// to a service that has gone away.
			cacheLoader = null;
		}

	};

	/**
	 * Lower-cases the fixed type name, so the result is "audio_event" on every call.
	 */
	private static String getEventName() {
		String activityType = "Audio";
		return activityType.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio276496_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Reconciles each track's cache record with the files on disk and with what the player service
	 * is doing, off the UI thread, and returns whether any record changed. owner must be assigned
	 * before execute, because doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio276496 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is examined and the task reports
			// no change.
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean cacheOK = NetworkState.isStorageReady();
				boolean networkOK = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					// When the service plays some other list, currentTrack is the empty item, so
					// no track of this list counts as current.
					boolean isPlaylistAvailable = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentTrack = isPlaylistAvailable ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					// The loop checks for cancellation before each track, so a cancel leaves later
					// tracks untouched; the partial result is not applied, because onPostExecute
					// skips cancelled tasks.
					for (int trackIndex = 0; (trackIndex < count) && (! isCancelled()); trackIndex++) {
						AudioItem track = owner.playlist.getItem(trackIndex);
						if (track != null) {
							String fromUri = track.url;
							boolean isCurrentTrack = track.isSameTrack(currentTrack);

							if (owner.audioCacheService.contains(fromUri)) {
								CacheItem item = owner.audioCacheService.getItem(fromUri);
								boolean downloaded = item.downloaded;
								if (downloaded &&
										(!(cacheOK && owner.isCached(fromUri)))) {
									// The item is set as downloaded but the actual cache file has been
									// deleted. Reset the downloaded flag to indicate that it should be
									// cached again.
									owner.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}

								// If we have network access, start downloading the queued items.
								CacheItem.CacheState state = item.state;
								// Queued downloads start only while the network allows downloads,
								// and only for cacheable tracks that are not live streams. When
								// the network is not allowed, a QUEUED record stays as it is.
								if (networkOK && (state ==  CacheItem.CacheState.QUEUED)) {
									if (track.isCacheable() && (! track.type.isLiveStream())) {
										owner.audioCacheService.download(track.url, false, false);
									}
								} else {
									// A PLAYING or STREAMING mark left on a track the service is
									// not currently playing from this list is reset to STOPPED, so
									// the list never shows two active rows.
									if ((state == CacheItem.CacheState.PLAYING)
											|| (state == CacheItem.CacheState.STREAMING)) {
										if ((!isPlaylistAvailable) || (!isCurrentTrack)) {
											owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}

							}

							// The current track's record mirrors the service. It becomes STREAMING
							// when the service plays from the network, PLAYING when it plays a
							// local copy, and PAUSED when paused. A stopped service leaves the
							// record as it is.
							if (isPlaylistAvailable && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player service bound, only the downloaded flags are checked against
					// the files on disk.
					int count = owner.playlist.size();
					for (int trackIndex = 0; (trackIndex < count) && (! isCancelled()); trackIndex++) {
						AudioItem track = owner.playlist.getItem(trackIndex);
						if (track != null) {
							String fromUri = track.url;

							if (owner.audioCacheService.contains(fromUri)
									&& owner.audioCacheService.getItem(fromUri).downloaded
									&& (!(cacheOK && owner.isCached(fromUri)))) {
								// The item is set as downloaded but the actual cache file has been
								// deleted. Reset the downloaded flag to indicate that it should be
								// cached again.
								owner.audioCacheService.setDownloaded(fromUri, false);
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The task returns a Boolean from doInBackground, so the cast holds; the adapter is
			// redrawn only when a record actually changed.
			if ((!isCancelled()) && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Each context-menu action is offered in onCreateTrackContextMenu and acted on in
	 * onContextItemSelected only while its flag is true. shareActionEnabled controls the toolbar
	 * share action instead.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Set in onCreateOptionsMenu only when the refresh action is kept. While it is null,
	 * startRefreshAnimation records progressPending so the spinner can start once the menu exists.
	 */
	private MenuItem refreshMenuItem;
	private CacheLoader cacheLoader;

	/**
	 * Reads REPEAT_MODE with OFF as the default. Whenever the preferences object exists, a value
	 * comes back from it, so the playlist, service and OFF fallbacks are reached only if
	 * getSharedPreferences returns null. A stored name that is not a RepeatMode constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String prefValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(prefValue);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as its default;
	 * setShuffleMode writes the key back using the enum's name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String prefValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(prefValue);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread; showTrackInfo and
	 * onPrepareDialog post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time label between visible and invisible, so the time blinks
	 * while playback is paused. Every place that stops the timer sets the label visible again,
	 * because stopping on an invisible tick would otherwise leave it hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {

				@Override
				public final void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}

						blinkVisible = !blinkVisible;
					}
				}

			});

	/**
	 * Every broadcast is ignored unless the service holds a list matching this screen's, so
	 * playback started from another screen cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingOurPlaylist()) {
				if ("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.STATE");
					intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
					// The STATE extra must carry the exact name of a PlaybackState constant,
					// because valueOf accepts nothing else.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows the new track's text and the pause button, makes sure
						// the time label is steady, and rewinds the bar and label to zero before
						// the new duration is known.
						case Preparing:
							if (audioService != null) {
								setStatusText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
	
						case Playing:
							setupSeekBar();
							updatePlayPauseButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
	
						// Paused shows the play button and starts the blinking time label; the bar
						// keeps its last position.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
	
						case Stopped:
							// onStop clears the cached seek bar, so it is looked up again here
							// before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// When stopped, the title is blanked unless it is already empty or
							// shows the no_track placeholder.
							if ((statusText == null)
									|| statusText.equals(getString(R.string.no_track))) {
								// There is no status text, so don't do anything.
							} else {
								setStatusText("");
							}
							break;
	
						default:
							break;
	
					}

					// Redraws every row, so the row states follow the new playback state.
					// recyclerView is set in onCreate before any receiver is registered.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED".equals(action)) {
					// The position arrives in the same units as the bar's maximum, which
					// setupSeekBar takes from getDuration, and TimeFormatter turns it into the
					// label text.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String status = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track placeholder. While stopped, an incoming
					// text replaces a real title with "" instead. For example, a stopped service
					// sending "Song A" while the title shows "Song B" leaves the title blank.
					if ((status == null) || (status.length() == 0)) {
						status = getString(R.string.no_track);
					} else if ((audioService != null)
					&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Stopped; clear the supplied text if some other status text is showing.
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}

					setStatusText(status);
				} else if (!"com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED".equals(action)
						&& "com.galrimex.ost.boruto.full.mp3.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}

	}

	private AudioServiceReceiver audioReceiver;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the chain goes straight to
	 * the storage permission.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * True only on a fresh launch. Whichever of refreshPlaylistView and onServiceConnected first
	 * sees both a playlist and a bound service may start track 0, and then clears the flag.
	 */
	private boolean refreshPending;

	private boolean hasTelephony() {
		boolean result;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE, as on a device
		// without a phone radio, hides the ringtone item and blocks setting a ringtone.
		result = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

	/**
	 * True when the service holds a list that matches this screen's, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingOurPlaylist() {
		boolean result;
		result = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
		return result;
	}

	/**
	 * True only when the cache service is bound, the url is non-empty, and a file exists at the
	 * path the service assigns to that url.
	 */
	private boolean isCached(String url) {
		return (audioCacheService != null) && (url != null) && (url.length() > 0)
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * True for any non-null url that differs from lastBadHtml; with lastBadHtml null, every
	 * non-null url counts as new.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is running and the
	 * service holds this screen's list, so a service playing another screen's list still shows
	 * play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean enabled = playing && isPlayingOurPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enabled) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enabled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(MENUGROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENUGROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENUGROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENUGROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENUGROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(MENUGROUP_CACHE_ONLY, position, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(MENUGROUP_DELETE_CACHED_COPY, position, Menu.NONE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the action and track first, because the dialog listeners and
	 * onRequestPermissionsResult read them later. There are three routes: when permission is
	 * already granted the ringtone is set at once; when a rationale is due a confirm dialog asks
	 * first; otherwise the system request is made with the menu group as its code.
	 */
	private void requestFileSavePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The same listener serves both buttons, so anything other than OK
							// clears the pending action.
							case DialogInterface.BUTTON_POSITIVE:
								// Ask for write permission.
								ActivityCompat.requestPermissions(Audio276496.this, new String[]{
										"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Permission is already held, so the action runs now. Codes other than the three sound
			// groups do nothing here, and the pending values are cleared in every case.
			switch (requestCode) {
				case MENUGROUP_SET_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENUGROUP_SET_NOTIFICATION_SOUND:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENUGROUP_SET_ALARM_SOUND:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MENUGROUP_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENUGROUP_SET_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENUGROUP_SET_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including ones passed on to super, so a stale track
		// index never reaches a later grant.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows a confirm dialog; OK opens the system write-settings screen for this package under
	 * REQUEST_WRITE_SETTINGS, and onActivityResult continues into requestFileSavePermission once
	 * the grant is present.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.galrimex.ost.boruto.full.mp3"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony for a ringtone. Each failure shows a toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the ringtone type, and reports
	 * back by broadcast.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted, and every caller in this class passes one
	 * of them; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Text for each section of the track-info dialog. The values are saved and restored with the
	 * instance state, so a dialog recreated after rotation can be refilled without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * pendingTrack is the track whose info is being fetched; onPrepareDialog reads it to start a
	 * task, and a restored value makes onCreate treat the info dialog as restoring.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write from any thread is visible to hasNewHtml on the UI thread; it
	 * is saved under the key "LastBad7Html", which onCreate must read back under the same name.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;

	/**
	 * Layout inflated for DIALOG_TRACK_INFO; onPrepareDialog fills its views and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		// The metadata is compared by reference with its empty instance, so only real metadata
		// adds the stream title and the status block. For example, item title "Radio" with stream
		// title "Song" becomes "Radio", a blank line, then "Song".
		if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
			String nl = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + metadata.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline, current and unique listeners, peak listeners,
			// maximum listeners and bitrate, joined with the platform line separator.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(nl)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(nl)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(nl)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(nl)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied, so onPrepareDialog hides those three sections
		// for info filled here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state right away, then posts the dialog work to the handler, so it runs on
	 * the UI thread even when a background task's listener calls it. The progress dialog is
	 * removed before the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					// A newly shown dialog starts at the top; only a dialog restored after
					// recreation uses a saved scroll position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.url);
				}
			});
		}
	}

	void resetTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio276496_activity_title);
    		
		// The music controls are inflated into the stub before any lookup below. With NO_ID the
		// inflated view keeps the id from its own layout instead of taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
    			
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
    		
		// Play, pause, previous, next, shuffle and repeat all route to this activity's onClick,
		// which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an unresolved id, so the lookup happens once per instance.
		if (appNameResId == -1) {
			appNameResId = AppUtil.getAppNameResId(this);
		}

		boolean restoredTrackInfo = false;
		// The keys read here mirror those written in onSaveInstanceState; restoredTrackInfo is
		// true when the info dialog was open or its fetch was still pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoredTrackInfo = showingTrackInfo || (pendingTrack != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title text is shown again at once, before the service reconnects and sends
			// fresh text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch asks for track 0; a restored activity keeps what the service does.
		refreshPending = savedInstanceState == null;
		// Unless the manager is still loading or expanding, an expandable playlist is fetched
		// through the manager service and a fixed one is built straight from resources.
		boolean managerBusy = Audio276496_PlaylistManager.isLoadingOrExpanding(this);
		// The playlist is only examined when the manager is idle; a busy manager will answer with
		// a broadcast that PlaylistManagerReceiver handles.
		if (!managerBusy) {
			// If there was no saved playlist, get the files from the resource array.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio276496_track_types, R.array.Audio276496_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long expirationMillis;
				// A normal start accepts a saved list up to a day old, while an activity restoring
				// a track-info dialog asks with a maximum age of 0.
				if (!showingTrackInfo && !restoredTrackInfo) {
					expirationMillis = DateUtils.DAY_IN_MILLIS;
				} else {
					expirationMillis = 0L;
				}
				requestPlaylistLoad(expirationMillis);
			} else {
				// A fixed list is built at once from the parallel file, title, description and
				// type arrays, with the saved shuffle and repeat modes. refreshPlaylistView then
				// shows it and may start track 0 if the service is already bound.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio276496" + "/playlist_746116_495624_276496";
				Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
						R.array.Audio276496_track_files,
						R.array.Audio276496_track_titles,
						R.array.Audio276496_track_descriptions,
						R.array.Audio276496_track_types);
				loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// Only a fresh launch decides here whether the refresh action appears; a restored
			// instance keeps the flags it read from its saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio276496_track_types, R.array.Audio276496_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner is requested while the manager is still expanding; until the menu exists
			// it is only recorded in progressPending.
			if (Audio276496_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take its colors from the toolbar theme, since no swatch
		// color has arrived yet.
		applyToolbarTheme(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here must match those onCreate reads back.
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live scroll view only while the info dialog shows;
		// otherwise no value is written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case DIALOG_TRACK_INFO:
				View layout = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				trackInfoView = layout;
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(layout)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and removes the dialog,
				// so the next showDialog builds a fresh one; when no task is running, the cancel
				// does nothing else.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each of the artist, album, year, metadata and description sections, with its
			// heading, rule and text, is shown only when its text is non-empty, and hidden
			// otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or missing title shows the track_has_no_title string instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll position is restored only when a description exists,
						// because that branch is where the scroll view is looked up.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once the layout is done.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog starts the fetch for pendingTrack. Live streams fetch
			// their page unless the url equals lastBadHtml, in which case basic info is shown at
			// once. Asset tracks are read through an asset file descriptor, and other tracks
			// through a metadata task on their url.
			AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (hasNewHtml(track.url)) {
						pendingTrack = track;
						TrackResultListener listener = new TrackResultListener(this, track);
						HtmlFetchTask task = new HtmlFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{track.url});
					} else {
						showTrackInfo(track, ShoutcastMetadata.empty());
					}
				} else {
					pendingTrack = track;
					TrackInfoReceiver listener = new TrackInfoReceiver(this, track);
					if (track.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String url = track.url;
							// A dialog restored after a rotation may come before the playlist; its
							// folder is this screen's.
							String folder = (playlist != null) ? playlist.folder : "Audio276496/playlist_746116_495624_276496";
							// Joins folder and url with "/" unless the folder is null or empty.
							// For example, folder "music" and url "a.mp3" give "music/a.mp3".
							String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// A missing asset clears the pending state and shows the basic info
							// through a posted runnable instead of leaving the progress dialog
							// open.
							e.printStackTrace();
							// The missing asset clears the pending state and shows the basic info
							// through a posted runnable, so the progress dialog does not stay
							// open.
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, track));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{track.url});
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel, so callers switch on the button value; dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share action is pinned to the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for lists that can be refreshed. A spinner requested
		// before the menu existed is started here now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked shuffle and repeat items are recomputed from the saved preferences each time
		// the menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				switch (getRepeatMode()) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The list's scroll position is saved before the list is rebuilt, so
				// refreshPlaylistView can scroll back to it.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
				
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
				
			case R.id.share: {
				// With a prepared service, the text is "listening to" plus the now-playing title,
				// followed by the current item's url when it has a link. Otherwise the playlist's
				// current item label is used, and the app name is the fallback when both are
				// empty.
				String intentText = "";
				if ((audioService != null)
						&& audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null)
					&& (trackTitle.length() > 0)
					&& (! trackTitle.equals(getString(R.string.no_track)))) {
						intentText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasLink()) {
						if (intentText.length() > 0) {
							intentText += " ";
						}
						intentText += currentItem.url;
					}
				} else {
					if ((playlist != null)
				    && (playlist.getCurrentIndex() != -1)) {
						AudioItem currentItem = playlist.getCurrentItem();
						intentText = getTrackLabel(currentItem);
					}
				}
				
				if (intentText.length() == 0) {
					// No selected item.
					intentText = getString(R.string.listening_to, AppUtil.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, intentText);
				startActivity(shareIntent);
				consumed = true;
				break;
			}
				
			case R.id.stop: {
				// Stop playback.
				if (audioService != null) {
					// Playback is stopped by sending the service its own stop action, not by a
					// direct call.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			}
				
			// The shuffle cases leave consumed false, so the item also reaches
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
				
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
				
			case R.id.repeat_mode_off: {
				// Repeat items count as handled only when a playlist exists, although
				// setRepeatMode could also run without one.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
				
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
				
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
				
			default: {
				
			}

		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean consumed;
		// The item id is the track position set in onCreateTrackContextMenu; -1 marks an item that
		// is not a track action and goes to super.
		int index = menuItem.getItemId();
		if (index != -1) {
			switch (menuItem.getGroupId()) {
				case MENUGROUP_TRACK_INFO:
					if ((playlist != null)) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.type.isLiveStream();
							// pendingTrack must be set before showDialog, because onPrepareDialog
							// reads it to choose and start the fetch task.
							pendingTrack = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
						
				case MENUGROUP_SET_RINGTONE:
					if (ringtoneMenuEnabled) {
						// The chain asks for write-settings access first and storage access
						// second; setRingtone runs only after both are held.
						if (canWriteSettings()) {
							requestFileSavePermission(MENUGROUP_SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(MENUGROUP_SET_RINGTONE, index);
						}
					}
					break;
						
				case MENUGROUP_SET_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestFileSavePermission(MENUGROUP_SET_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettingsPermission(MENUGROUP_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
						
				case MENUGROUP_SET_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestFileSavePermission(MENUGROUP_SET_ALARM_SOUND, index);
						} else {
							requestWriteSettingsPermission(MENUGROUP_SET_ALARM_SOUND, index);
						}
					}
					break;
						
				case MENUGROUP_SHARE:
					if (shareMenuEnabled) {
						// A missing item or playlist shows a toast, and no share intent is
						// started.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String audioLabel = getTrackLabel(item);
								if (audioLabel.length() == 0) {
									// No selected item.
									audioLabel = getString(R.string.listening_to, AppUtil.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, audioLabel);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
						
				// Downloads with auto-play are requested, and CACHE_ONLY below without it, through
				// the bound cache service. When the service is not bound, the same request is sent
				// as a DOWNLOAD intent with FROM_URI and AUTOPLAY extras.
				case MENUGROUP_CACHE_NOW:
					if ((playlist != null)) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (item.isCacheable() && (! item.type.isLiveStream())) {
								if (audioCacheService != null) {
									audioCacheService.download(item.url, false, true);
								} else {
									Intent cacheIntent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", item.url);
									cacheIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
						
				case MENUGROUP_CACHE_ONLY:
					if ((playlist != null)) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (item.isCacheable() && (! item.type.isLiveStream())) {
								if (audioCacheService != null) {
									audioCacheService.download(item.url, false, false);
								} else {
									Intent cacheIntent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", item.url);
									cacheIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
						
				case MENUGROUP_CANCEL_DOWNLOADS:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								audioCacheService.cancelDownload(item.url);
							}
						}
					}
					break;
						
				case MENUGROUP_PLAY_CACHED:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
						
				case MENUGROUP_PLAY_NOT_CACHED:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
						
				// Pause is toggled only when the chosen row is the current track of the list the
				// service holds; other rows do nothing.
				case MENUGROUP_TOGGLE_PAUSE:
					if (audioService != null) {
						if ((playlist != null)
						&& playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;
						
				case MENUGROUP_STOP:
					if (audioService != null) {
						if ((playlist != null)
						&& playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								// Stop playback.
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;
						
				// For the track playing from this list, playback is rewound to 0 and its cache
				// progress reset; for any other row only the cache progress is reset, and only
				// when the cache service is bound.
				case MENUGROUP_REMOVE_CACHED_COPY:
					if ((audioService != null) && (playlist != null)) {
						boolean shouldRefresh = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							// Stop playback.
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.urlAt(index), 0);
							}
							shouldRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.urlAt(index), 0);
							shouldRefresh = true;
						}
						if (shouldRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
						
				case MENUGROUP_DELETE_CACHED_COPY:
					if ((playlist != null)) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.url);
							} else {
								Intent cacheIntent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", item.url);
								startService(cacheIntent);
							}
						}
					}
					break;
						
				default:
					return super.onContextItemSelected(menuItem);
				
			}
			// Every known group counts as consumed, even when its checks did nothing; unknown
			// groups have already returned super's result.
			consumed = true;
		} else {
			consumed = super.onContextItemSelected(menuItem);
		}

		return consumed;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestFileSavePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * needRefreshAction decides whether the refresh item stays in the menu, progressPending
	 * records a spinner requested while no item existed, and playlistExpandable marks a list
	 * managed by the playlist manager; all three survive recreation through the instance state.
	 */
	private boolean needRefreshAction;
	private boolean progressPending;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	private void savePlaylist() {
		Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.action.SAVE", null, this, Audio276496_PlaylistManager.class);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio276496_playlist.json");

		// The list is handed over through the manager's static setter before the SAVE intent is
		// started, so the service finds it when the intent arrives.
		Audio276496_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Records the first fully visible row, or 0 when none is, together with the playback
			// state and current index, in this activity's preferences; refreshPlaylistView reads
			// listIndex back.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always pushes this screen's list to the service and plays its current
					// index, or index 0 without a list, so it also takes over from another screen.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service holds this list, previous and next are sent to it; otherwise
				// only the list's selection moves and the rows redraw, without starting playback.
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
						
					default:
						break;
						
				}
			}
		}
	}

	private void setStatusText(String text) {
		// The text is stored even when the view is not found yet, and the view is looked up lazily
		// and cached.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The index is stored on the playlist first, and the item is then read through the
			// adapter; with no adapter or no item at that position nothing is sent to the service.
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				audioService.setAutoPlay(false);
				// The same play intent starts the service and, when not yet bound, binds to it, so
				// onServiceConnected runs and wires the seek bar.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes setupSeekBar's null check pull the
				// now-playing text from the service once.
				trackTitleView = null;
				if (! serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					setupSeekBar();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void	onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Hands newPlaylist to the service while keeping its place. A service holding a non-matching
	 * list is left alone. A service holding another matching instance passes on its current index
	 * if that index still points at the playing item; otherwise the playing item is found in
	 * newPlaylist by item and then by url. For example, a playing item that has moved to index 5
	 * makes 5 current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// The callers assign playlist to newPlaylist first, so this skips the index
				// carry-over only when the service already holds that very instance.
				if (! currentPlaylist.isSameInstance(playlist)) {
					if (! currentPlaylist.matches(newPlaylist)) {
						// Not the playlist that the service is playing.
						return;
					}

					int currentIndex = currentPlaylist.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Get the index from the new playlist.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied onto the new list whenever the service
				// held any list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Adopts the list the manager delivers: LOADED and EXPANDED apply the saved modes, sync the
	 * service, redraw and update the indicators. NOT_LOADED falls back to expanding from
	 * resources, and an ERROR for expanding only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void	onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceTakesList is worked out against the old playlist, before it is replaced below. It
				// is true when the service has no list or holds a matching one.
				boolean serviceTakesList = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio276496_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The adopted list is written back through the manager with the modes just
					// applied.
					savePlaylist();
					if (serviceTakesList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					setupSeekBar();
					if (audioService != null) {
						if (isPlayingOurPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Worked out against the old list in the same way as for PLAYLIST_LOADED; no save
				// is sent here, because expandPlaylist asks the manager to save after expanding.
				boolean serviceTakesList = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio276496_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceTakesList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
							
						default:
							break;
							
					}
				}
			}
		}

	}

	private PlaylistManagerReceiver playlistReceiver;
	private void setupSeekBar() {
		// Looked up again on every call because onStop clears it. The bar is disabled unless the
		// service holds this screen's list.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || (! isPlayingOurPlaylist())) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's maximum is the track duration, so progress and position share
					// units; a position or duration of -1 shows "0:00".
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setStatusText(audioService.getNowPlayingText());
					}
					
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int trackDuration = audioService.getDuration();
					if (trackDuration != -1) {
						setTotalTimeText(TimeFormatter.format(trackDuration));
					} else {
						setTotalTimeText("0:00");
					}
					
					// The updater is posted only while playing, and it reposts itself every 1000
					// ms until playback stops.
					if (audioService.isPlaying()) {
						// Keep the position updated while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
					
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this list; the
						// label follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
					
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int newPosition = audioService.getPosition();
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					} else {
						seekBar.setProgress(newPosition);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Keep the position updated while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
		
	};

	/**
	 * Builds a list carrying only the folder and modes, stores it on the manager through its
	 * static setter, and sends the resource array ids and file name with SAVE_AFTER_EXPANDING. The
	 * answer arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276496_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.folder = "Audio276496/playlist_746116_495624_276496";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		Audio276496_PlaylistManager.setPlaylist(playlist);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276496_track_files);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276496_track_titles);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276496_track_descriptions);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276496_track_types);
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio276496_playlist.json");
		intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The adapter is created once with this activity as its listeners; later calls only
			// swap its playlist.
			if (adapter == null) {
				adapter = new PlaylistAdapter(Audio276496.this,
					Audio276496.this,
					Audio276496.this,
					playlist,
					R.layout.audio_list_row_audio276496);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls back to the row saved by saveListState, or to the top when none was
				// saved.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// The fresh-launch request from onCreate fires here when the service is already bound:
			// track 0 starts when the service is stopped, or when it is paused on another list.
			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean serviceHasOurList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!serviceHasOurList))) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Asks the manager to load the saved list file no older than the given age; it answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long expiration) {
		Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.action.LOAD", null, this, Audio276496_PlaylistManager.class);

		intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio276496_playlist.json");

		intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);

		startService(intent);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Shuffle on is tinted with the accent color and keeps the current icon, while
			// sequential restores the shuffle icon with the secondary tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon
			// with the accent tint, and OFF uses the secondary tint.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage) {
		// Our list is shuffled right away. The service's list is shuffled only when its order
		// differs from ours, so a shared instance is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = (playlist != null) ? (! audioPlaylist.hasSameOrder(playlist)) : true;
				if (needsShuffle) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(value);

		// The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads first; menu
		// callers pass a null message, so they get no toast.
		SharedPreferences prefs = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", value.name());
				edit.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
		// The service, our list, the indicator and the REPEAT_MODE preference are updated in turn,
		// so getRepeatMode returns the new value next time.
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}

		if (playlist != null) {
			playlist.repeatMode = value;
		}

		updateRepeatIndicator(value);

		SharedPreferences prefs = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", value.name());
				edit.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Builds "title (album, artist, year) url", leaving out empty parts. An item with no title
	 * falls back to its url. The result is wrapped in the listening_to string; a null item, or one
	 * with neither title nor url, gives an empty text, so the caller's fallback applies.
	 */
	private String getTrackLabel(AudioItem item) {
		// For example, title "Song" with artist "Band" and no album or year gives "Song (Band)",
		// followed by the url when the item has a link.
		String audioLabel = "";
		if (item != null) {
			if ((item.title != null)
					&& (item.title.length() > 0)) {
				audioLabel = item.title;

				String album = item.album;
				String contributingArtists = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (contributingArtists != null) && (contributingArtists.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					audioLabel += " (";
					if (hasAlbum) {
						audioLabel += album;
						if (hasArtist) {
							audioLabel += ", " + contributingArtists;
						}
						if (hasYear) {
							audioLabel += ", " + year;
						}
					} else if (hasArtist) {
						audioLabel += contributingArtists;
						if (hasYear) {
							audioLabel += ", " + year;
						}
					} else if (hasYear) {
						audioLabel += year;
					}
					audioLabel += ")";
				}

				if (item.hasLink()) {
					if (audioLabel.length() > 0) {
						audioLabel += " ";
					}
					audioLabel += item.url;
				}
			} else if ((item.url != null) && (item.url.length() > 0)) {
				audioLabel = item.url;
			}
		}

		audioLabel = (audioLabel.length() == 0) ? "" : getString(R.string.listening_to, audioLabel);

		return audioLabel;
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the one being shown
	 * instead of queueing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = parentChecker.isReachable(this, "material");
		return result;
	}

	private void applyToolbarTheme(int textColor) {
		// -1 takes the accent from the toolbar theme's text color when that attribute resolves;
		// otherwise the given color is used. secondaryTint then comes from the theme's accent,
		// falling back to accentColor.
		if (textColor == -1) {
			int toolbarTheme = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeAttributes.getTextColor(ThemeAttributes.getStyledAttributes(this, toolbarTheme));
			}
		} else {
			accentColor = textColor;
		}
		secondaryTint = accentColor;
		int toolbarTheme = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryTint = ThemeAttributes.getAccentColor(ThemeAttributes.getStyledAttributes(this, toolbarTheme), accentColor);
		}

		// Play, pause, previous, next and the time and title labels use accentColor, while the
		// shuffle and repeat indicators use secondaryTint.
		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView prevButtonView = (ImageView)findViewById(R.id.prev);
		if (prevButtonView != null) {
			prevButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButtonView = (ImageView)findViewById(R.id.next);
		if (nextButtonView != null) {
			nextButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences on each start.
		playMode = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor a bind is pending; the START action and PLAYER_TYPE 0
		// go along with the bind intent.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start, because onStop unregisters it and clears the
		// field.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio276496.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		setupSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For a manager-backed list, a status of EXPANDED re-expands from resources and SAVED
		// reloads the saved file with a one-day age limit; other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio276496_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and track state each time the screen leaves the front.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && (! Audio276496_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even while a bind is still pending, because bindService has already registered
		// the connection.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are cleared, so the lookups after the next start use fresh references,
		// and the progress updater stops rescheduling.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running track-info fetch is cancelled and the service reference dropped, so late
		// callbacks find no pending track.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls' background unchanged, but the text color is still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void startRefreshAnimation() {
		// Without a menu item, the request is stored in progressPending, and onCreateOptionsMenu
		// starts the spinner once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears progressPending even when there is no item, so a later menu does not start a
		// spinner.
		progressPending = false;
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

}
