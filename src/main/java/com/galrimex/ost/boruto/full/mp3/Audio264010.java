/*
 * Runs a playlist screen that builds or loads a track list, binds to AudioService, and turns
 * button taps, list taps and context-menu picks into service intents or direct calls on the bound
 * AudioService and AudioCacheService. Playlists that need expanding go through
 * Audio264010_PlaylistManager: onCreate and onRestart ask it to load or expand, its broadcasts
 * hand the result back through its static current playlist, and onStop asks it to save. Shuffle
 * and repeat modes are kept in a shared preferences file and pushed to both the local playlist and
 * the service playlist. Setting a ringtone, notification or alarm sound chains a write-settings
 * check, a storage permission check and a start of SetRingtoneService. That request is carried
 * across the callbacks in pendingRequest and pendingIndex.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.Manifest;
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
import android.content.res.Resources;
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

import com.galrimex.ost.boruto.full.mp3.AudioService.PlaybackState;
import com.galrimex.ost.boruto.full.mp3.CacheItem.CacheState;
import com.galrimex.ost.boruto.full.mp3.Playlist.ExpandMode;
import com.galrimex.ost.boruto.full.mp3.Playlist.RepeatMode;
import com.galrimex.ost.boruto.full.mp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows one playlist, drives AudioService through start-service intents, and mirrors
 * its state from broadcasts. Playback controls and cache status only follow the service while the
 * shown playlist matches the service playlist.
 */
