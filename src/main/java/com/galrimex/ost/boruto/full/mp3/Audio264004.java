/*
 * Runs the audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and mirrors a bound AudioService in a seek bar, time labels, play and
 * pause buttons, and shuffle and repeat indicators. Commands go to the service as startService
 * intents. State comes back through broadcasts handled by AudioServiceReceiver and through direct
 * calls on the bound instance. Expandable playlists are loaded, expanded and saved by
 * Audio264004_PlaylistManager, which reports back by broadcast to PlaylistManagerReceiver. onStart
 * binds the player service and registers three receivers, and onStop undoes both, so broadcasts
 * reach this screen only between those calls.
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

/**
 * Row taps arrive through onTrackSelected, long presses through onCreateTrackContextMenu, and the
 * control buttons through onClick. All three routes end in playTrackAt or in intents sent to
 * AudioService.
 */
public class Audio264004 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen. isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Written by onToolbarSwatchReady only when the swatch color is not -1, and then painted as
     * the background of the music controls layout.
     */
    private int toolbarColor;

    /**
     * Lowercasing the constant "Audio" and adding "_event" always yields "audio_event". Callers
     * discard the result.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means not looked up yet. onCreate resolves it once through AppUtil, and the share paths
     * use it for the app-name fallback text.
     */
    int appNameResId = -1;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists. onCreateOptionsMenu
     * then starts the animation once the item is found. The flag is saved in the instance state,
     * so a rotation in the middle of an expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * The text last given to setTrackTitle, kept even when no title view exists. It is saved under
     * "StatusText" and restored in onCreate. The Stopped and now-playing handlers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True when the playlist can be expanded. It decides whether onCreateOptionsMenu keeps or
     * removes the refresh item, and it is saved across restarts.
     */
    private boolean needRefreshAction;
    
    /**
     * Set by cacheConnection and null until that connection arrives. Every use checks for null,
     * and the context-menu actions fall back to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Set by playerConnection and cleared in onDestroy. Nearly every method checks it for null
     * before use, because broadcasts and clicks can arrive before binding completes.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The item whose details the progress dialog is fetching. It is saved as a parcelable, so
     * after a rotation onCreate sees it and loads the saved playlist regardless of its age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running track-info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live-stream URL with this value; when they are equal, no page fetch is
     * made and showTrackInfo gets empty metadata instead. It survives restarts through
     * LAST_BAD_HTML.
     */
    volatile String lastBadHtml;
    /**
     * Registered in onStart and unregistered and nulled in onStop. The null check keeps onStart
     * from registering it twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * onStop cancels it and drops the reference, so a running pass never outlives the visible
     * screen.
     */
    private CacheRefreshTask cacheTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * The playlist this screen displays. The service's live instance can replace it in
     * onServiceConnected, and the PlaylistManager's copy can replace it in
     * PlaylistManagerReceiver. The adapter must then be re-pointed, which those paths do.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is open. OK or cancel clears it. It is saved so that
     * onPrepareDialog refills the dialog after a restore.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Vertical scroll of the description area. onSaveInstanceState captures it, and a runnable
     * posted from onPrepareDialog restores it. A freshly fetched result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfo and by the track-info callbacks, read by onPrepareDialog, and saved
     * in the instance state. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * -1 means no request is in progress. Otherwise it holds the context-menu group (1 ringtone, 2
     * notification, 3 alarm). That group also serves as the permission request code, so it must
     * match the REQUEST_ENABLE_* constants.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position the ringtone request is for. It is kept across the settings screen and the
     * permission prompt, and reset to -1 on cancel or completion.
     */
    private int pendingTrackIndex = -1;
    /**
     * Looked up in onCreate and never null-checked afterwards. Many methods read its adapter, so
     * the layout must contain the recycler id.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True only on a fresh create with no saved state. Whichever of refreshAdapter or
     * onServiceConnected first has both a playlist and a service consumes it once to auto-play
     * track 0.
     */
    private boolean refreshPending;
    /**
     * Overwritten by applyColorTheme in onCreate and again when the toolbar swatch is ready. The
     * indicator and button tints read these two fields.
     */
    private int selectedColor = -536870913, unselectedColor = -536870913;
    private CacheLoader cacheLoader;
    /**
     * serviceBound becomes true only once playerConnection connects. bindRequested becomes true as
     * soon as bindService is called. Together they stop onStart and playTrackAt from binding
     * twice, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags gate which per-track context entries are added and handled, and whether the
     * toolbar share action is shown.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true, shareActionEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * The visibility the next blink tick applies. The blinker flips it after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity. Dialog and
     * track-info results are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Toggles the current-time label each time the BlinkTimer fires, so a paused track shows a
     * flashing position; every stop() call is paired with forcing the label back to VISIBLE so it
     * never stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipping after applying alternates VISIBLE and INVISIBLE on successive ticks.
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Reschedules itself every 1000 ms on the seek bar, and only while the service reports
     * playing. Pausing or stopping therefore ends the loop without an explicit cancel.
     * updateSeekBar starts it. A position of -1 means none: the bar gets that value as-is and the
     * label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getTrackInfoTimeText(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }                    
                }
            }
        }
    };
    private int lastRotation = -1;

    /**
     * Reads the cache service from the binder's serviceRef and points it at this screen's own
     * cache file, so entries stay separate from other screens.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("Audio264004_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On disconnect only the flag and loader are cleared. cacheService keeps its old
            // reference.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * On connect it first syncs the seek bar, then starts the blinker if playback is paused. It
     * then reconciles playlists, runs any deferred auto-play, and finally redraws the shuffle and
     * repeat indicators from the stored preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, so later calls go straight to the
            // instance rather than through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    // A paused track found on connect starts the flashing position, matching what
                    // the Paused broadcast does later.
                    progressBlinker.start();
                }
            }
            
            if (playlist != null) {
                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();

                    // No usable playlist in the service yet: hand ours over
                    if ((existingPlaylist == null) || (existingPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);                        
                        audioService.startPosition = 0;
                        // Auto-play is turned off so that handing over the playlist does not start
                        // sound by itself.
                        audioService.setAutoPlay(false);
                    }
                    else {                        
                        // Same playlist already live in the service: adopt the live instance
                        if (playlist.matches(existingPlaylist)) {
                            // From here on, this screen and the service share one Playlist
                            // instance, so index changes made by either side are visible to both.
                            playlist = existingPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            
                            // The adapter is re-pointed so the rows show the service's current
                            // index and state rather than the stale local copy.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(existingPlaylist);
                            }                                                 
                        } 
                    }
                    
                    // Auto-play is deferred to here when the playlist was ready before the service
                    // was bound; the flag is cleared so it runs only once. As in refreshAdapter, a
                    // playing track, or a paused one of this playlist, is left alone.
                    if (refreshPending) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                            playTrackAt(0);
                        }
                        refreshPending = false;
                    }
                }
            }
            
            // Both indicators are read from the shared preferences, so they reflect the last user
            // choice even if the service holds other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());        
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Negative positions are ignored. Any other position goes to playTrackAt, which also binds the
     * service if needed.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.galrimex.ost.boruto.full.mp3.R.string.Audio264004_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The group id encodes the action and the item id encodes the row position, and
     * onContextItemSelected decodes both. The groups added here are 6 for info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 12 download and 19 delete. A null item gets a generic header
     * and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem current = playlist.getItem(position);
            
            if (current != null) {
                menu.setHeaderTitle(current.title);
                menu.add(6, position, 0, getString(com.galrimex.ost.boruto.full.mp3.R.string.audio_context_menu_track_info));
            }
            else {
                menu.setHeaderTitle(com.galrimex.ost.boruto.full.mp3.R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also requires telephony. The notification and alarm entries do
            // not.
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, getString(com.galrimex.ost.boruto.full.mp3.R.string.audio_context_menu_ringtone));
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, getString(com.galrimex.ost.boruto.full.mp3.R.string.audio_context_menu_notification_sound));
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, getString(com.galrimex.ost.boruto.full.mp3.R.string.audio_context_menu_alarm_sound));
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, getString(com.galrimex.ost.boruto.full.mp3.R.string.audio_context_menu_share));
            }
            // Download and delete are offered only for cacheable items that are not live streams,
            // since a stream has no finite file to keep.
            if ((current != null) && current.isCacheable() && !current.type.isLiveStream()) {
                menu.add(12, position, 0, getString(com.galrimex.ost.boruto.full.mp3.R.string.audio_context_menu_download));
                menu.add(19, position, 0, getString(com.galrimex.ost.boruto.full.mp3.R.string.audio_context_menu_delete));
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from a string-array resource, passed to the superclass for parent
        // navigation.
        return getResources().getStringArray(com.galrimex.ost.boruto.full.mp3.R.array.activity_000_classes);
    }

    @Override 
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions sent by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrimex.ost.boruto.full.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * True only when the service exists, this screen has a playlist, and that playlist matches the
     * service's. Every broadcast handler and the seek-bar logic are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (playlist.matches(servicePlaylist)) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Broadcasts are dropped entirely unless the service is playing this screen's playlist. This
     * keeps another screen's playback from driving these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {            
            String action = intent.getAction();
            
            if (isPlayingThisPlaylist()) {
                if ("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.STATE");
                    intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
                    
                    // Enum.valueOf throws for a null or unknown state string, so the service must
                    // send one of the PlaybackState names.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // A new track is loading. The title comes from the service, the pause
                        // button shows, the blinker stops with the label forced visible, and
                        // position resets to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            
                            break;
                        }
                        
                        // The seek bar is looked up again here because onStop nulls it, and a
                        // Stopped broadcast can come before updateSeekBar runs.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            
                            // The title is blanked unless it already shows the no_track text. That
                            // text is left in place so the empty-state message survives a stop.
                            if (statusText != null) {
                                String noTrackString = getString(com.galrimex.ost.boruto.full.mp3.R.string.no_track);
                                if (!statusText.equals(noTrackString)) {
                                    setTrackTitle("");
                                }
                            }
                            
                            break;
                        }
                        
                        // updateSeekBar resets the maximum, the labels, and the one-second updater
                        // loop for the new play session.
                        case Playing: {
                            updateSeekBar();
                            updatePlayControls(true);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }
    
                        // Only the buttons and the blinker change here. The position label keeps
                        // its last value and starts flashing.
                        case Paused: {
                            updatePlayControls(false);
                            
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            
                            break;
                        }

                        default:
                            break;
                    }

                    // Every state change redraws the whole list, so row markers follow the
                    // service.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(getTrackInfoTimeText(seekPosition));
                    }

                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String currentNowPlayingText = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.NOW_PLAYING_TEXT");
                    
                    if ((currentNowPlayingText == null) || (currentNowPlayingText.length() == 0)) {
                        currentNowPlayingText = getString(com.galrimex.ost.boruto.full.mp3.R.string.no_track); 
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                String noTrackTitle = getString(com.galrimex.ost.boruto.full.mp3.R.string.no_track);

                                if ((statusText != null) && (!statusText.equals(noTrackTitle))) {
                                    currentNowPlayingText = "";
                                }                            
                            }
                        }                        
                    }
                    
                    setTrackTitle(currentNowPlayingText);                    
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.ERROR_MESSAGE");
                    
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }    
    
    /**
     * Runs one background pass over the playlist that reconciles cache entries with files on disk
     * and with playback, and returns whether anything changed. Everything is read through the
     * activity field, which must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio264004 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Read once per pass. Storage readiness decides whether a cached file can count as
                // present. Download permission decides whether queued entries are resumed.
                boolean cacheEnabled = NetworkState.isStorageReady();
                boolean resumeQueued = NetworkState.isDownloadAllowed();
                
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison uses
                    // AudioItem.empty() instead of the service's item.
                    AudioItem serviceItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        // Checked before each item so a cancel from onStop ends the loop quickly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrent = item.isSameTrack(serviceItem);

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // Clear the downloaded flag when the cached file is gone
                                if (cacheItem.downloaded && !(cacheEnabled && activity.hasCachedFile(fromUri))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are resumed only when downloads are allowed, and
                                // never for live or non-cacheable items. The download call passes
                                // false for autoplay.
                                if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }                            
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingThisPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service state. changed is set even when the mark did not differ, so
                            // the list redraws on every pass while something of this playlist is
                            // active.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }

                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.url;

                            if (activity.cacheService.contains(fromUri) && activity.cacheService.getItem(fromUri).downloaded
                                    && !(cacheEnabled && activity.hasCachedFile(fromUri))) {
                                activity.cacheService.setDownloaded(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The boxed result travels to onPostExecute, which unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;

            // A cancelled pass never redraws, because the activity may already be stopped.
            if (!isCancelled()) {
                if (changedResult) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();

                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    } 

    /**
     * Returns false when there is no cache service or when the URI is null or empty. Otherwise it
     * asks the cache service for the file path and checks that the file exists.
     */
    private boolean hasCachedFile(String fromUri) {
        return (cacheService != null) && (fromUri != null) && (fromUri.length() > 0)
                && (new File(cacheService.getFilePath(fromUri))).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Back from the system write-settings screen. If the permission is now granted and a
            // request is pending, the flow continues to the storage-permission step. Otherwise the
            // pending request is dropped.
            case REQUEST_ENABLE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        handleRingtonePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        
        // Called last, so the superclass still sees every result code, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
 
            // Hands the screen's playlist to the service and plays from the playlist's current
            // index, or from 0 when there is no playlist. The service is addressed by its own
            // class and play action.
            if (id == com.galrimex.ost.boruto.full.mp3.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio264004.this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.galrimex.ost.boruto.full.mp3.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio264004.this, audioService.getClass()));
                }
            }
            else if (id == com.galrimex.ost.boruto.full.mp3.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio264004.this, audioService.getClass()));
                }
            }
            else if (id == com.galrimex.ost.boruto.full.mp3.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio264004.this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(com.galrimex.ost.boruto.full.mp3.R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == com.galrimex.ost.boruto.full.mp3.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio264004.this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(com.galrimex.ost.boruto.full.mp3.R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == com.galrimex.ost.boruto.full.mp3.R.id.indicator_shuffle) {
                Playlist.ShuffleMode existingMode = getShuffleMode();

                if (existingMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.galrimex.ost.boruto.full.mp3.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.galrimex.ost.boruto.full.mp3.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.galrimex.ost.boruto.full.mp3.R.id.indicator_repeat) {
                Playlist.RepeatMode existingMode = getRepeatMode();

                switch (existingMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.galrimex.ost.boruto.full.mp3.R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.galrimex.ost.boruto.full.mp3.R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.galrimex.ost.boruto.full.mp3.R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the track position set in onCreateTrackContextMenu; -1 marks menu items
        // that are not per-track and go to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // The ringtone, notification and alarm paths share one flow. Without
                // write-settings permission the user is first sent to the system screen.
                // handleRingtonePermission then checks storage permission before
                // SetRingtoneService is started.
                case 1: {
                    if (ringtoneMenuEnabled) {                    
                        if (canWriteSettings()) {
                            handleRingtonePermission(groupId, position);                        
                        }
                        else {
                            requestSettingsPermission(groupId, position);
                        }
                    }
                    
                    break;
                }
    
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(groupId, position);
                        }
                        else {
                            requestSettingsPermission(groupId, position);
                        }
                    }
                    
                    break;
                }
    
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {                    
                            handleRingtonePermission(groupId, position);
                        }
                        else {
                            requestSettingsPermission(groupId, position);                        
                        }
                    }
                    
                    break;
                }
    
                // Shares the text from buildTitle. When that is empty, it shares the listening_to
                // text with the app name. A missing item or playlist shows a toast instead.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(position);

                            if (sharedItem != null) {
                                String shareText = buildTitle(sharedItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(com.galrimex.ost.boruto.full.mp3.R.string.listening_to, AppUtil.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText); 
                            }
                            else {
                                Toast.makeText(this, getString(com.galrimex.ost.boruto.full.mp3.R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, getString(com.galrimex.ost.boruto.full.mp3.R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
    
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
    
                    break;
                }

                // Stores the item and opens the progress dialog. onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);

                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            
                            pendingTrackInfoItem = infoItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);                            
                        }
                    }
                    
                    break;
                }

                // Download with autoplay. With a bound cache service it calls that service
                // directly. Otherwise it starts AudioCacheService with a DOWNLOAD intent that
                // carries the URI and AUTOPLAY true.
                case 11: {
                    // Download and Listen
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        
                        if ((downloadItem != null) && (downloadItem.isCacheable())) {
                            String fromUri = downloadItem.url;
                            
                            if (!downloadItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(fromUri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                }

                // Same as download and listen, but with autoplay false on both routes.
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);

                        if ((downloadItem != null) && (downloadItem.isCacheable())) {
                            String fromUri = downloadItem.url;
                            
                            if (!downloadItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(fromUri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    
                    break;
                }

                // Works only with a bound cache service; no intent fallback exists here.
                case 13: {
                    // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem downloadItem = playlist.getItem(position);

                        if (downloadItem != null) {
                            String fromUri = downloadItem.url;

                            cacheService.cancelDownload(fromUri);
                        }
                    }
                    
                    break;
                }

                case 14: {
                    // Resume and Listen
                    playTrackAt(position);

                    buildEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15: {
                    // Play and Listen
                    playTrackAt(position);

                    buildEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause and stop act only when the position is the current track of the playlist
                // the service is playing. Taps on other rows do nothing.
                case 16: {
                    // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            
                            if (playlist.matches(servicePlaylist)) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    
                                    startService(new Intent(audioService.getPauseAction(), null, Audio264004.this, audioService.getClass()));
                                }
                            }
                        }
                    }

                    break;
                }

                case 17: {
                    // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            
                            if (playlist.matches(servicePlaylist)) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    
                                    startService(new Intent(audioService.getStopAction(), null, Audio264004.this, audioService.getClass()));
                                }
                            }
                        }
                    }

                    break;
                }

                // For the current track of the live playlist, the service seeks to 0 and the
                // cached progress resets. For other rows only the cached progress resets, and only
                // if the cache service is bound. The list redraws only when something was reset.
                case 18: {
                    // Restart
                    if ((audioService != null) && (playlist != null)) {
                        boolean restarted = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                            
                        if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            
                            audioService.seekTo(0);
                            
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);                                    
                            }

                            restarted = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);                                    
                            
                                restarted = true;
                            }                            
                        }
                        
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
                            if (adapter != null) {
                                adapter.notifyDataSetChanged(); 
                            }                            
                        }
                    }
                    
                    break;
                }
                
                // Deletes the cached file directly, or through a DELETE intent to
                // AudioCacheService when that service is not bound.
                case 19: {
                    // Delete
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
            
                        if (downloadItem != null) {
                            String fromUri = downloadItem.url;

                            if (cacheService != null) {
                                cacheService.deleteCachedFile(fromUri);
                            }
                            else {
                                Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", fromUri);

                                startService(intent);
                            }
                        }
                    }
                    
                    break;
                }

                // Unknown groups go straight to the superclass, skipping the handled assignment
                // below.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first, so the toolbar and layout exist before any view lookup
        // below.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio264004_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID set, the inflated layout keeps its own root id rather than taking the
            // stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();

            if (inflatedView == null) {
                // A failed inflation hides the stub, so the layout does not reserve space for
                // absent controls.
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks reuse buttons already cached by updatePlayControls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.recycler);

        // Fixed size lets the RecyclerView skip relayout of its own bounds when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtil.getAppNameResId(this);
        }

        boolean isTrackInfoPending = false;

        // Saved state loading
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM);

            if (pendingTrackInfoItem != null) {
                isTrackInfoPending = true;
            }
            
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-play of track 0 is armed only on a fresh start, never after a rotation or other
        // restore.
        refreshPending = savedInstanceState == null;

        // When the PlaylistManager is idle, this screen decides the playlist source itself. When
        // it is busy, its broadcast will deliver the result, so only the flags and the spinner are
        // set.
        if (!Audio264004_PlaylistManager.isLoadingOrExpanding(Audio264004.this)) {
            playlistExpandable = Playlist.isExpandable(Audio264004.this, com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_types, com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load a saved playlist at any age while track info is showing, otherwise only if less than a day old
                boolean trackInfoActive = showingTrackInfo || isTrackInfoPending;
                // A limit of 0 is sent when track info is showing or pending.
                long maxMillis = !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L;

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second
                // triggers an automatic expansion.
                loadPlaylist(maxMillis);
            }
            else {
                // Local tracks are ready immediately
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                
                // The same asset folder literal appears in expandPlaylist and in the asset
                // fallback of onPrepareDialog, so all three must change together.
                expander.folder = "Audio264004/playlist_746116_495624_264004";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this, com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_files, com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_titles, 
                    com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_descriptions, com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;                

                // The builder takes the persisted modes, so a rebuilt playlist starts with the
                // user's last shuffle and repeat choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();  
                Playlist.RepeatMode repeatMode = getRepeatMode();                
                resourceExpander.shuffleMode = shuffleMode;
                resourceExpander.repeatMode = repeatMode;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // At this point the service is normally not bound yet, so the pending auto-play is
                // left for onServiceConnected.
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only on a fresh create; a restore keeps the flags saved before.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio264004.this, com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_types, com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_files);
            }

            if (Audio264004_PlaylistManager.isExpanding(Audio264004.this)) {
                startRefreshAnimation();
            }
        }
        
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Ads are placed in the contentAdLayout container.
        AdHelper.attach(this, linearLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            // The display rotation at creation time is recorded.
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {        
        Dialog dialog = null;
        
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                trackInfoView = inflater.inflate(com.galrimex.ost.boruto.full.mp3.R.layout.audio_track_info, null);
                
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);                
                dialog = alertBuilder.setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // OK and cancel both clear the flag, so a restore does not reopen a
                        // dismissed dialog.
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();                
                
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                
                dialog = progressDialog;

                String message = getString(com.galrimex.ost.boruto.full.mp3.R.string.getting_track_info);

                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener
                (
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the fetch and forgets the item. removeDialog makes
                            // the next showDialog build a fresh progress dialog, which starts a
                            // new fetch.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        }                        
                    }
                );
                
                break;
            }
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.galrimex.ost.boruto.full.mp3.R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon. When disabled, the item is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(com.galrimex.ost.boruto.full.mp3.R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.galrimex.ost.boruto.full.mp3.R.drawable.ic_share_black_24dp);
                }
            }        
        }
        else {
            menu.removeItem(com.galrimex.ost.boruto.full.mp3.R.id.share);
        }
        
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.galrimex.ost.boruto.full.mp3.R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.galrimex.ost.boruto.full.mp3.R.id.refresh);
        }

        boolean created = super.onCreateOptionsMenu(inflater, menu, false);

        return created;
    }

    @Override
    protected void onDestroy() {
        // The superclass is called first, then the pending fetch is cancelled and the item and
        // service references are dropped.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        
        switch (id) {
            // Example: with the service prepared and "Song" playing, the text is the listening_to
            // string with "Song", plus a space and the URL when the item has a link. A no_track
            // title is skipped. With no prepared service, buildTitle of the playlist's current
            // item is used, and an empty result falls back to the app name.
            case com.galrimex.ost.boruto.full.mp3.R.id.share: {
                String shareText = "";
                
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(com.galrimex.ost.boruto.full.mp3.R.string.no_track)))) {
                        shareText = getString(com.galrimex.ost.boruto.full.mp3.R.string.listening_to, title);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    
                    if (currentItem != null) {
                        if (currentItem.hasLink()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            
                            shareText += currentItem.url;
                        }
                    }                                
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    
                    shareText = buildTitle(currentItem);                            
                }

                if (shareText.length() == 0) {
                    shareText = getString(com.galrimex.ost.boruto.full.mp3.R.string.listening_to, AppUtil.getAppName(this, appNameResId));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                
                startActivity(intent);

                handled = true;
                
                break;
            }

            // Only shows the no_current_track toast; no scrolling happens.
            case com.galrimex.ost.boruto.full.mp3.R.id.goto_current_track: {
                Toast.makeText(this, getString(com.galrimex.ost.boruto.full.mp3.R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }

            // The list position is saved before expansion, so refreshAdapter can scroll back to it
            // when the expanded playlist arrives.
            case com.galrimex.ost.boruto.full.mp3.R.id.refresh: {
                savePosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                
                break;
            }

            case com.galrimex.ost.boruto.full.mp3.R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio264004.this, audioService.getClass()));
                }
                
                handled = true;
                
                break;
            }

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case com.galrimex.ost.boruto.full.mp3.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                
                break;
            }

            case com.galrimex.ost.boruto.full.mp3.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                
                break;
            }

            // The repeat items count as handled only when a playlist exists. Without one, the mode
            // is still sent to the service but the superclass also gets the item.
            case com.galrimex.ost.boruto.full.mp3.R.id.repeat_mode_off: {
                if (playlist != null) {                
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                
                break;
            }

            case com.galrimex.ost.boruto.full.mp3.R.id.repeat_mode_single: {
                if (playlist != null) {                
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case com.galrimex.ost.boruto.full.mp3.R.id.repeat_mode_all: {
                if (playlist != null) {                
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means scroll position, playback state and current index survive any exit
        // after pause.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Refills the info dialog from the trackInfo fields each time it is shown. Each of the
            // artist, album, year, shoutcast and description sections is visible only when its
            // text is non-empty, with heading, divider and text toggled together.
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.title_text);

                        if (titleTextView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                titleTextView.setText(trackInfoTitle);
                            }
                            else {
                                // A missing title still shows a line, using the track_has_no_title
                                // string.
                                titleTextView.setText(getString(com.galrimex.ost.boruto.full.mp3.R.string.track_has_no_title));                                
                            }
                        }
                        
                        View artistHeading = trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }      
                        }
                        
                        View albumHeading = trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }      
                        }

                        View yearHeading = trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }      
                        }
                        
                        View shoutcastHeading = trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }      
                        }
                        
                        View descriptionHeading = trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.scrollview);
                                
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the description text
                                    // is laid out. An immediate scrollTo would be clamped against
                                    // the old content height.
                                    scrollView.post
                                    (
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                    );
                                }                                
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }      
                        }
                    }
                }

                break;
            }
            
            // Starts the fetch for the pending item. Live streams fetch a page unless the URL
            // equals lastBadHtml, which shows empty metadata at once. Other items read file
            // metadata, from the bundled asset when the item is an asset and from the URL
            // otherwise.
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                AudioItem infoItem = pendingTrackInfoItem;

                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        if (isNewHtml(infoItem.url)) {
                            pendingTrackInfoItem = infoItem;

                            // Try to get the track info from the online source
                            HtmlFetchTask onlineTask = new HtmlFetchTask(new Audio264004_ShoutcastListener(this, infoItem));
                            trackInfoTask = onlineTask;
                            // The listener receives the page result and eventually calls
                            // showTrackInfo, which clears trackInfoTask and closes this dialog.
                            onlineTask.execute(new String[] { infoItem.url });
                        }
                        else {
                            showTrackInfo(infoItem, ShoutcastMetadata.empty());
                        }
                        
                    }
                    else {
                        pendingTrackInfoItem = infoItem;

                        TrackInfoCallback listener = new Audio264004_TrackInfoCallback(this, infoItem);

                        if (infoItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            
                            try {
                                String assetName = infoItem.url;                                
                                // A dialog restored after a rotation may come before the playlist;
                                // its folder is this screen's.
                                String playlistAssetPath = (playlist != null) ? playlist.folder : "Audio264004/playlist_746116_495624_264004";
                                
                                if ((playlistAssetPath != null) && (!"".equals(playlistAssetPath))) {
                                    // Example: item "a.mp3" in folder
                                    // "Audio264004/playlist_746116_495624_264004" opens that
                                    // folder path plus "/a.mp3". A null or empty folder opens the
                                    // bare name.
                                    assetName = playlistAssetPath + "/" + assetName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } 
                            catch (IOException ioe) {
                                // If the asset cannot be opened, the task is dropped and the
                                // fallback is posted rather than run inline, so it executes after
                                // this dialog has finished preparing.
                                ioe.printStackTrace();
                                
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                
                                if (handler != null) {
                                    handler.post(new Audio264004_TrackInfoFallback(this, infoItem));
                                }
                            }
                        }
                        else {
                            FileMetadataTask urlTask = new FileMetadataTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[] { infoItem.url });
                        }
                    }
                }
                else {
                    // With no pending item, for example a progress dialog restored after the item
                    // was cleared, the error runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio264004_TrackInfoError(this));
                    }
                }
                
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entry for the persisted shuffle mode: SEQUENTIAL checks the off item,
        // and any other mode checks the on item.
        MenuItem shuffleModeItem = menu.findItem(com.galrimex.ost.boruto.full.mp3.R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.galrimex.ost.boruto.full.mp3.R.id.shuffle_mode_off : com.galrimex.ost.boruto.full.mp3.R.id.shuffle_mode_on;
                MenuItem checkedShuffleItem = shuffleModeSubMenu.findItem(shuffleModeItemId);

                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(com.galrimex.ost.boruto.full.mp3.R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the off item, so a mode outside the three cases still checks
                // something.
                int repeatModeItemId = com.galrimex.ost.boruto.full.mp3.R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF: {
                        repeatModeItemId = com.galrimex.ost.boruto.full.mp3.R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatModeItemId = com.galrimex.ost.boruto.full.mp3.R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatModeItemId = com.galrimex.ost.boruto.full.mp3.R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem checkedRepeatItem = repeatModeSubMenu.findItem(repeatModeItemId);

                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {        
        switch (requestCode) {
            // The request code is the context-menu group passed on by handleRingtonePermission, so
            // each code maps back to its ringtone type.
            case REQUEST_ENABLE_RINGTONE_SETTINGS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);                    
                }
                
                break;
            }
            
            case REQUEST_ENABLE_NOTIFICATION_SETTINGS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);                    
                }

                break;
            }
            
            case REQUEST_ENABLE_ALARM_SETTINGS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);                    
                }
                
                break;
            }            
            
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }            
        }

        // The pending request is cleared after every result, granted or not, and for foreign codes
        // too.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // On return from the background, an expanded playlist is expanded again and a saved one is
        // reloaded if less than a day old. Non-expandable playlists are left as built.
        if (playlistExpandable) {
            // Ads are refreshed only for expandable playlists.
            AdHelper.refresh();
            PlaylistStatus status = Audio264004_PlaylistManager.getStatus(Audio264004.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is less than a day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being retained for a configuration change; the next onPause resets
        // it.
        retainingInstance = true;
        Object nonConfigurationObject = super.onRetainCustomNonConfigurationInstance();
        return nonConfigurationObject;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so a restore restarts it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the dialog is open. Otherwise the last stored
        // trackInfoScrollY is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(com.galrimex.ost.boruto.full.mp3.R.id.scrollview);
                
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }    
            }
        }        

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Reading the player type again here picks up changes made while the screen was hidden.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                
                // The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent bindIntent = new Intent("com.galrimex.ost.boruto.full.mp3.audio.action.START", null, Audio264004.this, AudioService.class);
                bindIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);                
                bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Listens for every AudioService broadcast that AudioServiceReceiver handles. Each
        // receiver is registered only when its field is null, so a repeated onStart does not
        // register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        // Covers the five PlaylistManager outcomes that PlaylistManagerReceiver tells apart.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Resyncs the seek bar right away in case the service was already bound, because no state
        // broadcast was received while stopped.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();        
        
        // The playlist is saved on leaving unless the manager is already saving or expanding. Two
        // writers would otherwise compete for the same file.
        if (playlistExpandable) {
            if (!Audio264004_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
                
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding, also of a bind still pending, resets bindRequested so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that has not connected yet, and both flags are reset so
            // the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next lookups fetch them again. A null trackTitleView
        // also makes updateSeekBar refresh the title from the service.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the spinner and clears startProgressWhenReady, so a restart does not resume a
        // finished refresh.
        stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
        // -1 means no swatch color. The background is left alone, but the tint is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.music_controls);
    
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }            
        }

        applyColorTheme(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.galrimex.ost.boruto.full.mp3.R.layout.audio_main);
    }
    
    /**
     * Sets selectedColor from the given color, or from the toolbar theme's text color when given
     * -1. unselectedColor becomes the theme's accent color, with selectedColor as the default. If
     * there is no toolbar theme and the color is -1, the previous selectedColor stays. The
     * controls are then tinted.
     */
    private void applyColorTheme(int selectedColor) {
        // -1 means: take the color from the toolbar theme
        if (selectedColor == -1) {
            int toolbarTheme = ThemeAttributes.getAttrResourceId(Audio264004.this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                this.selectedColor = ThemeAttributes.getTextColor(ThemeAttributes.getStyledAttributes(Audio264004.this, toolbarTheme));
            }
        }
        else {
            this.selectedColor = selectedColor;
        }

        unselectedColor = this.selectedColor;
        int toolbarTheme = ThemeAttributes.getAttrResourceId(Audio264004.this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            unselectedColor = ThemeAttributes.getAccentColor(ThemeAttributes.getStyledAttributes(Audio264004.this, toolbarTheme), this.selectedColor);
        }

        ImageView imageView;
        
        imageView = (ImageView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.play);
        if (imageView != null) {
            // Play, pause, prev and next and the time and title texts take the selected color.
            // Shuffle and repeat start with the unselected color until their update methods
            // recolor them by mode.
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.selectedColor);
        }

        textView = (TextView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.time_current);
        
        if (textView != null) {
            textView.setTextColor(this.selectedColor);
        }

        imageView = (ImageView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.selectedColor);
        }
    }

    /**
     * Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)", plus " " and the
     * URI when the item has a link, wrapped in the listening-to string. A missing title falls back
     * to the URI alone, and a null item to an empty text.
     */
    private String buildTitle(AudioItem item) {        
        String title = "";
        
        if (item != null) {
            title = item.title;
            
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                
                // The parentheses join whatever parts exist, in the order artist, album, year.
                // Example: artist "Band" with year "1999" gives "Song (Band, 1999)", and album
                // "LP" alone gives "Song (LP)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    
                    if (hasArtist) {
                        title += artist;
                        
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        
                        if (hasYear) {
                            title += ", " + year;                            
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    
                    title += ")";
                }
                
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    
                    title += item.url;
                }
            }
            else { 
                String backupTitle = item.url;
                
                if ((backupTitle == null) || (backupTitle.length() == 0)) {
                    title = "";
                }
                else {
                    title = backupTitle;
                }
            }
        }
        else {
            title = "";
        }
        
        // Nothing to name gives an empty text, so the caller's fallback applies.
        title = (title.length() == 0) ? "" : getString(R.string.listening_to, title);
        
        return title;
    }
      
    /**
     * Values 1 to 3 equal the context-menu groups for ringtone, notification and alarm, because
     * the group id is passed on as the permission request code. 50 is used only for the
     * write-settings screen.
     */
    private static final int REQUEST_ENABLE_RINGTONE_SETTINGS = 1;
    private static final int REQUEST_ENABLE_NOTIFICATION_SETTINGS = 2;
    private static final int REQUEST_ENABLE_ALARM_SETTINGS = 3;
    private static final int REQUEST_ENABLE_SETTINGS = 50;

    /**
     * Records the request, then checks storage permission. If missing, it either explains first
     * and asks on OK, or asks at once. The answer comes to onRequestPermissionsResult. If already
     * granted, it sets the sound immediately and clears the pending request.
     */
    private void handleRingtonePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(com.galrimex.ost.boruto.full.mp3.R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // Uses the stored pending type as the request code, since this
                                // runs later from the dialog.
                                ActivityCompat.requestPermissions(Audio264004.this, permissions, pendingPermissionType);
                                
                                break;
                            }
                            
                            default: {
                                // Any other button, including Cancel, drops the pending request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
            
                showConfirmDialog(message, onClick, onCancel);
            }
            else {
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(Audio264004.this, permissions, permissionType);
            }
        }
        else {
            // Permission already granted
            switch (permissionType) {
                case REQUEST_ENABLE_RINGTONE_SETTINGS: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                
                case REQUEST_ENABLE_NOTIFICATION_SETTINGS: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);                    
                    break;
                }
                
                case REQUEST_ENABLE_ALARM_SETTINGS: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                
                default: {
                    break;
                }
            }
        
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request and asks before opening the system write-settings screen for this
     * package. onActivityResult continues the flow. Cancel or dismissal clears the pending fields.
     */
    private void requestSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        String message = getString(com.galrimex.ost.boruto.full.mp3.R.string.write_settings_permission_request);
        
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrimex.ost.boruto.full.mp3"));
                        startActivityForResult(intent, REQUEST_ENABLE_SETTINGS);
                        break;
                    }
                    
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
    
        showConfirmDialog(message, onClick, onCancel);        
    }
    
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only a reported PHONE_TYPE_NONE disables
        // the ringtone paths.
        boolean hasTelephony = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // The same click listener serves OK and Cancel and tells them apart by the which argument.
        // The cancel listener covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)            
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }
    
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Needs mounted external storage, a playlist and a valid index, in that order. Each
        // failure shows its own toast. Live streams are refused with a message naming the sound
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String mediaTypeText = getTypeLabel(ringtoneType);
                        String message = getString(com.galrimex.ost.boruto.full.mp3.R.string.unable_to_set_live_stream, mediaTypeText);
                        
                        Toast.makeText(Audio264004.this, message, Toast.LENGTH_LONG).show();
                    }
                    else {                    
                        // A ringtone additionally requires telephony; notification and alarm
                        // sounds do not. The item, asset folder and type go to SetRingtoneService,
                        // which reports back through the receiver registered in onStart.
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent setRingtoneIntent = new Intent(Audio264004.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);                        
                            setRingtoneIntent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                        else {
                            Toast.makeText(Audio264004.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }                        
                }
                else {
                    Toast.makeText(Audio264004.this, getString(com.galrimex.ost.boruto.full.mp3.R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            }        
            else {
                Toast.makeText(Audio264004.this, getString(com.galrimex.ost.boruto.full.mp3.R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
        else {
            String mediaTypeText = getTypeLabel(ringtoneType);
            String message = getString(com.galrimex.ost.boruto.full.mp3.R.string.unable_to_set_no_external_storage, mediaTypeText);
            
            Toast.makeText(Audio264004.this, message, Toast.LENGTH_LONG).show();
        }        
    }
    
    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers pass only these three.
     */
    private String getTypeLabel(int ringtoneType) {
        String mediaTypeText = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                mediaTypeText = getString(com.galrimex.ost.boruto.full.mp3.R.string.alarm_sound);
                break;
            }
            
            case RingtoneManager.TYPE_NOTIFICATION: {
                mediaTypeText = getString(com.galrimex.ost.boruto.full.mp3.R.string.notification_sound);
                break;
            }
            
            case RingtoneManager.TYPE_RINGTONE: {
                mediaTypeText = getString(com.galrimex.ost.boruto.full.mp3.R.string.ringtone);
                break;
            }
            
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return mediaTypeText;
    }

    /**
     * Creates the adapter on first use, otherwise re-points it at the current playlist. It then
     * scrolls to the index saved by savePosition (0 if none) and runs the one-time auto-play if
     * the service is already bound.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();

            if (existingAdapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264004));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int savedListIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedListIndex);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null)) {
                Playlist existingPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(existingPlaylist);

                // Track 0 starts only if the service is stopped, or paused on a different
                // playlist. Playback already under way, or paused on this playlist, is not
                // interrupted. The flag clears either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
        
                refreshPending = false;
            }
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, so 0 is stored.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        // The playback state name and current index are saved beside the scroll
                        // position in this activity's private preferences. commit writes
                        // synchronously before returning.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Clears the task and pending item at once, then does all dialog work in a posted runnable.
     * The runnable swaps the progress dialog for the info dialog and fills the fields that
     * onPrepareDialog reads.
     */
    void showTrackInfo(AudioItem infoItem, ShoutcastMetadata result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post
            (
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                        // ShoutcastMetadata.empty() is compared by identity and means no stream
                        // metadata, which leaves the shoutcast section blank.
                        if ((result != null) && (result != ShoutcastMetadata.empty())) {
                            String systemLineSeparator = System.getProperty("line.separator");

                            if (result.getStreamTitle().length() > 0) {
                                // Example: item title "Radio" with stream title "Tune" gives
                                // "Radio", two line separators, then "Tune". An empty stream title
                                // leaves just "Radio".
                                trackInfoTitle = infoItem.title + systemLineSeparator + systemLineSeparator + result.getStreamTitle();
                            }
                            else {
                                trackInfoTitle = infoItem.title;
                            }

                            String shoutcastStatusText = "";

                            // Any non-zero online value counts as online.
                            if (result.online != 0) {
                                shoutcastStatusText = getString(com.galrimex.ost.boruto.full.mp3.R.string.metadata_status_online);
                            }
                            else {
                                shoutcastStatusText = getString(com.galrimex.ost.boruto.full.mp3.R.string.metadata_status_offline);
                            }

                            // The status line and four formatted lines (listeners current and
                            // unique, peak, max, bitrate) are joined with the system line
                            // separator.
                            trackInfoShoutcast = shoutcastStatusText + systemLineSeparator +
                                getString(com.galrimex.ost.boruto.full.mp3.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                systemLineSeparator + getString(com.galrimex.ost.boruto.full.mp3.R.string.metadata_peak_listeners, result.peakListeners) + systemLineSeparator +
                                getString(com.galrimex.ost.boruto.full.mp3.R.string.metadata_max_listeners, result.maxListeners) + systemLineSeparator + 
                                getString(com.galrimex.ost.boruto.full.mp3.R.string.metadata_bitrate, result.bitrate);
                        }
                        else {
                            trackInfoTitle = infoItem.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are always blanked for this path, so those
                        // sections are hidden. The description comes from the item.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = infoItem.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);

                        isNewHtml(infoItem.url);
                    }
                }
            );
        }
    }

    /**
     * Forgets the running fetch and its item without touching any dialog.
     */
    void resetTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Nothing to prepare: onPrepareDialog fills dialog 2 from the fields.
    }

    /**
     * Returns false for a null URL or for one equal to lastBadHtml. Any other URL returns true.
     * Example: with lastBadHtml set to "u", "u" gives false and "v" gives true.
     */
    private boolean isNewHtml(String url) {
        boolean result = false;

        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                result = true;
            }
        }
    
        return result;
    }

    private String getTrackInfoTimeText(int seekPosition) {
        // All position and duration labels use TimeFormatter, so seek-bar values and label text
        // share one unit.
        String trackInfoTimeText = TimeFormatter.format(seekPosition);
        return trackInfoTimeText;
    }
    
    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable and tint it with the unselected
     * color. SHUFFLE only recolors it with the selected color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(com.galrimex.ost.boruto.full.mp3.R.drawable.ic_shuffle_black_24dp)); 
                    imageButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    imageButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(com.galrimex.ost.boruto.full.mp3.R.drawable.ic_shuffle_black_24dp)); 
                    imageButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on both the screen's playlist and the service's, shuffling each when SHUFFLE
     * is chosen. The service copy is shuffled only if its order differs from the local one, so one
     * shared instance is not shuffled twice. The mode is then persisted, and a toast shows when a
     * non-empty message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist existingPlaylist = null;
                
        if (audioService != null) {
            existingPlaylist = audioService.getPlaylist();
        }
        
        if (existingPlaylist != null) {
            existingPlaylist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffleServicePlaylist = playlist != null ? !existingPlaylist.hasSameOrder(playlist) : true;

                if (shouldShuffleServicePlaylist) {
                    existingPlaylist.shuffle();
                }                
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Both modes live in the PLAYLISTS_SETTINGS preferences file, which the getters read back.
        SharedPreferences preferences = getSharedPreferences(PLAYLISTS_SETTINGS, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }        
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. A stored name that is not a ShuffleMode
     * constant makes valueOf throw. Without preferences it falls back to the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PLAYLISTS_SETTINGS, MODE_PRIVATE);

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the unselected color. ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the selected color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(com.galrimex.ost.boruto.full.mp3.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(com.galrimex.ost.boruto.full.mp3.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(com.galrimex.ost.boruto.full.mp3.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(com.galrimex.ost.boruto.full.mp3.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
        
    /**
     * The service gets the new mode before the local playlist, and both are set whenever present.
     * The mode is then persisted and optionally announced.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(PLAYLISTS_SETTINGS, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }        
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF, and falls back in the same order as getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PLAYLISTS_SETTINGS, MODE_PRIVATE);

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }   

    /**
     * Reuses one Toast, so quick repeated taps replace the text instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }            
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxMillis. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxMillis) {
        Intent loadPlaylistIntent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.action.LOAD", null, Audio264004.this, Audio264004_PlaylistManager.class);
    
        loadPlaylistIntent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);            
        startService(loadPlaylistIntent);            
    } 
    
    /**
     * Builds a playlist shell with this screen's folder, expand mode, persisted modes and owner
     * class, and gives it to the manager as its current playlist. It then sends the resource array
     * ids so the manager can fill it, asks it to save afterwards, and starts the spinner.
     * PLAYLIST_EXPANDED or an ERROR broadcast stops the spinner.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264004_PlaylistManager.class);
        
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

        expander.folder = "Audio264004/playlist_746116_495624_264004"; 
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getShuffleMode();        
        Playlist.RepeatMode repeatMode = getRepeatMode();

        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        
        expander.ownerClassName = getClass().getName();

        Playlist expandedPlaylist = expander.build();
        
        Audio264004_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        expandPlaylistIntent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID", com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_files);
        expandPlaylistIntent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID", com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_titles);
        expandPlaylistIntent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_descriptions);
        expandPlaylistIntent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.galrimex.ost.boruto.full.mp3.R.array.Audio264004_track_types);
        expandPlaylistIntent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandPlaylistIntent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        startRefreshAnimation();
    }

    /**
     * The manager saves whatever playlist is set as current, so it is set before the intent is
     * sent.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.action.SAVE", null, Audio264004.this, Audio264004_PlaylistManager.class);
        
        savePlaylistIntent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio264004_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        
        // Before Android M the write-settings permission is granted at install, so true is
        // returned. From M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);                        
        }
        
        return canWriteSettings;
    }

    // Keeps the service's live playlist position when the same playlist is reloaded
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceExistingPlaylist = audioService.getPlaylist();

            if (serviceExistingPlaylist != null) {
                // When the service's playlist is neither this screen's instance nor a match for
                // the new one, the service is left untouched.
                if (!serviceExistingPlaylist.isSameInstance(playlist)) {
                    if (!serviceExistingPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int currentItemIndex = serviceExistingPlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is searched in the new playlist,
                    // first as an item and then by URL. -1 or a missing item leaves the new
                    // playlist's index unchanged.
                    if (currentItemIndex == -1 || !AudioItem.isSameTrack(serviceExistingPlaylist.getItem(currentItemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentItemIndex = newPlaylist.indexOf(currentItem);

                            if (currentItemIndex == -1) {
                                currentItemIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            currentItemIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentItemIndex)) {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }

                // The new playlist always takes the service's playback state, so rows draw playing
                // or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service always receives the new playlist, with its start position reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {                
                // A previously expanded and saved playlist was loaded from disk
                boolean samePlaylistLoaded = true;

                // Decided before the playlist field is replaced. It is false when there is no
                // service, or when the service holds a playlist that does not match the current
                // one. Only a true value re-hands the playlist to the service below.
                if (audioService == null || (audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylistLoaded = false;
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist managerPlaylist = Audio264004_PlaylistManager.getCurrentPlaylist();
                
                if (managerPlaylist != null) {
                    // The loaded playlist takes the persisted modes, since the saved file may
                    // carry other ones.
                    playlist = managerPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                                        
                    refreshAdapter();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load stores the playlist again with the applied modes
                    // and position.
                    savePlaylist();

                    if (samePlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // A paused track of this playlist starts flashing after the swap, as
                            // in onServiceConnected.
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Automatically expand, don't wait for refresh button
                expandPlaylist();
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, because the expand intent already
                // asked for one. The spinner stops even when the manager has no playlist.
                boolean samePlaylistLoaded = true;

                if (audioService == null || (audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylistLoaded = false;
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio264004_PlaylistManager.getCurrentPlaylist();
                
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (samePlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }                    
                
                stopRefreshAnimation();
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264004.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS");
                
                if (status != null) {
                    // A missing status is ignored. An unknown one makes valueOf throw. Only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus eventStatus = PlaylistStatus.valueOf(status);

                    switch (eventStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Expands the refresh item's action view when it exists. Otherwise it records the request so
     * onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // Looks the bar up every time, since onStop nulls the field. When this playlist is not the
        // one playing, the bar is disabled and nothing else changes.
        seekBar = (SeekBar) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.seekbar);
        
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared()) {
                    // The duration is the bar maximum, so progress and the duration label share
                    // one unit. A duration of -1 shows "0:00".
                    int max = audioService.getDuration();
                    
                    seekBar.setMax(max);
                    
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int seekPosition = audioService.getPosition();
                    
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);                    
                        setCurrentTimeText(getTrackInfoTimeText(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);                    
                        setCurrentTimeText("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                
                    if (duration != -1) {
                        setTotalTimeText(getTrackInfoTimeText(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }                
                    
                    if (audioService.isPlaying()) {
                        // The update loop restarts only while playing; a paused service keeps its
                        // static position.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                
                // A new listener is attached on each call. Only user drags seek, and only on this
                // playlist's playback; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(getTrackInfoTimeText(progress));
                            }
                        }
                    }
        
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
        
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                // The buttons are synced at the end, after the bar reflects the service.
                updatePlayControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);                
            }
        }
    }
    
    /**
     * Moves the local index, then reads the item through the adapter. No adapter or no item means
     * nothing plays. The service gets this playlist with autoplay off and a play intent for the
     * index. If not yet bound, the same intent is used to bind, so onServiceConnected later syncs
     * the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio264004.this, audioService.getClass());

                intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar pull the new track's title
                // from the service.
                trackTitleView = null;
    
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }        
    }
    
    private void setCurrentTimeText(String currentTimeText) {
        // The view is looked up once and then cached. onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }
    
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }
    
    private void updatePlayControls(boolean playing) {
        // The pause button shows only when playback is on and belongs to this playlist. In every
        // other case play shows.
        boolean isPlayingThisPlaylist = (playing) && (isPlayingThisPlaylist()); 
 
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.play);
        }

        if (playButton != null) {            
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }        
    }
    
    /**
     * Stores the text even when no title view exists, so it is saved and restored with the
     * instance state.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.galrimex.ost.boruto.full.mp3.R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Dialog ids used with showDialog and removeDialog: the info dialog and the progress dialog
     * that fetches its data.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Shared preferences file for the persisted shuffle and repeat modes.
     */
    private static final String PLAYLISTS_SETTINGS = "com.galrimex.ost.boruto.full.mp3.AudioActivity";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * File the PlaylistManager loads from and saves to for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio264004_playlist.json";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys for the saved instance state. Their string values must stay the same for an
     * older saved state to restore.
     */
    private static final String TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";    
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
}
