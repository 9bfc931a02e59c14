/*
 * Runs the screen for one audio playlist. It builds or loads the playlist, shows it in a
 * RecyclerView, binds to AudioService for playback, and mirrors the player in a seek bar, play and
 * pause buttons, a blinking time label and shuffle and repeat indicators. An expandable playlist
 * comes from the Audio264007_PlaylistManager service, whose broadcasts PlaylistManagerReceiver
 * handles; otherwise the playlist is built straight from resource arrays. Player broadcasts reach
 * AudioServiceReceiver, while button, context menu and options menu actions reach the service as
 * started intents. Ringtone, notification and alarm requests pass a write settings check and a
 * storage permission step before SetRingtoneService is started. The shuffle and repeat choices
 * persist in shared preferences, and binding and receivers live from onStart to onStop.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control bar and PlaylistAdapter's row tap and row context
 * menu callbacks, so this one object handles all user input on the screen.
 */
public class Audio264007 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean sFirstRun;
    /**
     * Shared by all instances; isParentReachable passes it this activity and the tag "material".
     */
    private static AndromoActivity.ParentChecker sActivityHelper;

    /**
     * Background color of the control bar, taken from the toolbar swatch whenever that color is
     * not -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle, and it is compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Set when the player service connects and cleared in onDestroy; most uses check it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection. While it is null, the download and delete actions fall back
     * to starting AudioCacheService with an intent, and CacheCheckTask reports no change.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so no check keeps running while the screen is stopped.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Inflated layout of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    // Track info shown in the track info dialog.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose track info is being fetched.
    AudioItem gettingTrackInfoItem;
    // Background task for getting track info.
    TrackInfoTask trackInfoTask;
    // Stream URL whose info page could not be used; it is not fetched again.
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * between loading through the service and building the playlist at once, and whether onStop
     * saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only after a create with no saved bundle. The first of refreshTrackList and
     * onServiceConnected to see both a playlist and a service may start track 0, and then clears
     * it.
     */
    private boolean needsInitialLoad;
    private boolean activityPaused;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Refresh action whose expanded action view shows loading progress; null before the menu
     * exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds a progress request made while refreshMenuItem was still null; onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only on the expandable playlist
     * paths in onCreate, or restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button or cancel clears it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be a different object from the service's playlist, so
     * the two are compared through matches rather than by identity.
     */
    private Playlist playlist;
    private CacheLoader playbackController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView seekBarTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet looked up. The
     * share text falls back to the app name.
     */
    int appNameResId;
    /**
     * Together with pendingPermissionAction it describes a sound request waiting on a permission:
     * the request code (1 ringtone, 2 notification, 3 alarm) and the playlist index. -1 in both
     * means nothing is pending.
     */
    private int pendingPermissionRequestCode;
    private int pendingPermissionAction;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * Created on the first showToast call and reused after that, so each new message replaces the
     * text of the same toast object.
     */
    private Toast toast;

    // Seek bar and icon colors.
    private int normalColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * marks a bindService call that onStop must still undo, so onStart does not bind a second
     * time.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These flags gate the matching context menu entries and their handlers; shareOptionEnabled
     * gates the share item in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    // Whether the current time text is visible for the blinking effect.
    private boolean progressVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; results of track info fetches are shown through it.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    private ServiceConnection playerServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Blinks the current time while playback is paused by flipping its visibility on each
     * BlinkTimer tick.
     */
    private BlinkTimer progressBlinker;
    // Recurring one second timer that updates the seek bar and the current time text.
    private Runnable seekBarUpdater;

    static {
        Audio264007.sFirstRun = true;
        Audio264007.sActivityHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Builds the two service connections, the blinker and the seek bar updater as anonymous
     * objects over this activity's fields, so each callback sees whatever state exists when it
     * fires.
     */
    public Audio264007() {
        super();
        // -1 marks "not set" for the app name id and for both parts of the pending permission
        // request.
        this.appNameResId = -1;
        this.pendingPermissionRequestCode = -1;
        this.pendingPermissionAction = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.bindRequested = false;
        this.progressVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        // On connect, the local playlist is replaced by the service's playlist when the two match,
        // so rows and service share one object. When the service has no playlist or an empty one,
        // the local playlist is handed over instead. A non-empty playlist that does not match is
        // left alone.
        this.playerServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                Audio264007.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio264007.this.serviceBound = true;
                // Runs before the playlists are synced below, so if the service's playlist does
                // not yet match, the seek bar is disabled at this point.
                Audio264007.this.updateSeekBar();
                // A service that is already paused gets the blinking time at once.
                if (Audio264007.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio264007.this.startProgressBlink();
                }
                if (Audio264007.this.playlist != null && Audio264007.this.audioService != null) {
                    final Playlist servicePlaylist = Audio264007.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio264007.this.playlist.matches(servicePlaylist)) {
                            Audio264007.this.playlist = servicePlaylist;
                            // Each hand-over in this callback, in either direction, resets
                            // startPosition to 0 and turns autoplay off.
                            Audio264007.this.audioService.startPosition = 0;
                            Audio264007.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio264007.this.trackRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio264007.this.audioService.setPlaylist(Audio264007.this.playlist);
                        Audio264007.this.audioService.startPosition = 0;
                        Audio264007.this.audioService.setAutoPlay(false);
                    }
                    // needsInitialLoad is true only for a fresh create, when there is no saved
                    // bundle. As in refreshTrackList, track 0 is played only when the service is
                    // stopped, or paused on a different playlist. The flag is cleared so a later
                    // reconnect does not restart track 0.
                    if (Audio264007.this.needsInitialLoad) {
                        if (Audio264007.this.audioService.isStopped() || (Audio264007.this.audioService.isPaused()
                                && !Audio264007.this.playlist.matches(Audio264007.this.audioService.getPlaylist()))) {
                            Audio264007.this.playTrackAt(0);
                        }
                        Audio264007.this.needsInitialLoad = false;
                    }
                }
                // The indicators are redrawn from the stored modes, because getShuffleMode and
                // getRepeatMode read shared preferences before anything else.
                Audio264007.this.updateModeIndicators();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio264007.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                Audio264007.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio264007.this.cacheBound = true;
                // The cache service is pointed at this screen's own cache file name as soon as it
                // connects.
                Audio264007.this.cacheService.selectFile("Audio264007_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio264007.this.cacheBound = false;
                Audio264007.this.playbackController = null;
            }
        };
        this.progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio264007.this.currentTimeView != null) {
                    // VISIBLE shows the text and INVISIBLE hides it while keeping its space. The flag
                    // flips after each tick, so successive ticks alternate visible and hidden.
                    if (Audio264007.this.progressVisible) {
                        Audio264007.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio264007.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio264007.this.progressVisible = !Audio264007.this.progressVisible;
                }
            }
        });
        this.seekBarUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio264007.this.audioService != null) {
                    if (Audio264007.this.seekBar != null) {
                        final int currentTime = Audio264007.this.audioService.getPosition();
                        // A position of -1 still goes to setProgress, where ProgressBar clamps it
                        // to the bar's range, while the text shows 0:00.
                        if (currentTime != -1) {
                            Audio264007.this.seekBar.setProgress(currentTime);
                            Audio264007.this.setCurrentTimeText(TimeFormatter.format(currentTime));
                        }
                        else {
                            Audio264007.this.seekBar.setProgress(currentTime);
                            Audio264007.this.setCurrentTimeText("0:00");
                        }
                        // The updater reposts itself every 1000 ms only while the service is
                        // playing, so after a pause or stop the loop ends after at most one more
                        // tick.
                        if (Audio264007.this.audioService.isPlaying()) {
                            Audio264007.this.seekBar.postDelayed(Audio264007.this.seekBarUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". A remote item also gets " " plus its URL appended. With no
     * title the URL alone is used, or "" if that is empty too, and a non-empty result is wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = text + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }
                // A link is appended even when no tags are present; for example, title "Song" with
                // a link URL U gives "Song U".
                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            }
            else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        // An empty result is returned unwrapped, so callers can test for length 0 and substitute
        // the app name.
        return (text.length() == 0) ? "" : this.getString(R.string.listening_to, text);
    }
    
    /**
     * Records the pending request, then asks for WRITE_EXTERNAL_STORAGE, showing a rationale
     * dialog first when the platform says one is due. If the permission is already held,
     * setAsSound runs at once. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the same
     * mapping onRequestPermissionsResult uses.
     */
    private void requestStoragePermission(final int pendingPermissionRequestCode, final int pendingPermissionAction) {
        this.pendingPermissionRequestCode = pendingPermissionRequestCode;
        this.pendingPermissionAction = pendingPermissionAction;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Any answer other than the positive button drops the pending request.
                        switch (n) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio264007.this.pendingPermissionRequestCode = -1;
                                Audio264007.this.pendingPermissionAction = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending request code is what the platform hands back to
                                // onRequestPermissionsResult, so the sound type survives the round
                                // trip.
                                ActivityCompat.requestPermissions(Audio264007.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio264007.this.pendingPermissionRequestCode);
                                break;
                            }
                            default: {
                                Audio264007.this.pendingPermissionRequestCode = -1;
                                Audio264007.this.pendingPermissionAction = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio264007.this.pendingPermissionRequestCode = -1;
                        Audio264007.this.pendingPermissionAction = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequestCode);
            }
        }
        else {
            // For example, with the permission held, code 3 and index 5 set item 5 as sound type 4
            // (alarm_sound).
            switch (pendingPermissionRequestCode) {
                case 1: {
                    this.setAsSound(pendingPermissionAction, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingPermissionAction, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingPermissionAction, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared here because no permission callback follows when the permission was already
            // granted.
            this.pendingPermissionRequestCode = -1;
            this.pendingPermissionAction = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through unchanged. Callers pass 86400000 ms (one day), or 0 when onCreate is restoring track
     * info. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.action.LOAD", null, this, Audio264007_PlaylistManager.class);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio264007_playlist.json");
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. The title gains the stream's current title after
     * a blank line, and the metadata text lists online status, current and unique listeners, peak,
     * maximum and bitrate on separate lines. Artist, album and year are blanked, so
     * onPrepareDialog hides their rows.
     */
    private void fillStreamTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metaData) {
        // The check against empty() compares references, so only that exact object counts as "no
        // metadata".
        if (metaData != null && metaData != ShoutcastMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (metaData.getStreamTitle().length() > 0) {
                // For example, item title "Radio" and stream title "Song" give "Radio", two line
                // separators, then "Song".
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metaData.getStreamTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = ((metaData.online != 0) ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + lineSeparator + this.getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + lineSeparator + this.getString(R.string.metadata_peak_listeners, metaData.peakListeners) + lineSeparator + this.getString(R.string.metadata_max_listeners, metaData.maxListeners) + lineSeparator + this.getString(R.string.metadata_bitrate, metaData.bitrate);
        }
        else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Clears the running task and item at once. On the handler's looper it then removes the
     * progress dialog (id 3), fills the fields, resets the scroll offset and shows the info dialog
     * (id 2). Posting moves the dialog calls onto that looper whatever thread calls this method.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metaData) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio264007.this.removeDialog(3);
                    Audio264007.this.fillStreamTrackInfo(audioItem, metaData);
                    Audio264007.this.trackInfoScrollY = 0;
                    Audio264007.this.showingTrackInfo = true;
                    Audio264007.this.showDialog(2);
                    Audio264007.this.hasNewBadHtml(audioItem.url);
                }
            });
        }
    }
    
    /**
     * Drops the references to a finished or abandoned fetch without touching any dialog.
     */
    void resetTrackInfoDialog() {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
    }
    
    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }
    
    void prepareTrackInfoDialog() {
        // Nothing to prepare: onPrepareDialog fills dialog 2 from the fields.
    }
    
    /**
     * SEQUENTIAL redraws the shuffle icon in tintColor. SHUFFLE keeps the current drawable and
     * recolors it with normalColor, so the two modes differ by color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, stores its name
     * under PLAYLIST_MODE, and shows message when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when it is not already in the local
            // playlist's order, so a list that hasSameOrder reports as matching is not shuffled
            // again. Without a local playlist it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null  ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on this thread before the toast is shown.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF draws the plain repeat icon in tintColor, ONE_TRACK draws the single-track icon in
     * normalColor, and ALL_TRACKS draws the plain icon in normalColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Sets the repeat mode on the service and on the local playlist, redraws the indicator, stores
     * the mode under REPEAT_MODE and shows the optional message. onClick cycles OFF, ONE_TRACK,
     * ALL_TRACKS through it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); a cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * When both views exist, exactly one is visible. Pause shows only when playing is true and the
     * service is on this screen's playlist, so playback started from another screen shows play
     * here. The views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the path the
     * service gives for that URL.
     */
    private boolean cachedFileExists(final String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml, so a null lastBadHtml lets every
     * non-null URL through. onPrepareDialog fetches a stream's page only when this returns true.
     */
    private boolean hasNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    /**
     * Records the pending request and explains why it is needed. On OK it opens the system page
     * for this package's write settings permission with request code 50. onActivityResult then
     * carries the request on to the storage step if writing is allowed, or drops it.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequestCode, final int pendingPermissionAction) {
        this.pendingPermissionRequestCode = pendingPermissionRequestCode;
        this.pendingPermissionAction = pendingPermissionAction;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio264007.this.pendingPermissionRequestCode = -1;
                        Audio264007.this.pendingPermissionAction = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrimex.ost.boruto.full.mp3"));
                        Audio264007.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio264007.this.pendingPermissionRequestCode = -1;
                        Audio264007.this.pendingPermissionAction = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio264007.this.pendingPermissionRequestCode = -1;
                Audio264007.this.pendingPermissionAction = -1;
            }
        });
    }

    // Moves the loaded playlist's selection to the service's current item and hands it to the service.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very object, only the playback state below
                // is copied.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // A service playlist that does not match the loaded one is left untouched: the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when the item at that index is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new playlist, first as an item and then by its URL.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's selection as it
                    // was loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new one is handed
            // over with its selection unchanged.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * A color of -1 means no swatch color: normalColor then becomes the toolbar theme's text color
     * when that attribute resolves, and otherwise keeps its previous value. tintColor starts as
     * normalColor and becomes the theme's accent color, with normalColor given as the fallback.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int resolveStyle = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolveStyle != 0) {
                this.normalColor = ThemeAttributes.getTextColor(ThemeAttributes.getStyledAttributes(this, resolveStyle));
            }
        }
        else {
            this.normalColor = color;
        }
        this.tintColor = this.normalColor;
        final int resolveStyle = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resolveStyle != 0) {
            this.tintColor = ThemeAttributes.getAccentColor(ThemeAttributes.getStyledAttributes(this, resolveStyle), this.normalColor);
        }
        // The control bar icons and times take normalColor; the shuffle and repeat indicators take
        // tintColor until updateShuffleIndicator or updateRepeatIndicator recolors them for the
        // current mode.
        final ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.normalColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.normalColor);
        }
        final ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView)this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.normalColor);
        }
    }
    
    /**
     * index is the playlist index and soundType the sound type (1, 2 or 4). getSoundTypeName
     * throws for any other type.
     */
    private void setAsSound(final int index, final int soundType) {
        // Checks in order: storage mounted, a playlist, a valid index holding an item, not a live
        // stream, and for ringtones a phone radio. Each failure shows a long toast instead of
        // starting the service.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService; SetRingtoneReceiver is registered for its
                        // RINGTONE_SET and ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Selects index in the local playlist, hands that playlist to the service and starts it with a
     * play intent carrying TRACK_INDEX. The item is taken from the adapter, so nothing is sent
     * when there is no adapter or no item at that index.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.trackRecycler.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar reload the title from
            // the service's now playing text.
            this.seekBarTitleView = null;
            // startService does not bind. Without a live binding, this binds with the same intent
            // and sets bindRequested so onStop unbinds later; otherwise it refreshes the seek bar
            // directly.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }
    
    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.seekBarTitleView == null) {
            this.seekBarTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.seekBarTitleView != null) {
            this.seekBarTitleView.setText(text);
        }
    }
    
    /**
     * Builds an empty playlist shell with the folder, stored modes and owner class, and asks the
     * manager to expand the resource arrays into it, with SAVE_AFTER_EXPANDING set. Progress shows
     * on the refresh action until PlaylistManagerReceiver hides it, on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio264007_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio264007/playlist_746116_495624_264007";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The shell is handed over through the manager's static setCurrentPlaylist rather than as
        // an intent extra.
        Audio264007_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264007_track_files);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264007_track_titles);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264007_track_descriptions);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264007_track_types);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio264007_playlist.json");
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }
    
    /**
     * Creates the adapter on first use, and otherwise swaps the playlist into the existing
     * adapter. It then scrolls to the row that savePlaylistPosition stored, 0 if none was stored.
     */
    private void refreshTrackList() {
        if (this.trackRecycler != null) {
            if (this.trackRecycler.getAdapter() == null) {
                this.trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio264007));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)this.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.trackLayoutManager != null) {
                    this.trackLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsInitialLoad && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // On a fresh create, track 0 is played only when the service is stopped, or is
                // paused on a different playlist.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.needsInitialLoad = false;
            }
        }
    }
    
    /**
     * Reads shared preferences first, with OFF as the stored default, so the fallbacks to the
     * playlist, the service or OFF run only when getSharedPreferences returns null. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference defaults to SEQUENTIAL, and
     * valueOf throws on a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row, the playback state name and the current index in the
     * activity's private preferences. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, and that is stored as 0. Called from onPause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (this.trackLayoutManager != null) {
            int firstVisiblePosition = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing, otherwise matches decides. Seek bar, button and receiver
     * updates check this, so another screen's playback does not drive this screen's controls.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so the
     * result is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stopping also forces the time visible, since the blinker may have left it INVISIBLE.
     */
    private void stopProgressBlink() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
     * phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Expanding the refresh item's action view shows the progress. If the menu is not built yet,
     * the request is held in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Also clears a held request, so a later menu creation does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    /**
     * Looks the seek bar up again on every call, since onStop nulls it. With the service on this
     * playlist the bar is enabled; once the service is prepared, the maximum, position, times and
     * title follow the service, and the updater is posted while playing. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is loaded only when no title view is cached, which is the case
                    // after playTrackAt or onStop cleared it.
                    if (this.seekBarTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the updater and the
                        // receivers, so only drags by the user seek the player.
                        if (fromUser && Audio264007.this.audioService != null) {
                            if (Audio264007.this.isPlayingThisPlaylist()) {
                                Audio264007.this.audioService.seekTo(progress);
                            }
                            Audio264007.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Hands the current playlist to the manager through setCurrentPlaylist and asks it to write
     * the JSON file; a PLAYLIST_SAVED broadcast is received but causes no action.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.action.SAVE", null, this, Audio264007_PlaylistManager.class);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio264007_playlist.json");
        Audio264007_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startProgressBlink() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }
    
    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Each entry's group id picks the action in onContextItemSelected and its item id carries the
     * row position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 12 download, 19 delete.
     * Ringtone also needs telephony, and download and delete appear only for cacheable items that
     * are not live streams.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        // An invalid position adds no entries at all, not even a header.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio264007_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Delegates to the static ParentChecker shared by all instances.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio264007.sActivityHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the write settings page opened by requestWriteSettingsPermission. On
     * return the permission is checked again: if writing is allowed and a request is pending, the
     * flow continues to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequestCode != -1 && this.pendingPermissionAction != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequestCode, this.pendingPermissionAction);
                }
            }
            else {
                this.pendingPermissionRequestCode = -1;
                this.pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands this screen's playlist to the service, so it plays this
                    // list even if another list was loaded, starting at the local current index (0
                    // without a playlist).
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist.
                // Otherwise they only move the local selection and redraw the rows, without
                // starting playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.trackRecycler.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips between SEQUENTIAL and SHUFFLE
                // from what preferences hold rather than from the playlist's field.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each click moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Group ids mirror those used in onCreateTrackContextMenu, and the item id is the row
     * position. Groups not in the switch go to the superclass, and every group in the switch
     * returns true even when its guards skipped the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        // An item id of -1 carries no position and goes straight to the superclass.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // The sound entries need write settings permission first; with it they go
                        // straight to the storage step. For example, notification on row 4 calls
                        // requestStoragePermission(2, 4).
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String nowPlayingText = this.buildNowPlayingText(item);
                                // When buildNowPlayingText returns empty, the share text falls
                                // back to listening_to with the app name.
                                final String shareText = nowPlayingText.length() == 0
                                        ? this.getString(R.string.listening_to, AppUtil.getAppName(this, this.appNameResId)) : nowPlayingText;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Storing the item and showing the progress dialog (id 3) makes
                            // onPrepareDialog start the matching metadata task for it.
                            this.gettingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Group 11 downloads with the last flag true and, in the intent fallback, AUTOPLAY
                // true; group 12 below passes false in both places.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // URL.
                                this.cacheService.download(item.url, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", item.url);
                                intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.url, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", item.url);
                            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row at the given position.
                case 14: {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current item; any other row is ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset;
                        // Group 18 resets progress. For the service's current item it also seeks
                        // the player to 0; in both cases a bound cache service gets progress 0 for
                        // the row's URL. The rows are redrawn only when something was reset.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                            }
                            progressReset = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                            progressReset = true;
                        }
                        else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            final RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Deletion goes through the bound cache service when one exists, and
                            // otherwise through a DELETE intent to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.url);
                                break;
                            }
                            final Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", item.url);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    /**
     * Inflates the control bar, wires its buttons to onClick and sets up the list. It restores
     * dialog, title and progress state from the bundle, then starts a playlist load or builds the
     * playlist directly. Binding to the player waits until onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio264007_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // If the stub yields no view, the control bar is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.trackRecycler = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when the adapter's content
        // changes.
        this.trackRecycler.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackRecycler.setLayoutManager(this.trackLayoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtil.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a fetch was running or the info dialog was open at
            // save time; it switches the max age passed to startPlaylistLoad below to 0.
            restoringTrackInfo = this.gettingTrackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        // Derived after the restore, so only a start without saved state may auto-play track 0.
        this.needsInitialLoad = (bundle == null);
        // While the manager is already loading, no new load is started and a broadcast delivers
        // the playlist; progress is shown if the manager is expanding.
        if (!Audio264007_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264007_track_types, R.array.Audio264007_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // For an expandable playlist, the refresh item is kept and the saved JSON is
                // loaded through the manager, with the max age chosen by restoringTrackInfo;
                // PlaylistManagerReceiver installs the result.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that is not expandable is built straight from the four resource
                // arrays with the stored modes and shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio264007/playlist_746116_495624_264007";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio264007_track_files, R.array.Audio264007_track_titles, R.array.Audio264007_track_descriptions, R.array.Audio264007_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        }
        else {
            // Without a bundle, the expandable and refresh flags are recomputed from the arrays;
            // with one, the restored values stand.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264007_track_types, R.array.Audio264007_track_files);
            }
            if (Audio264007_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors for the theme's text color; onToolbarSwatchReady repaints with
        // a real color once a swatch arrives.
        this.applyThemeColors(-1);
    }
    
    /**
     * Id 2 is the track info dialog built around trackInfoView; id 3 is an indeterminate progress
     * dialog shown while track info is fetched. The managed dialog system creates each once until
     * removeDialog, and onPrepareDialog refills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio264007.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio264007.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a task is running, a cancel stops it and removes the dialog, so the next
                // showDialog(3) creates and prepares it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio264007.this.trackInfoTask != null) {
                            Audio264007.this.trackInfoTask.cancel(true);
                            Audio264007.this.trackInfoTask = null;
                            Audio264007.this.gettingTrackInfoItem = null;
                            Audio264007.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Removes the share item when it is disabled and the refresh item unless needRefreshAction; a
     * held progress request is applied as soon as refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * cancel(true) stops a running info task, interrupting its worker thread if it is running, and
     * the service reference is dropped with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshTrackList can scroll back
                // to it when the expanded playlist arrives.
                this.savePlaylistPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries need a playlist; without one they report unhandled, and the item
            // passes to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String nowPlayingTitle = "";
                // A prepared service supplies the text: its now playing text unless that equals
                // no_track, plus the current item's link. Otherwise the local current item is
                // described through buildNowPlayingText. For example, now playing "Song" with no
                // link gives listening_to wrapped around "Song".
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingTitle = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (nowPlayingTitle.length() > 0) {
                            nowPlayingTitle += " ";
                        }
                        nowPlayingTitle += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingTitle = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String nowPlayingText = nowPlayingTitle.length() == 0
                        ? this.getString(R.string.listening_to, AppUtil.getAppName(this, this.appNameResId)) : nowPlayingTitle;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries apply the mode but still return false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved each time the screen leaves the foreground.
        this.savePlaylistPosition();
        this.activityPaused = false;
    }
    
    /**
     * For id 2, each field row (heading, divider line and text) is shown with its text, or hidden
     * completely when the field is null or empty; only the title falls back to track_has_no_title.
     * For id 3, a background task is started for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is posted so it is applied after the dialog's
                        // views are laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio264007.this.trackInfoScrollY);
                                }
                            });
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem gettingTrackInfoItem = this.gettingTrackInfoItem;
            if (gettingTrackInfoItem != null) {
                // A live stream's page is fetched unless its URL equals lastBadHtml; in that case
                // the info dialog opens at once with empty metadata.
                if (gettingTrackInfoItem.type.isLiveStream()) {
                    if (this.hasNewBadHtml(gettingTrackInfoItem.url)) {
                        this.gettingTrackInfoItem = gettingTrackInfoItem;
                        // MetadataFetchListener receives the result for this item, and
                        // trackInfoTask keeps the task so a cancel of the progress dialog or
                        // onDestroy can stop it.
                        final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new MetadataFetchListener(this, gettingTrackInfoItem));
                        this.trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[] { gettingTrackInfoItem.url });
                    }
                    else {
                        this.showTrackInfo(gettingTrackInfoItem, ShoutcastMetadata.empty());
                    }
                }
                else {
                    // Other items have their tags read: assets through an AssetFileDescriptor
                    // opened under the playlist folder, and everything else through
                    // FileMetadataTask with the URL.
                    this.gettingTrackInfoItem = gettingTrackInfoItem;
                    final TrackInfoCallback trackInfoTaskCallback = new TrackInfoLoadedCallback(this, gettingTrackInfoItem);
                    if (gettingTrackInfoItem.isAsset()) {
                        final AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoTaskCallback);
                        this.trackInfoTask = assetTrackInfoTask;
                        try {
                            final String source = gettingTrackInfoItem.url;
                            // A dialog restored after a rotation may come before the playlist; its
                            // folder is this screen's.
                            final String folder = (this.playlist != null) ? this.playlist.folder : "Audio264007/playlist_746116_495624_264007";
                            // For example, folder "F" and url "a.mp3" give "F/a.mp3"; a null or
                            // empty folder uses the url as it is.
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                            assetTrackInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackTask(this, gettingTrackInfoItem));
                            }
                        }
                    }
                    else {
                        final FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoTaskCallback);
                        this.trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[] { gettingTrackInfoItem.url });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }
    }
    
    /**
     * Each time the menu is shown, the submenu entries that match the stored shuffle and repeat
     * modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem menuItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * On a grant, request codes 1, 2 and 3 set sound types 1, 2 and 4 for the pending index. A
     * denial or an empty result does nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionAction, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionAction, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionAction, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequestCode = -1;
        this.pendingPermissionAction = -1;
    }
    
    /**
     * For an expandable playlist, a return from stopped refreshes the ads and reads the manager's
     * status: EXPANDED expands the playlist again, SAVED reloads it with the one-day max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus readStatus = Audio264007_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves what onCreate restores: the item being fetched, the dialog state and fields, the
     * scroll offset, the refresh progress flags and the title text.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing; otherwise nothing is
        // written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds to AudioService unless a binding is live or pending, registers each receiver that is
     * not yet registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed but does not deliver
            // this intent to onStartCommand, so the START action and PLAYER_TYPE only reach the
            // binding.
            final Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.updateSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio264007_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        // A bind still pending is undone too; bindRequested is reset with serviceBound so the next
        // onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The seek bar and title views are dropped, so the next updateSeekBar finds them again and
        // reloads the title.
        this.seekBarTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }
    
    /**
     * A color of -1 keeps the control bar background; textColor goes straight to applyThemeColors,
     * where -1 means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // Supplies the layout the base class sets up as the content view.
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrimex.ost.boruto.full.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Installs playlists sent by the manager. LOADED and EXPANDED take getCurrentPlaylist, apply
     * the stored modes, sync the service and redraw; NOT_LOADED starts an expansion; an ERROR with
     * status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean updateService = true;
            final String action = intent.getAction();
            if ("com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before this.playlist is replaced, so it compares with
                // the old local playlist. It stays true only with a service whose playlist is null
                // or matches that old list.
                if (Audio264007.this.audioService == null
                        || Audio264007.this.audioService.getPlaylist() != null && !Audio264007.this.audioService.getPlaylist().matches(Audio264007.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio264007.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio264007.this.getShuffleMode();
                final Playlist currentPlaylist = Audio264007_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio264007.this.playlist = currentPlaylist;
                    Audio264007.this.playlist.repeatMode = repeatMode;
                    Audio264007.this.playlist.shuffleMode = shuffleMode;
                    Audio264007.this.syncServicePlaylist(Audio264007.this.playlist);
                    Audio264007.this.refreshTrackList();
                    Audio264007.this.updateModeIndicators();
                    // A loaded playlist is written back to the JSON file at once.
                    Audio264007.this.savePlaylist();
                    // updateService is only still true with a non-null audioService, as checked
                    // above.
                    if (updateService) {
                        Audio264007.this.audioService.setPlaylist(Audio264007.this.playlist);
                        Audio264007.this.audioService.startPosition = 0;
                    }
                    Audio264007.this.updateSeekBar();
                    // After a load, a paused service on this playlist restarts the blinking time.
                    if (Audio264007.this.audioService != null && Audio264007.this.isPlayingThisPlaylist() && Audio264007.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio264007.this.startProgressBlink();
                    }
                }
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio264007.this.expandPlaylist();
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio264007.this.audioService == null
                        || Audio264007.this.audioService.getPlaylist() != null && !Audio264007.this.audioService.getPlaylist().matches(Audio264007.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio264007.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio264007.this.getShuffleMode();
                final Playlist currentPlaylist = Audio264007_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio264007.this.playlist = currentPlaylist;
                    Audio264007.this.playlist.repeatMode = repeatMode;
                    Audio264007.this.playlist.shuffleMode = shuffleMode;
                    Audio264007.this.syncServicePlaylist(Audio264007.this.playlist);
                    Audio264007.this.refreshTrackList();
                    Audio264007.this.updateModeIndicators();
                    if (updateService) {
                        Audio264007.this.audioService.setPlaylist(Audio264007.this.playlist);
                        Audio264007.this.audioService.startPosition = 0;
                    }
                }
                Audio264007.this.hideRefreshProgress();
            }
            else if (!"com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrimex.ost.boruto.full.mp3.Audio264007.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio264007.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Turns player broadcasts into UI changes, but only while the service plays this screen's
     * playlist; broadcasts arriving at any other time are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio264007.this.isPlayingThisPlaylist()) {
                if ("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.STATE");
                    intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is null or is not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing loads the title from the service, shows pause, stops the blink
                        // and resets the progress to 0:00.
                        case Preparing: {
                            if (Audio264007.this.audioService != null) {
                                Audio264007.this.setTrackTitle(Audio264007.this.audioService.getNowPlayingText());
                            }
                            Audio264007.this.updatePlayPauseButtons(true);
                            Audio264007.this.stopProgressBlink();
                            if (Audio264007.this.seekBar != null) {
                                Audio264007.this.seekBar.setProgress(0);
                            }
                            Audio264007.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the bar, shows play, stops the blink, and blanks the
                        // title unless it already shows no_track.
                        case Stopped: {
                            Audio264007.this.resetSeekBar();
                            Audio264007.this.updatePlayPauseButtons(false);
                            Audio264007.this.stopProgressBlink();
                            if (Audio264007.this.statusText != null && !Audio264007.this.statusText.equals(Audio264007.this.getString(R.string.no_track))) {
                                Audio264007.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio264007.this.updateSeekBar();
                            Audio264007.this.updatePlayPauseButtons(true);
                            Audio264007.this.stopProgressBlink();
                            break;
                        }
                        // Paused shows play and starts the blinking time.
                        case Paused: {
                            Audio264007.this.updatePlayPauseButtons(false);
                            Audio264007.this.startProgressBlink();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every state change redraws the rows, so the per-track state in each row
                    // follows the player.
                    final RecyclerView.Adapter adapter = Audio264007.this.trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio264007.this.seekBar != null) {
                        // The bar and time move to SEEK_POSITION, or to 0 when the extra is
                        // missing.
                        final int position = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.SEEK_POSITION", 0);
                        Audio264007.this.seekBar.setProgress(position);
                        Audio264007.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Missing or empty text shows no_track. Non-empty text is blanked while the
                    // service is stopped and the title is not no_track, matching the Stopped case.
                    String stringExtra = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.NOW_PLAYING_TEXT");
                    if (stringExtra != null && stringExtra.length() != 0) {
                        if (Audio264007.this.audioService != null && Audio264007.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio264007.this.statusText != null
                                && !Audio264007.this.statusText.equals(Audio264007.this.getString(R.string.no_track))) {
                            stringExtra = "";
                        }
                    }
                    else {
                        stringExtra = Audio264007.this.getString(R.string.no_track);
                    }
                    Audio264007.this.setTrackTitle(stringExtra);
                }
                else if (!"com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galrimex.ost.boruto.full.mp3.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED needs no action; ERROR puts its message in the title when the
                    // message is present.
                    final String errorMessage = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio264007.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Checks the cache entries of the playlist's items and updates their download and
     * playback states; the list is refreshed when anything changed.
     */
    final class CacheCheckTask extends AsyncTask
    {
        /**
         * The screen whose playlist and services are read from the worker thread.
         */
        Audio264007 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // A downloaded flag is kept only when keepCachedCopies is true and the file
                // exists; queued entries are downloaded only when autoDownloadQueued is true.
                final boolean keepCachedCopies = NetworkState.isStorageReady();
                final boolean autoDownloadQueued = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem audioItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each row, so cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrentItem = item.isSameTrack(audioItem);
                            if (this.activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded && !(keepCachedCopies && this.activity.cachedFileExists(url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is then written from the service: STREAMING
                            // or PLAYING while playing, PAUSED when paused. Each write counts as a
                            // change even if the state was already the same.
                            if (samePlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the downloaded flags are checked.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).downloaded && !(keepCachedCopies && this.activity.cachedFileExists(url))) {
                                this.activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService cacheService = this.activity.cacheService;
                }
                changed = false;
            }
            // The Boolean tells onPostExecute whether the rows need redrawing.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            // A cancelled task never redraws, and neither does one that found no change.
            if (!this.isCancelled() && changed && this.activity.trackRecycler != null) {
                final RecyclerView.Adapter adapter = this.activity.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