public class Audio264010 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
     * AppUtil, and both share paths use it for their fallback "listening to" text.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * True only on a fresh launch with no saved state. Whichever of onServiceConnected and
     * refreshAdapter first sees both a playlist and a service may start track 0 and then clears
     * the flag, so the automatic start happens at most once per launch.
     */
    private boolean initialLoad;
    /**
     * Compared by isNewBadHtml against a live stream URL; when they are equal the track info path
     * shows empty metadata instead of fetching HTML. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded through the playlist manager; onStop then saves
     * the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private static boolean firstRun = true;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private boolean retaining;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * True while the track info dialog (id 2) is meant to be on screen; it is saved with the
     * instance state so a restored dialog is refilled in onPrepareDialog, and is cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info the progress dialog (id 3) is fetching; it is saved as a parcelable, so
     * after a restore onPrepareDialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the options menu keeps its refresh item; equals playlistExpandable on a fresh launch
     * and is saved with the instance state.
     */
    private boolean refreshAction;
    /**
     * Set when startProgress runs before the options menu exists; onCreateOptionsMenu replays the
     * spinner once refreshItem is found.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound; -1 means no
     * request is waiting. The pair outlives the rationale dialog, the system write-settings screen
     * and the permission prompt, and every exit path resets both to -1.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;
    /**
     * Vertical scroll of the description in the track info dialog, restored after the dialog is
     * laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text put in the track title view, kept even when the view is absent so it can be saved
     * and compared against the no_track placeholder.
     */
    private String statusText;
    /**
     * Text color for the playback buttons and time labels; applyToolbarColor replaces both this
     * and tintColor, and tintColor paints the shuffle and repeat indicators while they are off.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called. onStart therefore does not bind twice while a connection is still
     * pending, and onStop unbinds even when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;
    private static final String ACTIVITY_TYPE = "Audio";
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created on first use and reused, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Gate which context-menu entries are added and which menu choices are acted on.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick to alternate the current-time label between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, which is
     * where the dialog and view work from the track info callbacks ends up.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ignores every broadcast while isPlayingCurrent is false, so playback of another playlist
     * does not move this screen's seek bar, buttons or status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrent())
            {
                if ("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String value = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.STATE");
                    intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a name that PlaybackState does not define, and throws
                    // NullPointerException when the state extra is missing.
                    PlaybackState state = PlaybackState.valueOf(value);
                    switch (state)
                    {
                    case Preparing:
                        // Preparing shows the now-playing text and the pause button, stops the
                        // blink, and forces the time label visible because the last blink tick may
                        // have hidden it.
                        if (audioService != null)
                        {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a broadcast received afterwards looks
                        // the bar up again.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the status line on stop unless it already shows the no_track
                        // placeholder, which is left in place.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads the new duration and position and, while playing,
                        // posts progressUpdater again to resume the one-second refresh.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink on the time label; the
                        // Preparing, Stopped and Playing cases stop it again.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // Redraws every row so the list's per-track state matches the new playback
                    // state; recycler is set in onCreate before any receiver is registered.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position uses the same units as the bar's maximum, which
                        // updateSeekBar sets from audioService.getDuration().
                        int position = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track placeholder. When the service
                    // is stopped and a real title is showing, the text becomes blank instead,
                    // matching what the Stopped state case does.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                             audioService.getState() == PlaybackState.Stopped &&
                             statusText != null &&
                             !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                    setStatusText(text);
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.ERROR_MESSAGE");
                    // A missing message leaves the current status text unchanged.
                    if (message != null)
                    {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Every loaded or expanded playlist arrives through
     * Audio264010_PlaylistManager.getCurrentPlaylist rather than as an intent extra.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isSame is worked out before the playlist field is replaced, so it compares the
                // service's playlist with the old local one. A service with no playlist counts as
                // the same, and isSame can only be true when audioService is non-null.
                boolean isSame;
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    isSame = (audioServicePlaylist == null || audioServicePlaylist.matches(playlist));
                }
                else
                {
                    isSame = false;
                }
                // The user's current shuffle and repeat choices from preferences override whatever
                // modes were stored with the loaded playlist.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio264010_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so the loaded list
                    // already carries the service's current track when it is drawn and when
                    // refreshAdapter decides whether to auto-start track 0.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back straight away so the stored copy carries the modes
                    // just applied.
                    savePlaylist();
                    if (isSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service that was attached before the playlist arrived gets its
                    // blink started here, once isPlayingCurrent can be true.
                    if (audioService != null && isPlayingCurrent() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored copy was usable, so the list is built again from the track resources.
                expandPlaylist();
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, except that no save is started here (the expand
                // request already asked for one) and the seek bar is not refreshed. The refresh
                // spinner stops whether or not a playlist came back.
                boolean isSame;
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    isSame = (audioServicePlaylist == null || audioServicePlaylist.matches(playlist));
                }
                else
                {
                    isSame = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio264010_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopProgress();
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // Only ERROR_EXPANDING stops the refresh spinner; any other status leaves it
                    // running.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Brings the cache service's per-URL records in line with the files on storage and with what
     * the audio service is playing. The activity field must be set before execute, since
     * doInBackground reads the activity's playlist and services from the background thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio264010 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // downloadCache says whether storage can hold cache files and resumeAll whether
                // queued downloads may start; both come from NetworkState.
                boolean downloadCache = NetworkState.isStorageReady();
                boolean resumeAll = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When this playlist is not the one playing, currentItem is AudioItem.empty(),
                    // which gives isSameTrack a placeholder to compare against.
                    boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isSame = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked downloaded is cleared when storage is not ready
                                // or its file is gone. For example, with storage ready and the
                                // cached file deleted, the record's downloaded flag becomes false
                                // and changed becomes true.
                                if (cacheItem.downloaded && !(downloadCache && activity.isCacheFilePresent(url)))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued records are resumed only when downloads are allowed, and
                                // only for cacheable items that are not live streams.
                                if (resumeAll && state == CacheState.QUEUED)
                                {
                                    if (item.isCacheable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            activity.cacheService.download(item.url, false, false);
                                        }
                                    }
                                }
                                else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                                {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!isPlayingCurrent || !isSame)
                                    {
                                        activity.cacheService.setStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs whether or not the cache already holds the URL, so the current
                            // track gets a STREAMING, PLAYING or PAUSED record from the live
                            // service state.
                            if (isPlayingCurrent && isSame)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the downloaded flags are checked; playing
                    // states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded && !(downloadCache && activity.isCacheFilePresent(url)))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when a record changed and the task was not cancelled in the
            // meantime; onStop cancels it.
            Boolean changed = (Boolean)result;
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recycler != null)
                    {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the AudioService binding requested in onStart or playTrack and reconciles the
     * service's playlist with the one this screen shows.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Starts the blink for any paused service before the playlist checks that follow.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks is handed this playlist with autoplay off, so it
                // holds the list without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // On a fresh launch, not a restore, the first track starts once the service is
                // connected, unless a track plays or one of this playlist is paused.
                if (initialLoad)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // Repaints both indicators once the service is attached, from the modes stored in
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own record file.
            cacheService.selectFile("Audio264010_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Makes the current time flash while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // BlinkTimer runs this repeatedly between start and stop. Because a tick may leave the
            // label hidden, every caller that stops the timer also makes the label visible.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service, then posts itself again one second
     * later only while the service is playing; the loop ends by not reposting. A position of -1
     * means unknown, and the bar clamps it to 0 while the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio264010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the screens that count as this one's parent, read from a string array
     * resource by the superclass.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Answered by the shared checker for the "material" style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A vibrant value of -1 means no swatch, so the control bar keeps its background; a textColor
     * of -1 makes applyToolbarColor fall back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor)
    {
        if (vibrant != -1)
        {
            toolbarColor = vibrant;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text "title (artist, album, year)", leaving out absent parts and their
     * commas. Example: title "Song" with year "2000" only gives "Song (2000)". Without a title the
     * URL is used alone. The result is wrapped in the listening_to string; a null item, or one
     * with neither title nor URL, gives an empty text, so the caller's fallback applies.
     */
    private String formatNowPlaying(AudioItem currentItem)
    {
        String text = "";
        if (currentItem != null)
        {
            String title = currentItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // For an item with a link, the URL follows the title part after a space, giving
                // "Song (2000) " plus the url.
                if (currentItem.hasLink())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += currentItem.url;
                }
            }
            else
            {
                if (currentItem.url != null && currentItem.url.length() > 0)
                {
                    text = currentItem.url;
                }
            }
        }
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Gate for every service-driven change on this screen: true only when a service is attached
     * and its playlist matches the one shown.
     */
    private boolean isPlayingCurrent()
    {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M no runtime grant exists for writing system settings, so the check passes;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony()
    {
        boolean isPhone = true;
        // Without a TelephonyManager the device is treated as a phone; otherwise any phone type
        // except PHONE_TYPE_NONE counts.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            isPhone = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    private boolean isCacheFilePresent(String url)
    {
        // Without a bound cache service, or for an empty URL, the file counts as absent, which
        // makes CacheSyncTask clear the record's downloaded flag.
        return cacheService != null && url != null && url.length() > 0 &&
               new File(cacheService.getFilePath(url)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettings passes to the system write-settings screen.
        // The result code is ignored because the grant is checked again directly; if it was given,
        // the pending request goes on to the storage permission step, otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingIndex != -1)
                {
                    checkStoragePermission(pendingRequest, pendingIndex);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Maps a RingtoneManager type to its label for error messages; any other type throws, and the
     * callers only pass the three RingtoneManager types.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel = null;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Needs mounted external storage. Live streams are refused for every type, and a ringtone is
     * refused on a device without telephony, while notification and alarm sounds are still allowed
     * there; the work itself is done by SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            Resources res = getResources();
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.isValidIndex(index) ?
                                         playlist.getItem(index) :
                                         null;
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        String typeLabel = getTypeLabel(type);
                        String message = res.getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        String message = res.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    String message = res.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = res.getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Resources res = getResources();
            String typeLabel = getTypeLabel(type);
            String message = res.getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request first, because both the rationale dialog and the system prompt answer
     * later. With the permission already granted it runs straight away: code 1 sets a ringtone, 2
     * a notification sound, 3 an alarm sound, and the pending pair is cleared.
     */
    private void checkStoragePermission(final int request, int index)
    {
        pendingRequest = request;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The rationale path requests with pendingRequest, which still
                                    // holds the code recorded above unless a later request
                                    // replaced it.
                                    ActivityCompat.requestPermissions
                                            (Audio264010.this,
                                             new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                             pendingRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequest = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions
                        (this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
            }
        }
        else
        {
            switch (request)
            {
            case 1:
            {
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
            }
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play hands the local playlist to the service before the PLAY intent, so the service
            // plays this screen's list at its current index, or index 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While this playlist is playing, previous and next go to the service. Otherwise
                // they move only the local playlist's cursor and redraw the list, without starting
                // playback.
                if (isPlayingCurrent())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Resources res = getResources();
                    String message = res.getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrent())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Resources res = getResources();
                    String message = res.getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between two states; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, each with a toast naming the new mode.
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int index)
    {
        // RecyclerView.NO_POSITION is -1, so a tap on a row whose adapter position is gone is
        // ignored.
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item id carries the track index and the group id the action: 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share, 6 track info, 12 download, 19 delete.
     * onContextItemSelected also handles groups 11 and 13 to 18, which this menu does not add.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on a device with telephony, matching the refusal
            // in setRingtone.
            if (showRingtoneMenu && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download and delete appear only for cacheable tracks that are not live streams.
            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
            {
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        int index = item.getItemId();
        // The item id is the track index; NO_POSITION means the item is not one of the track
        // entries, so the superclass handles it.
        if (index != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
            case 1:
            {
                // Groups 1 to 3 go through the write-settings grant first; only once it is held
                // does the storage permission step run.
                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2:
            {
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3:
            {
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4:
            {
                Intent intent = null;
                if (showShareMenu)
                {
                    if (playlist != null)
                    {
                        // getItem is called here without the isValidIndex check used when the menu
                        // was built.
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String text = formatNowPlaying(selectedItem);
                            if (text.length() == 0)
                            {
                                String appName = AppUtil.getAppName(this, appNameResId);
                                text = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Resources res = getResources();
                            String message = res.getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Resources res = getResources();
                        String message = res.getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
                break;
            }
            case 6:
            {
                // Shows the progress dialog; its onPrepareDialog starts the info fetch for
                // pendingTrackItem.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        // Downloads with autoplay on. When the cache service is not bound, the
                        // same request is sent as a DOWNLOAD intent to AudioCacheService.
                        if (cacheService != null)
                        {
                            cacheService.download(trackItem.url, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", trackItem.url);
                            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(trackItem.url, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", trackItem.url);
                            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        cacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            }
            case 14:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause and stop act only on the current track of the playlist that the service is
                // playing; for any other row nothing happens.
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean rewound;
                    // Rewinding the current track seeks the service to 0 and resets the stored
                    // cache progress; for another track only the cache progress is reset. Without
                    // a cache service and without a match nothing changes, and the list is not
                    // redrawn.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.urlAt(index), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.urlAt(index), 0);
                        rewound = true;
                    }
                    else
                    {
                        rewound = false;
                    }
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(trackItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DELETE", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
            }
            // Every listed group counts as handled even when its show flag is off and nothing was
            // done.
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Records the request, then offers to open the system write-settings screen for this app with
     * request code 50, so the answer comes back through onActivityResult.
     */
    private void requestWriteSettings(int request, int index)
    {
        pendingRequest = request;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galrimex.ost.boruto.full.mp3"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio264010_activity_title);
        // Inflates the control bar into the stub; NO_ID is set as the inflated id, and the bar is
        // hidden when inflation gives no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own ids.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appNameResId == -1)
        {
            appNameResId = AppUtil.getAppNameResId(this);
        }
        boolean trackInfoPending = false;
        // Restores dialog, status and menu state. statusText is written to the title view at once,
        // since service broadcasts only update it once a service is attached.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // initialLoad must be set before any playlist is applied, because refreshAdapter reads it
        // when the resource-built list is shown below.
        initialLoad = savedInstanceState == null;
        // The manager is already at work, for example after a rotation, so no new request is made.
        // A fresh launch still works out whether the list is expandable, and the spinner is
        // resumed if an expansion is running.
        if (Audio264010_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    refreshAction =
                        Playlist.isExpandable(this,
                                              R.array.Audio264010_track_types,
                                              R.array.Audio264010_track_files);
            }
            if (Audio264010_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio264010_track_types,
                                                       R.array.Audio264010_track_files);
            if (playlistExpandable)
            {
                refreshAction = true;
                // One day, or any age while track info is involved
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoPending)
                {
                    // A maxAge of 0 accepts a saved copy of any age.
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that needs no expanding is built synchronously from the track resources
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio264010/playlist_746116_495624_264010";
                Playlist.PlaylistBuilder resourceBuilder =
                        builder.fromResources(this,
                                              R.array.Audio264010_track_files,
                                              R.array.Audio264010_track_titles,
                                              R.array.Audio264010_track_descriptions,
                                              R.array.Audio264010_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the text color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: the system calls this once per id until removeDialog, and onPrepareDialog
     * on every showDialog. Id 2 is the track info sheet and id 3 the indeterminate fetch progress.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        }
        case 3:
        {
            ProgressDialog progressDlg = new ProgressDialog(this);
            dialog = progressDlg;
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress stops the fetch and removes the dialog, so the next
                    // request builds and prepares it again.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }
        default:
        {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }

    private void savePlaylist()
    {
        // The intent carries only the file name; the playlist itself goes through the manager's
        // static holder, which must be set before the service starts.
        Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.action.SAVE", null,
                                   this, Audio264010_PlaylistManager.class);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio264010_playlist.json");
        Audio264010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It scrolls to the
     * row saved under "listIndex" by saveScrollState, and may auto-start track 0 on a fresh launch
     * when a service is attached.
     */
    private void refreshAdapter()
    {
        if (recycler != null)
        {
            if (recycler.getAdapter() == null)
            {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio264010));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (initialLoad && playlist != null && audioService != null)
            {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                // Starts track 0 only when the service is stopped, or is paused on a different
                // playlist; a track already playing anywhere is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is on. If
     * the service holds a different list that does not match, the method returns and the service
     * keeps its own list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.matches(loadedPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only when its item is the service's current
                    // item. For example, if index 3 holds a different track, the loaded list is
                    // searched for the current item, first as an item and then by its url; a
                    // result of -1 fails isValidIndex and leaves the loaded list's index as it
                    // was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state, so rows draw the right
                // play or pause marks.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with its icon; refresh is kept only while
        // refreshAction holds, and a spinner requested earlier starts now that its item exists.
        if (showShareAction)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels any info fetch so its callback cannot post dialogs for a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String message;
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
        {
            // Always answers with the no_current_track toast.
            Resources res = getResources();
            message = res.getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.refresh:
        {
            // The scroll position is saved before the list is rebuilt, so refreshAdapter can
            // return to it.
            saveScrollState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.repeat_mode_all:
        {
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_off:
        {
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single:
        {
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.share:
        {
            message = "";
            // Share text prefers the service's current track, then this playlist's current item,
            // then a line naming the app.
            if (audioService != null && audioService.isPrepared())
            {
                String trackName = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title; the link, if any, is still
                // appended.
                if (trackName != null && trackName.length() > 0 &&
                    !trackName.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasLink())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += currentItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                message = formatNowPlaying(playlist.getCurrentItem());
            }
            if (message.length() == 0)
            {
                String appName = AppUtil.getAppName(this, appNameResId);
                message = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
        {
            // Neither shuffle choice sets handled, so the superclass also sees the item.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.shuffle_mode_on:
        {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private void saveScrollState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row, or 0 when none is fully shown, together with the
            // playback state and current index. commit writes synchronously.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
            {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        saveScrollState();
        // Pairs with onRetainCustomNonConfigurationInstance, which sets the flag when the activity
        // is kept across a configuration change.
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Id 2 fills the track info sheet from the saved strings. Each field with no text hides
        // its heading, rule and value; a missing title shows track_has_no_title instead.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        String noTitle = getString(R.string.track_has_no_title);
                        textView.setText(noTitle);
                    }
                }

                View artistView = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingLineView != null)
                    {
                        artistHeadingLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                    if (artistHeadingLineView != null)
                    {
                        artistHeadingLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumView = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.VISIBLE);
                    }
                    if (albumHeadingLineView != null)
                    {
                        albumHeadingLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                    if (albumHeadingLineView != null)
                    {
                        albumHeadingLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearView = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.VISIBLE);
                    }
                    if (yearHeadingLineView != null)
                    {
                        yearHeadingLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                    if (yearHeadingLineView != null)
                    {
                        yearHeadingLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeadingLineView != null)
                    {
                        shoutcastHeadingLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (shoutcastHeadingLineView != null)
                    {
                        shoutcastHeadingLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeadingLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeadingLineView != null)
                    {
                        descriptionHeadingLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // an immediate scrollTo would act on a view that has no height yet.
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                    if (descriptionHeadingLineView != null)
                    {
                        descriptionHeadingLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Id 3 starts the fetch for pendingTrackItem. Live streams fetch station HTML unless
            // the URL equals lastBadHtml; assets are opened through an AssetFileDescriptor; other
            // tracks have their file metadata read.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String url = item.url;
                    if (isNewBadHtml(url))
                    {
                        pendingTrackItem = item;
                        trackInfoTask = new HtmlFetchTask(new Audio264010_ShoutcastListener(this, item));
                        trackInfoTask.execute(new String[]{ url });
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio264010_TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        trackInfoTask = new AssetTrackInfoTask(listener);
                        try
                        {
                            String url = item.url;
                            // A dialog restored after a rotation may come before the playlist; its
                            // folder is this screen's.
                            String folder = (playlist != null) ? playlist.folder : "Audio264010/playlist_746116_495624_264010";
                            // An empty folder leaves the URL as it is; otherwise the folder is
                            // prefixed, so "x.mp3" in folder "F" opens "F/x.mp3".
                            boolean inSubFolder = folder != null && !"".equals(folder);
                            if (inSubFolder)
                            {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            trackInfoTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // fallback is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio264010_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        trackInfoTask = new FileMetadataTask(listener);
                        trackInfoTask.execute(new String[] { item.url });
                    }
                }
            }
            else
            {
                // A restored progress dialog with no item to fetch posts an error handler instead.
                if (handler != null)
                {
                    handler.post(new Audio264010_TrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the menu items matching the current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                // Only the shuffle choice matching the stored mode is checked; an unknown repeat
                // mode checks the off entry.
                item = (shuffleMode == ShuffleMode.SEQUENTIAL) ?
                        subMenu.findItem(R.id.shuffle_mode_off) :
                        subMenu.findItem(R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode)
                {
                case OFF:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(repeatModeId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 are the ones checkStoragePermission requests with; a denied or empty
        // result, as after a cancelled prompt, does nothing. The pending pair is cleared for every
        // code, including those passed to the superclass.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning to an expandable list reads the manager's last status: EXPANDED rebuilds from
        // resources, SAVED reloads a stored copy up to a day old, and any other status leaves the
        // list alone.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio264010_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingTrackItem is stored only when a fetch is under way, so its key is absent
        // otherwise and onCreate finds null.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the sheet is showing; otherwise the last known
        // value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and autocreate, so the service exists while this screen is
        // visible. The three receivers registered below are created only when null, and onStop
        // unregisters them and sets them back to null.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Looks the bar up on every call because onStop clears the cached reference. The bar is
     * enabled only for the playlist being played, its maximum is the service's duration, and a
     * duration or position of -1 shows "0:00".
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrent())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrack, so the now-playing text is
                    // written then and left alone otherwise.
                    if (titleView == null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouchEvent)
                        {
                            // Only user drags seek; programmatic setProgress calls from the
                            // updater and the receivers pass false and are ignored here.
                            if (fromTouchEvent && audioService != null)
                            {
                                if (isPlayingCurrent())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar)
                        {
                        }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isNewBadHtml(String url)
    {
        // A null URL counts as not new, and so does the URL stored in lastBadHtml; every other URL
        // counts as new.
        boolean isNew = url != null && !url.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Called with the fetched station metadata, or with ShoutcastMetadata.empty() when there is
     * none. The fetch state is cleared at once, and the dialog work is posted to the handler so it
     * runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // With metadata, the title gets the stream title after a blank line, and the
                    // station block lists online state, current and unique listeners, peak,
                    // maximum and bitrate, one per line. With empty metadata only the item title
                    // is shown. Artist, album and year are blank for this path.
                    if (info != null && info != ShoutcastMetadata.empty())
                    {
                        String nlStr = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + nlStr + nlStr + info.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        String online = getString(R.string.metadata_status_online);
                        String offline = getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = (info.online != 0 ? online : offline) + nlStr +
                                currentListeners + nlStr +
                                peakListeners + nlStr +
                                maxListeners + nlStr +
                                bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Clears the fetch state so onSaveInstanceState does not store the item and a restore does not
     * start the fetch again.
     */
    void resetTrackInfoDialog()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
    }

    private void showToast(String text)
    {
        // Null or empty text shows no toast.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int textColor)
    {
        // -1 takes the text color from the toolbar theme; if the theme attribute is missing,
        // textColor keeps its previous value. tintColor is the theme's accent derived from the
        // text color, or the text color itself without a theme.
        if (textColor == -1)
        {
            int themeStyle = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0)
            {
                this.textColor = ThemeAttributes.getTextColor(ThemeAttributes.getStyledAttributes(this, themeStyle));
            }
        }
        else
        {
            this.textColor = textColor;
        }
        tintColor = this.textColor;
        int themeStyle = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyle != 0)
        {
            tintColor = ThemeAttributes.getAccentColor(ThemeAttributes.getStyledAttributes(this, themeStyle), this.textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Shows pause only when the service plays this screen's playlist; playback of another list
        // shows play here.
        isPlaying = isPlaying && isPlayingCurrent();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // Off draws the plain icon in tintColor; ONE_TRACK switches to the repeat-one icon and
            // ALL_TRACKS keeps the plain one, both drawn in textColor.
            switch (repeatMode)
            {
            case OFF:
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK:
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS:
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int colorPrimary = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
                imageView.setColorFilter(colorPrimary);
                imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // SHUFFLE keeps the current drawable and only switches the filter to textColor;
            // SEQUENTIAL and any other mode reset the drawable and use tintColor.
            switch (shuffleMode)
            {
            case SEQUENTIAL:
            {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE:
            {
                imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
            {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // A save is started only for expandable lists and only when the manager is not already
        // saving.
        if (playlistExpandable)
        {
            if (!Audio264010_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was asked for, even if the connection never arrived, and resets
        // both flags so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are cleared so later lookups find them again, and the spinner stops so it
        // does not stay expanded.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void setStatusText(String text)
    {
        // The text is stored even when no title view exists yet, so it survives into the saved
        // state.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    // Deferred until the options menu provides the refresh item
    private void startProgress()
    {
        // With the refresh item present, its action view is expanded as a spinner; progressPending
        // is then false because nothing is left to replay.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void stopProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void loadPlaylist(long maxAge)
    {
        // PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED adopts the stored list and
        // PLAYLIST_NOT_LOADED falls back to expandPlaylist. maxAge is passed in milliseconds, for
        // example 86400000 for one day.
        Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.action.LOAD", null,
                                   this, Audio264010_PlaylistManager.class);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio264010_playlist.json");
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Seeds the manager's static holder with an empty playlist that has this screen's folder,
        // modes and owner, then sends the resource ids to expand from and asks for a save
        // afterwards. The result returns as PLAYLIST_EXPANDED, and the refresh spinner runs until
        // then.
        Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264010.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio264010_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio264010/playlist_746116_495624_264010";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio264010_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264010_track_files);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264010_track_titles);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264010_track_descriptions);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264010_track_types);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio264010_playlist.json");
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        // The stored name decides the mode and defaults to OFF; valueOf throws for a name
        // RepeatMode does not define. The fallbacks to the playlist, the service or OFF apply only
        // when preferences is null.
        SharedPreferences preferences = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            String mode = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(mode);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service and the local playlist, repaints the indicator and
        // stores the name. The menu path passes a null message, so only the button path shows a
        // toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        // Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
        SharedPreferences preferences = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            String mode = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        // Turning shuffle on reorders the local list at once.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE)
                {
                    // The service list is reordered only when its order differs from the local
                    // one. When the service holds the same instance, hasSameOrder matches, so a
                    // list that was just shuffled above is not shuffled twice.
                    boolean shuffleServiceList = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                    if (shuffleServiceList)
                    {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The local current index moves even when no service or adapter is available. With both
     * present, the service gets the playlist and a PLAY intent for the index; an unbound service
     * is bound with that same intent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the following updateSeekBar, or the next one after binding,
            // write the new now-playing text.
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds the analytics event name from the activity type, "audio_event" for this screen.
     */
    private static String getEventName()
    {
        String activityType = ACTIVITY_TYPE.toLowerCase();
        String activityName = activityType + "_event";
        return activityName;
    }
}
