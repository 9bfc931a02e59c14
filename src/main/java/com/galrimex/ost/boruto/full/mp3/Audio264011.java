/*
 * Audio player screen for one fixed playlist. It lists the tracks in a RecyclerView, controls a
 * bound AudioService mostly through start intents carrying play, pause, stop, previous and next
 * actions, and mirrors the service's state in the seek bar, time labels, title and play/pause
 * buttons. The playlist is either built at once from resource arrays or obtained from
 * Audio264011_PlaylistManager, which loads, expands and saves it and reports back through
 * broadcasts; PlaylistManagerReceiver turns these into a new playlist that syncServicePlaylist
 * hands to the service. The service binding and the three receivers are set up in onStart and
 * released in onStop, and shuffle and repeat modes live in shared preferences that are reread on
 * each use. Per-track actions come from a context menu whose group id names the action and whose
 * item id carries the row, and the track-info action runs through managed dialogs 3 and 2.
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
 * onCreate registers the activity as the click listener of the transport buttons and mode
 * indicators. It is also passed to PlaylistAdapter in both listener roles, so row taps arrive at
 * onTrackSelected and long presses at onCreateTrackContextMenu.
 */
public class Audio264011 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These are the ids of the two managed dialogs. Showing 3 makes onPrepareDialog start a
     * metadata fetch for pendingTrack. showTrackInfo later removes 3 and shows 2, whose content
     * comes from the trackInfo fields below.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // region Analytics
    private static String getAnalyticsEventName() {
        // Lower-casing "Audio" + "_event" yields "audio_event".
        return ("Audio" + "_event").toLowerCase();
    }
    // endregion

    boolean showingTrackInfo;
    private static boolean showHints = true;
    /**
     * The checker is static, so every instance of this screen shares one object, and
     * isParentReachable is the only place that uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate resolves it once through AppUtil, and share texts fall
     * back to the app name it refers to.
     */
    int appNameResId = -1;
    /**
     * This is the swatch color painted behind the music controls. onToolbarSwatchReady sets it
     * only when the color it receives is not -1.
     */
    private int toolbarColor;
    /**
     * This holds the last text passed to setTrackTitle, kept even when the title view was not
     * found. It survives recreation through the saved state, and the receiver compares it with the
     * no_track string when playback stops.
     */
    private String statusText;
    // Permission request handling
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * These fields hold the content of track-info dialog 2, apart from its views. onPrepareDialog
     * copies them into the views, and onSaveInstanceState and onCreate carry them across
     * recreation. trackInfoScrollY is the description's scroll offset, which is reapplied after
     * layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean configChanging;
    /**
     * This is the playlist the screen shows. It stays null until the resource build in onCreate or
     * a PlaylistManager broadcast supplies one. It may become the very object the service plays
     * when onServiceConnected adopts the service's matching playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily by showToast and reused for every mode message.
     */
    private Toast toast = null;
    /**
     * Both colors start with the same ARGB value and are replaced in applyToolbarTheme. The
     * highlight color tints the transport controls, the title and the time labels, and active mode
     * indicators. The dim color tints SEQUENTIAL shuffle and OFF repeat.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    /**
     * serviceStarting is set before bindService is called, and serviceBound is set when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds and clears
     * both, so one binding exists per start/stop cycle.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * This is the connection to AudioService. On connect it takes the service object out of the
     * binder, refreshes the controls, reconciles this screen's playlist with the service's, and
     * restores the mode indicators from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast and assign background service
            ServiceBinder binder = (ServiceBinder) service;
            // The binder is this app's ServiceBinder. Its serviceRef yields the service object,
            // which is cast to AudioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The seek bar and buttons are refreshed before any playlist handling, so the controls
            // reflect the service even when no playlist has loaded yet.
            updateSeekBar();

            // A pause that happened before this binding would otherwise show no blink, because the
            // receiver starts the blinker only in response to a Paused state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // If the service has a playlist, we've already started playing it
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // An absent or empty service playlist receives ours at start position 0 with
                // autoplay off, so the service is ready without starting to play.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    // Jump start playback
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Resume playback of the tracks we started playing
                    if (playlist.matches(playingPlaylist)) {
                        // When the service already plays matching tracks, the screen adopts the
                        // service's Playlist object. Screen and service then share one current
                        // index and playback state, and the adapter is pointed at the same object
                        // so the rows reflect it.
                        playlist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playingPlaylist);
                        }
                    }
                }

                // If we were refreshing the playlists, jump start playback of the new one, unless a
                // track plays or one of this playlist is paused
                if (pendingRefresh) {
                    // pendingRefresh is true only on a fresh launch. Example: if the service is
                    // stopped, track 0 starts; if it is paused on another playlist, track 0 also
                    // starts; if it is playing anything, or paused on this playlist, nothing
                    // starts. The flag is cleared in every case, and refreshPlaylistView applies
                    // the same rule, so only the first of the two to run acts.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    pendingRefresh = false;
                }
            }

            // Update the playlist mode indicators from the saved values
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Preferences take precedence in loadShuffleMode and loadRepeatMode, so the icons show
            // what the user last chose rather than what the service reports.
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * These four switches gate the ringtone, notification, alarm and share entries. Both
     * onCreateTrackContextMenu and onContextItemSelected test them, so turning one off both hides
     * the entry and ignores it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When this is true, onCreateOptionsMenu forces the share item to show as an icon. When it is
     * false, the item is removed from the menu.
     */
    private boolean shareInOptionsMenu = true;
    /**
     * This is the blink phase: true means the next tick makes the current-time view visible, false
     * means it hides the view.
     */
    private boolean blinkOn = false;
    /**
     * Each tick flips the current time view between visible and invisible, giving the blinking
     * "paused" indicator.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks that arrive before the current-time view has been looked up change nothing,
            // not even the phase.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * The Handler is created while the activity is constructed on the main thread. Runnables
     * posted to it, such as track-info results, fallbacks and errors, therefore run where dialogs
     * may be shown.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is null until onCreateOptionsMenu finds it. progressWhenReady records a
     * refresh animation requested before then, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * When this is false, onCreateOptionsMenu removes the refresh item. It is set to true for
     * expandable playlists and survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * This is true when the resource arrays describe a playlist that needs the PlaylistManager. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * This requests a one-time automatic start of track 0 after a fresh launch. Whichever runs
     * first of onServiceConnected and refreshPlaylistView, with playlist and service both
     * available, consumes it.
     */
    private boolean pendingRefresh;
    /**
     * This is the track whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, saved across recreation, and cleared when the fetch completes, fails or is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch is kept here so that cancelling dialog 3 or destroying the activity can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    private CacheLoader cacheHandle;
    /**
     * hasHtmlChanged compares a live stream's URL with this value, and stream metadata is fetched
     * only when the two differ. Because the field is volatile, a write from any thread is visible
     * to the UI thread.
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;
    /**
     * On connect this keeps the cache service and points it at this screen's own cache file name.
     * On disconnect it drops the bound flag and cacheHandle.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast and assign background service
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("Audio264011_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    /**
     * This is a self-rescheduling tick. Each run copies the service position into the seek bar and
     * the current-time label, and posts itself one second later while the service is playing. The
     * loop therefore ends at the first tick after playback pauses or stops, or once seekBar or
     * audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's value for an unknown position; it is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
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
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When set, this task is cancelled and cleared in onStop, and its loops check for cancellation
     * on every item.
     */
    private CacheSyncTask cacheTask;
    /**
     * This holds the content view of the latest dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;

    /**
     * This builds the share sentence for one track. A title gets artist, album and year appended
     * in parentheses when present, and then the URL if the item has a link. Without a title, the
     * URL alone is used. A null item, or one with neither title nor URL, returns an empty string,
     * and callers then substitute the app name.
     */
    private String formatTrackLabel(AudioItem audioItem) {

        // Track name at the top
        String name = audioItem != null ? audioItem.title : "";
        // A missing title falls back to the URL. The URL branch never appends the credits or a
        // second copy of the link.
        if (name == null || name.length() <= 0) {
            name = audioItem != null ? audioItem.url : "";
            if (name == null || name.length() <= 0) {
                name = "";
            } else {
                name = audioItem != null ? audioItem.url : "";
            }
        } else {
            // Artist, album & year if all available
            String artist = audioItem != null ? audioItem.artist : "";
            String album = audioItem != null ? audioItem.album : "";
            String year = audioItem != null ? audioItem.year : "";
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". Album "B" alone
            // gives "T (B)". With none of the three, the bare title is kept without parentheses.
            if (hasArtist || hasAlbum || hasYear) {
                String credits = name + " (";
                if (hasArtist) {
                    credits += artist;
                    if (hasAlbum) {
                        credits += ", " + album;
                    }
                    if (hasYear) {
                        credits += ", " + year;
                    }
                } else if (hasAlbum) {
                    credits += album;
                    if (hasYear) {
                        credits += ", " + year;
                    }
                } else if (hasYear) {
                    credits += year;
                }
                name = credits + ")";
            }

            // Add the link
            if (audioItem.hasLink()) {
                // audioItem is non-null here, because a null item produces an empty title and
                // takes the other branch. The URL is separated from the credits by one space.
                if (name.length() > 0) {
                    name += " ";
                }
                name += audioItem.url;
            }
        }

        // Nothing to name gives an empty text, so the caller's fallback applies.
        return (name.length() == 0) ? "" : getString(R.string.listening_to, name);
    }

    // Request permission to set the ringtone
    private void setRingtoneWithPermission(int ringtoneType, int recyclerPosition) {
        // The request is stored first so that the asynchronous paths can finish it later: the
        // dialog listener, onRequestPermissionsResult and onActivityResult. The sound type doubles
        // as the permission request code, so cases 1 to 3 of onRequestPermissionsResult map back
        // to the sound types.
        pendingRequestCode = ringtoneType;
        pendingPosition = recyclerPosition;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, the user is asked. A confirmation dialog comes first when
        // the platform says a rationale should be shown; otherwise the system prompt opens at
        // once, and the result arrives in onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation to the user?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a confirmation dialog. Once the user confirms, try again.
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which_button) {
                        switch (which_button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pendingRequestCode, which equals
                                // the ringtoneType set when this method started.
                                ActivityCompat.requestPermissions(
                                        Audio264011.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Pressing Cancel, or any other button, abandons the request so
                                // that a later permission result does not act on a stale row.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside touch clears the request
                        // just as Cancel does.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, yesListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // The sound is set synchronously when permission is already held. Codes other than
                // 1 to 3 do nothing but still clear the pending state below.
                case 1:
                    setSystemSound(recyclerPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSystemSound(recyclerPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSystemSound(recyclerPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * This asks the PlaylistManager service to load this screen's saved JSON playlist, passing age
     * as the max-age extra in milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long age) {
        Intent loadIntent = new Intent(
                "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.action.LOAD",
                null,
                this,
                Audio264011_PlaylistManager.class);
        loadIntent.putExtra(
                "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME",
                "Audio264011_playlist.json");
        loadIntent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadIntent);
    }

    /**
     * This receives the fetched stream metadata for trackInfo. The pending fetch state is cleared
     * at once, and the dialog swap is posted to the UI handler, so removeDialog and showDialog run
     * on the handler's thread whatever thread the caller uses.
     */
    void showTrackInfo(final AudioItem trackInfo, final ShoutcastMetadata metadata) {
        pendingTrack = null;
        trackInfoTask = null;
        // handler is final and initialised at construction, so this branch is always taken.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String lineSeparator =
                            System.getProperty("line.separator");
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // The check compares by reference against the shared empty instance, which the
                    // no-fetch path in onPrepareDialog passes. Example: title "Radio" with stream
                    // title "Song" becomes "Radio", a blank line, then "Song". An empty stream
                    // title leaves only "Radio".
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = trackInfo.title + lineSeparator +
                                    lineSeparator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = trackInfo.title;
                        }
                        // This lists the online or offline status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line, in the
                        // platform line separator.
                        trackInfoShoutcast =
                                (metadata.online != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                                metadata.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackInfo.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfo.description;
                    // New content starts scrolled to the top. onPrepareDialog posts this offset to
                    // the ScrollView after layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasHtmlChanged(trackInfo.url);
                }
            });
        }
    }

    /**
     * This clears the fetch state without cancelling the task. Cancellation is done by the dialog
     * 3 cancel listener and onDestroy.
     */
    void resetTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Only the scroll offset is reset here. onPrepareDialog copies the text fields into the views
     * when dialog 2 is next shown.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Nothing to prepare: onPrepareDialog fills dialog 2 from the fields.
    }

    // Set the current shuffle mode indicator
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // The view is looked up on each call, so the method works whether or not the controls stub
        // has been inflated; a missing button is skipped.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps whatever drawable is already set and only retints it with the
                // highlight color. The other branches reset the drawable and apply the dim color.
                case SHUFFLE:
                    shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the option, update the service and view and save the preference
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Our copy is shuffled on switching to SHUFFLE. Switching to SEQUENTIAL only changes the
        // mode field and leaves the current order as it is.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service playlist, shuffling it unless it holds the same tracks as ours
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's playlist may be the same object as ours after onServiceConnected adopted
        // it. The order check decides whether a second shuffle is applied.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIcon(shuffleMode);

        // Save the mode for next time
        SharedPreferences prefs = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next loadShuffleMode, for example on the
                // next indicator click, reads the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Optionally post a toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Set the current repeat mode indicator
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat
        // drawable and end up differing only by highlight versus dim tint.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The last setColorFilter call wins, so ALL_TRACKS shows the highlight color.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the option, update the service and view and save the preference
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the service
        if (audioService != null) {
            // Unlike shuffle, repeat is pushed to the service through its setter rather than
            // through a field of the service's playlist, and it applies even when the service
            // plays another screen's playlist.
            audioService.setRepeatMode(repeatMode);
        }

        // Update the saved object
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator
        updateRepeatIcon(repeatMode);

        // Save the mode for next time
        SharedPreferences prefs = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Optionally post a toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Show the option
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener yesListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to yesListener, which switches on the button code: BUTTON_POSITIVE
        // proceeds and BUTTON_NEGATIVE clears the request. cancelListener covers dismissal without
        // a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Update the Play and Pause buttons based on state
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only want to hide the play button once we're sure that the current track
        //  should appear in the player
        boolean isOurs = isPlaying && isPlayingCurrentPlaylist();

        // Buttons are found lazily and cached. Exactly one of play and pause is visible. Example:
        // if the service plays another screen's playlist, isOurs is false even while audio plays,
        // so play stays visible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isOurs) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isOurs) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Compare the given page with the last one with metadata
    private boolean hasHtmlChanged(String newHtml) {
        // Only a non-null URL different from lastBadHtml counts as changed. A null URL returns
        // false, and while lastBadHtml is null every non-null URL counts as changed.
        if (newHtml != null) {
            if (!newHtml.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    // Request permission to write the settings
    private void requestWriteSettingsWithPermission(int ringtoneType, int recyclerPosition) {
        // This path is used when the app cannot yet write system settings. After the user
        // confirms, the platform's manage-write-settings screen is opened for this package with
        // request code 50, and onActivityResult retries the stored request if writing is then
        // allowed.
        pendingRequestCode = ringtoneType;
        pendingPosition = recyclerPosition;

        // Show a confirmation dialog. Once the user confirms, launch the settings screen
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which_button) {
                switch (which_button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry
                        // rather than at the full list of apps.
                        intent.setData(Uri.parse("package:com.galrimex.ost.boruto.full.mp3"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, yesListener, cancelListener);
    }

    // Show a message with minimum clutter
    private void showToast(String text) {
        // Empty and null texts are ignored. Reusing one Toast and replacing its text means quick
        // successive mode changes update one message instead of queueing several.
        if (text != null && text.length() > 0) {
            // The toast is created with empty text and LENGTH_SHORT; setText supplies the content
            // before every show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Update things we color based on the current toolbar theme
    private void applyToolbarTheme(int swatchColor) {
        // Use an explicit color if set, otherwise the toolbar theme color
        if (swatchColor == -1) {
            // -1 means no explicit swatch. The highlight then becomes the text color of the
            // toolbar_theme style when that attribute resolves to a non-zero resource; otherwise
            // highlightColor keeps its previous value.
            int themeRes = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                highlightColor = ThemeAttributes.getTextColor(ThemeAttributes.getStyledAttributes(this, themeRes));
            }
        } else {
            highlightColor = swatchColor;
        }
        // dimColor starts equal to the highlight and is replaced by the theme's accent color, with
        // the highlight passed as the second argument, whenever the toolbar_theme attribute
        // resolves. Example: if the theme does not resolve, both colors are equal.
        dimColor = highlightColor;
        int themeRes = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            dimColor = ThemeAttributes.getAccentColor(ThemeAttributes.getStyledAttributes(this, themeRes), highlightColor);
        }

        // Play, pause, previous, next, the title and both time labels take the highlight color.
        // The shuffle and repeat indicators take the dim color until updateShuffleIcon and
        // updateRepeatIcon retint them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(highlightColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(highlightColor);
        }
    }

    // Make the requested sound, first checking that we have an external storage to write the mp3
    private void setSystemSound(int recyclerPosition, int mediaType) {
        // The checks run in this order: external storage mounted, playlist present, valid row, not
        // a live stream, and telephony for ringtones only. Each failure ends with a long toast.
        // When all checks pass, the item, playlist folder and RingtoneManager type go to
        // SetRingtoneService. mediaType must be one of the three RingtoneManager types, since
        // getSoundTypeName throws on the error paths otherwise.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get the playlist item for the selected ringtone
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(recyclerPosition)) {
                    selectedItem = playlist.getItem(recyclerPosition);
                }
                if (selectedItem != null) {
                    // Live streams cannot be saved as a sound, so the toast names the requested
                    // sound type, for example the alarm_sound string for TYPE_ALARM.
                    if (selectedItem.type.isLiveStream()) {
                        int unableToSetStringResId = R.string.unable_to_set_live_stream;
                        String type = getSoundTypeName(mediaType);
                        Toast.makeText(this, getString(unableToSetStringResId, type), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && mediaType == RingtoneManager.TYPE_RINGTONE) {
                        int unableToSetStringResId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, unableToSetStringResId, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_TYPE", mediaType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int unableToSetStringResId = R.string.unable_to_set_no_external_storage;
            String type = getSoundTypeName(mediaType);
            String message = getString(unableToSetStringResId, type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Set the current time text
    private void setCurrentTimeText(String currentTimeText) {
        // The view is looked up lazily and cached. If it is missing, the call does nothing, and
        // the seek bar keeps its own progress regardless.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    // Set the total time text
    private void setTotalTimeText(String totalTimeText) {
        // The same lazy lookup is used for the total-time label; onStop does not clear this cache.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    // Play the track at the position in the playlist
    private void playTrackAt(int recyclerPosition) {
        // The index is set even when nothing can play yet. If the service is not connected, only
        // this index changes, and the play button later sends it as TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(recyclerPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row is resolved through the adapter. A null adapter or a row without an item stops
        // here, before the service is touched.
        AudioItem trackInfo = adapter != null ? (AudioItem) adapter.getItem(recyclerPosition) : null;
        if (trackInfo != null) {
            // The playlist goes to the service primed at position 0 with autoplay off. The play
            // action is then sent with startService, so the service keeps running after the
            // activity unbinds.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // Start the service in the case it is not running
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", recyclerPosition);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar refill the title
                // from the service's now-playing text.
                trackTitleView = null;

                // And then bind to the service if we aren't already bound
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // When already bound, the controls are refreshed now; otherwise
                    // onServiceConnected refreshes them once the new binding arrives.
                    updateSeekBar();
                }
            }
        }
    }

    // Get the text name for the audio type being set by the service
    private String getSoundTypeName(int ringtoneType) {
        // This maps a RingtoneManager type to its display string. Any other value throws
        // IllegalArgumentException, so callers must pass one of the three types.
        String soundName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundName;
    }

    // Show the best text we have and remember it
    private void setTrackTitle(String trackTitle) {
        // Save this in case we don't have a reference to the view yet
        statusText = trackTitle;

        // Update the view
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Start a background task to refresh our playlist data
    private void expandPlaylist() {
        // Create intent to refresh the playlist
        Intent expandIntent = new Intent(
                "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio264011_PlaylistManager.class);

        // The manager receives a builder-made playlist carrying this screen's folder, saved modes
        // and owner class name as its current playlist. The intent then names the four resource
        // arrays to expand from and the JSON file to save to. The result arrives as
        // PLAYLIST_EXPANDED, or as an ERROR broadcast with status ERROR_EXPANDING, and both stop
        // the animation started below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio264011/playlist_746116_495624_264011";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio264011_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264011_track_files);
        expandIntent.putExtra(
                "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264011_track_titles);
        expandIntent.putExtra(
                "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264011_track_descriptions);
        expandIntent.putExtra(
                "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264011_track_types);
        expandIntent.putExtra(
                "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME",
                "Audio264011_playlist.json");
        expandIntent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Start animating the refresh action
        showRefreshProgress();
    }

    /**
     * On first use this creates the adapter; afterwards it only swaps the adapter's playlist. It
     * then scrolls to the row that savePosition stored and, on a fresh launch, applies the same
     * auto-start rule as onServiceConnected. Without a RecyclerView it does nothing at all.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // Update the list
            if (recyclerView.getAdapter() == null) {
                // Create the adapter object and inflate list rows from the row layout resource
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                        this,
                        this, this,
                        playlist,
                        R.layout.audio_list_row_audio264011);

                // Attach the adapter to the RecyclerView.
                recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Resume at the last item we viewed
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // getPreferences is this activity's private file, separate from the shared file that
            // holds the modes. listIndex defaults to 0 when it was never saved.
            if (prefs != null) {
                int resumeItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(resumeItem);
                }
            }

            // If we were refreshing the playlists, jump start playback of the new one
            if (pendingRefresh && playlist != null && audioService != null) {
                // Example: if the service is paused on another screen's playlist,
                // isPlayingCurrentPlaylist is false and track 0 starts. If it is paused on this
                // playlist, playback stays paused.
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isPlayingCurrentPlaylist = playlist.matches(playingPlaylist);

                // Start playing the selected track
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    // Get the saved repeat option
    private Playlist.RepeatMode loadRepeatMode() {
        // REPEAT_MODE is read with OFF as the default. The playlist, then the service, and finally
        // OFF are consulted only when the preferences lookup yields no mode. A stored value must
        // name a RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    // Get the saved shuffle option
    private Playlist.ShuffleMode loadShuffleMode() {
        // Example: after setShuffleMode(SHUFFLE) the PLAYLIST_MODE key holds "SHUFFLE", and this
        // returns SHUFFLE even when the service's playlist reports another mode. A stored value
        // must name a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * This runs from onPauseand before a manual refresh. It stores the first fully visible row,
     * with NO_POSITION as for an empty list becoming 0, and, when a playlist exists, its playback
     * state name and current index. refreshPlaylistView reads listIndex back.
     */
    private void savePosition() {
        // Save the index for resuming later
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Keep the first completely visible item
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // Remember our playback state
                        editor.putString("playerState", playlist.playbackState.name());

                        // Remember the current track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This is true only when the service is connected, a playlist exists, and ours matches the
     * service's. It decides whether broadcasts, prev/next and the seek bar act on this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        return audioService != null && playlist != null && playlist.matches(playingPlaylist);
    }

    // Check if we have permission to write settings - only present on Marshmallow and up
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23, so earlier versions report true and skip
        // the write-settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // Return true if this is a phone, not just a wi-fi tablet
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as telephony, so false is returned only when the
        // phone type is reported as PHONE_TYPE_NONE.
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    // Show the spinning action bar progress
    private void showRefreshProgress() {
        // If the menu exists, the refresh item's action view is expanded at once. Otherwise the
        // request is recorded in progressWhenReady, which onCreateOptionsMenu replays and
        // onSaveInstanceState carries across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    // Hide the spinning action bar progress
    private void hideRefreshProgress() {
        // The deferred flag is cleared in both cases, so a later menu creation does not restart a
        // finished animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call because onStop clears the reference. When
        // this screen's playlist is not the one playing, the bar is disabled and the play/pause
        // buttons are left unchanged.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service is prepared, duration and position are not read and the bar
                // shows 0. Once prepared, the maximum is the duration in the same units as the
                // positions, and a value of -1 for either is shown as 0:00.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled only when its view reference was dropped, as
                    // playTrackAt and onStop do, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater loop, which keeps itself running while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from the updater arrive
                        // with fromUser false. Dragging while another playlist plays moves the
                        // label but leaves the service alone.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * This publishes our playlist as the manager's current one and then asks the manager to write
     * the JSON file; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Start the PlaylistManager to save the current Playlist object
        Intent saveIntent = new Intent(
                "com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.action.SAVE",
                null,
                this,
                Audio264011_PlaylistManager.class);
        saveIntent.putExtra(
                "com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME",
                "Audio264011_playlist.json");
        Audio264011_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist travels through setCurrentPlaylist, not through the intent, and is set
        // before the service starts so the SAVE action finds it.
        startService(saveIntent);
    }

    // Hand a newly loaded playlist to the service, keeping its current track when it plays the same tracks
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new playlist. When the service has no
        // playlist, the new one is handed over with its own index and state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds this screen's playlist object, the index is left
                // alone. A service playlist whose tracks do not match the new ones returns here
                // without touching the service at all.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // This finds the track the service is on. If the service playlist's current
                    // index still points at the service's current item, that index is used;
                    // otherwise the new playlist is searched by item, then by URL. Example: index
                    // 4 is stale, the URL is found at 6, and the new playlist's current index
                    // becomes 6; -1 leaves it unchanged.
                    int playerTrackUnchangedIndex = servicePlaylist.getCurrentIndex();
                    if (playerTrackUnchangedIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(playerTrackUnchangedIndex), audioService.getCurrentItem())) {
                        // See if we can get it by name
                        AudioItem trackInfo = audioService.getCurrentItem();
                        if (trackInfo != null) {
                            playerTrackUnchangedIndex = newPlaylist.indexOf(trackInfo);
                            if (playerTrackUnchangedIndex == -1) {
                                playerTrackUnchangedIndex = newPlaylist.indexOf(trackInfo.url);
                            }
                        } else {
                            playerTrackUnchangedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playerTrackUnchangedIndex)) {
                        newPlaylist.setCurrentIndex(playerTrackUnchangedIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so the rows show the
                // right play or pause state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The start position is reset to 0 after every handover.
            audioService.startPosition = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; every other row
     * starts playing through playTrackAt.
     */
    @Override
    public void onTrackSelected(int recyclerPosition) {
        // Guard against unwanted clicks
        if (recyclerPosition >= 0) {
            // Start playing the selected track
            playTrackAt(recyclerPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The action is encoded in the group id (Menu.NONE + n, with Menu.NONE being 0) and the row in
     * the item id, and onContextItemSelected decodes both. Groups added here: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share, 12 download, 19 delete. Nothing is added for an invalid
     * row or without a playlist, and info requires a non-null item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int recyclerPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(recyclerPosition)) {
                AudioItem audioItem = playlist.getItem(recyclerPosition);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(Menu.NONE + 6, recyclerPosition, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    // Ringtone is offered only on devices with telephony, matching the check in
                    // setSystemSound.
                    if (hasTelephony()) {
                        menu.add(Menu.NONE + 1, recyclerPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled) {
                    menu.add(Menu.NONE + 2, recyclerPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(Menu.NONE + 3, recyclerPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(Menu.NONE + 4, recyclerPosition, Menu.NONE, R.string.audio_context_menu_share);
                }

                // Download and delete both require a cacheable item that is not a live stream.
                if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    menu.add(Menu.NONE + 12, recyclerPosition, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(Menu.NONE + 19, recyclerPosition, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    // region Analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264011_activity_title);
    }
    // endregion

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 leaves the controls background as it is. The swatch is always passed on, and
     * there -1 selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatch) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatch);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Play re-sends our playlist with its current index, or 0 without a playlist, and pause and
     * stop send their actions, all only when the service is connected. prev and next control the
     * service only when it plays our playlist; otherwise they just move our index and redraw the
     * rows. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Start the service in the case it is not running
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The play intent goes to the service's own class with its play action, so a
                    // service stopped since binding is started again.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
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
                // playedAny stays false only when the service plays something else and no local
                // playlist exists; that case produces the no-playlist toast.
                boolean playedAny = false;
                boolean isPlayingPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingPlaylist) {
                    playedAny = true;
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        playedAny = true;
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                if (!playedAny) {
                    int noPlaylistStringResId = R.string.error_no_playlist;
                    Toast.makeText(this, noPlaylistStringResId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean playedAny = false;
                boolean isPlayingPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingPlaylist) {
                    playedAny = true;
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        playedAny = true;
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                if (!playedAny) {
                    int noPlaylistStringResId = R.string.error_no_playlist;
                    Toast.makeText(this, noPlaylistStringResId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode to mix up or resume playing in order
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode through one track, the whole list, or not at all
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and each step
                // shows its toast. Modes are read from preferences, so the cycle continues from
                // the last saved choice.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264011_activity_title);

        // Inflate the player controls row
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout before any button lookups below, which
        // depend on those views. With NO_ID, the inflated root keeps the id from its own layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Handle clicks of the play button
        if (playButton == null) {
            // The buttons are cached in fields and reused by updatePlayPauseButtons; prev, next
            // and the indicators are only given the click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Handle clicks of the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Handle clicks of the previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Handle clicks of the next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Handle clicks of the shuffle mode indicator
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Handle clicks of the repeat mode indicator
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list layout is set up before any refreshPlaylistView call, since that method scrolls
        // through layoutManager.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not resolved yet. On this fresh instance it always holds, so the lookup runs
        // once per creation.
        if (appNameResId == -1) {
            appNameResId = AppUtil.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // This restores what onSaveInstanceState stored, under the same keys, including the
        // unusual LastBad7Html. trackInfoPending is true when a fetch or dialog must come back,
        // and it forces a max age of 0 below. A restored status text is pushed to the title view
        // right away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The one-time auto-start is armed only on a fresh launch, so a recreated activity leaves
        // the current playback as it is.
        if (savedInstanceState != null) {
            pendingRefresh = false;
        } else {
            pendingRefresh = true;
        }

        // Build the playlist if needed
        if (!Audio264011_PlaylistManager.isLoading(this)) {
            // Check if we have resource references
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio264011_track_types,
                            R.array.Audio264011_track_files);

            // When the manager is idle, an expandable playlist is loaded asynchronously from the
            // saved JSON; otherwise the playlist is built at once from the resource arrays and
            // shown.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal launch passes 86400000 ms, which is 24 hours; a recreation
                // with a track-info dialog shown or pending passes 0.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The resource path needs no manager. The saved modes are applied to the builder
                // before build, so the new playlist starts with the user's choices.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio264011/playlist_746116_495624_264011";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio264011_track_files,
                        R.array.Audio264011_track_titles,
                        R.array.Audio264011_track_descriptions,
                        R.array.Audio264011_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Create and attach the playlist to the view
                refreshPlaylistView();
            }
        } else {
            // Playlist manager is already running
            if (savedInstanceState == null) {
                // Check if we have resource references
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio264011_track_types,
                                R.array.Audio264011_track_files);
                // When the manager is already busy, its coming broadcast will supply the playlist.
                // Only a fresh launch recomputes the refresh flags here, while a recreation keeps
                // the restored ones.
                needRefreshAction = playlistExpandable;
            }

            // Animate the refresh menu item if the PlaylistManager is expanding
            if (Audio264011_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the hardware volume buttons to control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the adView.
        AdHelper.attach(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors come first, with -1 meaning no swatch; onToolbarSwatchReady may override
        // them later.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 3 is an indeterminate ProgressDialog whose cancel stops the fetch. Dialog 2 inflates
     * the track-info layout into trackInfoView, with one OK button. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancellation acts only while a task exists. removeDialog, unlike a
                        // dismiss, discards the managed instance, so the next showDialog(3)
                        // creates it again.
                        if (Audio264011.this.trackInfoTask != null) {
                            Audio264011.this.trackInfoTask.cancel(true);
                            Audio264011.this.trackInfoTask = null;
                            Audio264011.this.pendingTrack = null;
                            Audio264011.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so that onPrepareDialog and onSaveInstanceState can
                // reach the current dialog's widgets.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                Audio264011.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio264011.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * This runs before each showing of a managed dialog. For dialog 2 it copies the fields into
     * the views, but only while showingTrackInfo is set. For dialog 3 it starts the fetch for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Fill in the artist if we have something
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section is a heading, a divider line and a text that are
                        // shown or hidden together when the field is null or empty. Album, year,
                        // the stream metadata and the description repeat the same pattern.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                        // Fill in the album if we have something
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                        // Fill in the year if we have something
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                        // Fill in the shoutcast if we have something
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                        // Fill in the description if we have something
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posting defers the scroll until after the new text is laid
                                    // out, when the scroll range is known; a scroll applied
                                    // earlier could be clamped to 0.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                }

                break;
            }

            // Preparing the progress dialog starts the fetch that fits the track. Live streams
            // read stream metadata only when the page differs from lastBadHtml. Assets read from the
            // playlist folder, and other files read file metadata. Every path ends in
            // showTrackInfo or a plain summary.
            case DIALOG_TRACK_INFO_PROGRESS: {
                // pendingTrack is read once here. A null track posts Audio264011_TrackInfoError
                // through the handler instead of starting a task.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (hasHtmlChanged(track.url)) {
                            // Start a task to read the stream metadata
                            HtmlFetchTask fetchTask = new HtmlFetchTask(new Audio264011_ShoutcastListener(this, track));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{track.url});
                        } else {
                            showTrackInfo(track, ShoutcastMetadata.empty());
                        }
                    } else {
                        // Asset and file fetches both report to the same callback, bound to this
                        // activity and this track.
                        TrackInfoCallback callback = new Audio264011_TrackInfoCallback(this, track);

                        if (track.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = track.url;
                                // The asset path is the playlist folder followed by the track URI,
                                // for example "Audio264011/playlist_746116_495624_264011/a.mp3".
                                // The folder is used only when it is not empty.
                                // A dialog restored after a rotation may come before the playlist;
                                // its folder is this screen's.
                                String folder = (playlist != null) ? playlist.folder : "Audio264011/playlist_746116_495624_264011";
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd throws IOException for a missing asset, or one that
                                // cannot be opened as a file descriptor; the catch block below
                                // then posts the fallback runnable for this track.
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Hide the progress indicator
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio264011_TrackInfoFallback(this, track));
                                }
                            }
                        } else {
                            // Tracks that are neither streams nor assets go to FileMetadataTask
                            // with the URL as its only argument.
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{track.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio264011_TrackInfoError(this));
                    }
                }

                break;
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

    /**
     * This saves what onCreate restores, under matching keys. The scroll offset is read live from
     * the dialog's ScrollView only while dialog 2 shows; otherwise the stored offset is not
     * written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // lastBadHtml is saved even when null; a missing key reads back as null in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start AudioService
        if (!serviceBound && !serviceStarting) {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind twice.
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.galrimex.ost.boruto.full.mp3.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service for the binding if it is not running, and
            // onServiceConnected finishes the setup.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters it and resets
        // the field, so registrations pair one to one with onStop.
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
            IntentFilter filter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first connection, audioService is null and this only disables the bar;
        // onServiceConnected refreshes it again.
        updateSeekBar();
    }

    /**
     * The list position is saved each time the screen leaves the foreground, before any
     * recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, which avoids two writes to the same JSON file.
        if (playlistExpandable && !Audio264011_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled rather than left running on an activity that is no
        // longer visible.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting is cleared together with the binding, also one still pending, so onStart
        // binds again next time.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // The cached views are dropped so they are looked up again after restart. The null title
        // view also makes the next updateSeekBar refill the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * This cancels a running fetch and drops the pending track and the service reference; the
     * binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * For expandable playlists on return to the screen: ads are refreshed, then the playlist is
     * re-expanded if the manager last reported EXPANDED, or the saved JSON is reloaded with a
     * one-day max age if it reported SAVED. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio264011_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * The menu is rebuilt from the resource each time, and its items are then kept, forced into
     * place or removed by the flags below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the options menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInOptionsMenu) {
            // Always show the share action as an icon
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A refresh that began before this
        // menu existed starts animating now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The submenu items matching the stored modes are checked whenever the menu is prepared.
     * SEQUENTIAL maps to shuffle off and any other mode to shuffle on, and an unexpected repeat
     * mode maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleModeMenuId =
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuItem = subMenu.findItem(shuffleModeMenuId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeMenuItem = subMenu.findItem(repeatModeMenuId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Build the share text, starting with the current track if available
                String text = "";
                // The service's text wins when it has a prepared track, unless the text is the
                // no_track placeholder; the link is then appended after one space. This applies
                // even when the service plays another screen's playlist.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackInfo.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, our current item is described through
                    // formatTrackLabel; an index of -1 skips this step.
                    text = formatTrackLabel(playlist.getCurrentItem());
                }
                // Example: with nothing prepared and no current index, the text is the
                // listening_to string filled with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtil.getAppName(this, appNameResId));
                }

                // Share this as plain text
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // Start a background task to refresh our playlist data
                savePosition();
                // The position is saved first, so that refreshPlaylistView scrolls back to the
                // same row once the expanded list arrives.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Stop is sent to the service without checking which playlist it plays.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        RecyclerView.Adapter adapter;
        boolean handled;
        int recyclerPosition = item.getItemId();
        // The item id carries the row index, and the group id, 0 + n, selects the action. Groups
        // that onCreateTrackContextMenu adds are 1 to 4, 6, 12 and 19, and the others listed here
        // are handled the same way.
        if (recyclerPosition != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 pass type codes 1 to 3, which setRingtoneWithPermission maps to
                // ringtone, notification and alarm. When settings cannot be written, the
                // write-settings screen comes first.
                case Menu.NONE + 1:
                    if (ringtoneEnabled) {
                        // Set the ringtone
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, recyclerPosition);
                        } else {
                            requestWriteSettingsWithPermission(1, recyclerPosition);
                        }
                    }
                    break;

                case Menu.NONE + 2:
                    if (notificationEnabled) {
                        // Use this as the notification sound
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, recyclerPosition);
                        } else {
                            requestWriteSettingsWithPermission(2, recyclerPosition);
                        }
                    }
                    break;

                case Menu.NONE + 3:
                    if (alarmEnabled) {
                        // Use this as the alarm sound
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, recyclerPosition);
                        } else {
                            requestWriteSettingsWithPermission(3, recyclerPosition);
                        }
                    }
                    break;

                // The share text comes from formatTrackLabel, with the app name when it is empty.
                // Failures show a toast and nothing is shared.
                case Menu.NONE + 4: {
                    if (shareEnabled) {
                        // Share this as plain text
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackInfo = playlist.getItem(recyclerPosition);
                            if (trackInfo != null) {
                                String text = formatTrackLabel(trackInfo);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtil.getAppName(this, appNameResId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Both branches store the track and show dialog 3. onPrepareDialog then picks
                // stream or file metadata from the track type.
                case Menu.NONE + 6:
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(recyclerPosition);
                        if (trackInfo != null) {
                            // Get the track info for this item
                            if (trackInfo.type.isLiveStream()) {
                                pendingTrack = trackInfo;
                                showDialog(DIALOG_TRACK_INFO_PROGRESS);
                            } else {
                                pendingTrack = trackInfo;
                                showDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    }
                    break;

                case Menu.NONE + 11:
                    if (playlist != null) {
                        // Download the selected item and play it
                        AudioItem itemToQueue = playlist.getItem(recyclerPosition);
                        if (itemToQueue != null) {
                            // Can't play or download live streams
                            if (itemToQueue.isCacheable() && !itemToQueue.type.isLiveStream()) {
                                // A connected cache service is called directly; otherwise an
                                // intent starts it with the URL and AUTOPLAY true. Group 12 below
                                // does the same with autoplay false.
                                if (cacheService != null) {
                                    cacheService.download(itemToQueue.url, false, true);
                                } else {
                                    // Queue the item to download, plays when the service starts
                                    Intent downloadIntent = new Intent(
                                            "com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", itemToQueue.url);
                                    downloadIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case Menu.NONE + 12:
                    // Save the selected track without playing it
                    if (playlist != null) {
                        // This row check repeats the outer test on recyclerPosition, which is
                        // always true here.
                        AudioItem queueItem =
                                recyclerPosition != RecyclerView.NO_POSITION ?
                                        playlist.getItem(recyclerPosition) : null;
                        if (queueItem != null) {
                            // Can't play or download live streams
                            if (queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(queueItem.url, false, false);
                                } else {
                                    // Queue the item to download
                                    Intent downloadIntent = new Intent(
                                            "com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", queueItem.url);
                                    downloadIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case Menu.NONE + 13:
                    // Cancel the download of the selected track
                    if (playlist != null && cacheService != null) {
                        AudioItem itemToCancel =
                                recyclerPosition != RecyclerView.NO_POSITION ?
                                        playlist.getItem(recyclerPosition) : null;
                        if (itemToCancel != null) {
                            // Cancelling needs a connected cache service; no intent is sent when
                            // it is absent.
                            cacheService.cancelDownload(itemToCancel.url);
                        }
                    }
                    break;

                case Menu.NONE + 14:
                    // Start playing the selected track
                    playTrackAt(recyclerPosition);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case Menu.NONE + 15:
                    // Start playing the selected track
                    playTrackAt(recyclerPosition);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that the service is playing from our
                // playlist. Other rows are ignored silently.
                case Menu.NONE + 16: {
                    // Pause playback of the selected track
                    boolean playingPlaylist = audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist());
                    // Pause and stop apply only when the service plays our playlist and the row is
                    // the current track. The service queue then restarts at 0 with autostart off.
                    if (playingPlaylist && playlist.isCurrentIndex(recyclerPosition)) {
                        // Reset the queue to the beginning and forget autoplay
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case Menu.NONE + 17: {
                    // Stop playback of the selected track
                    boolean playingPlaylist = audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(recyclerPosition)) {
                        // Reset the queue to the beginning and forget autoplay
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // If the service is on this row of our playlist, it seeks to 0 and the cached
                // progress resets. Otherwise only the cached progress of the row's URL resets,
                // when the cache service is connected. The rows are redrawn only when something
                // changed.
                case Menu.NONE + 18: {
                    // Rewind the selected track
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean changed = false;
                        if (playingPlaylist && playlist.isCurrentIndex(recyclerPosition)) {
                            // Reset the queue to the beginning and forget autoplay
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Seek to the beginning
                            audioService.seekTo(0);
                            changed = true;

                            // Also update the cached progress
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(recyclerPosition), 0);
                            }
                        } else {
                            // Rewind the cached progress if available
                            if (cacheService != null) {
                                String uri = playlist.urlAt(recyclerPosition);
                                cacheService.setProgress(uri, 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case Menu.NONE + 19:
                    if (playlist != null) {
                        AudioItem deletedItem = playlist.getItem(recyclerPosition);
                        if (deletedItem != null) {
                            // Delete the selected track
                            if (cacheService != null) {
                                // A connected cache service deletes the file directly; otherwise a
                                // DELETE intent with the URL starts the cache service.
                                cacheService.deleteCachedFile(deletedItem.url);
                            } else {
                                // Just queue the item to delete
                                Intent deleteIntent = new Intent(
                                        "com.galrimex.ost.boruto.full.mp3.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.galrimex.ost.boruto.full.mp3.extra.FROM_URI",
                                        deletedItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every matched group counts as handled, even when its checks let nothing happen.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Request codes 1 to 3 are the sound types from setRingtoneWithPermission. The platform sends
     * an empty grantResults for an interrupted request, and then, as for a denial, nothing is set.
     * The stored row is used because the callback carries none, and the pending state is cleared
     * for every code afterwards.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions, int[] grantResults) {
        // For callbacks to set the ringtone with permission granted
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For callbacks from the Settings view when granting write settings permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If writing is now allowed, the stored request is retried from the start, and it
                // may still stop for the storage permission prompt. If writing is still denied,
                // the request is dropped.
                if (pendingRequestCode != -1 &&
                        pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This background pass reconciles the cache service's records for each track URL with the disk
     * and the player. Without a playback service it only clears downloaded flags whose files are
     * gone. With one, it also resumes queued downloads when allowed, stops stale playing or
     * streaming records, and marks the current track. The returned value tells onPostExecute
     * whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio264011 activity;

        CacheSyncTask(final Audio264011 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... stuff) {
            // The pass requires both a playlist and a connected cache service; otherwise it
            // returns false and nothing is redrawn.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean storageReady = NetworkState.isStorageReady();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService == null) {
                    // Make sure downloaded flag matches files on disk
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // This checks cancellation, as onStop requests it, once per item so a long
                        // playlist stops early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // The downloaded flag is cleared when
                                    // NetworkState.isStorageReady() is false, or when the URI is
                                    // empty or its cached file is not on disk. A kept flag
                                    // therefore needs a connection and an existing file.
                                    if (!storageReady ||
                                            (activity.cacheService == null ||
                                                    url == null ||
                                                    url.length() <= 0 ||
                                                    !(new File(activity.cacheService.getFilePath(url)).exists()))) {
                                        // Download completed but file is gone,
                                        //   update the cache download flag
                                        changed = true;
                                        activity.cacheService.setDownloaded(url, false);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // When another playlist plays, AudioItem.empty() is compared against each row
                    // instead of the service's current item.
                    boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Make sure downloaded flag matches files on disk and resume queued downloads
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!storageReady ||
                                            (activity.cacheService == null ||
                                                    url == null ||
                                                    url.length() <= 0 ||
                                                    !(new File(activity.cacheService.getFilePath(url)).exists()))) {
                                        // Download completed but file is gone, update the cache download flag
                                        changed = true;
                                        activity.cacheService.setDownloaded(url, false);
                                    }
                                }
                                CacheItem.CacheState status =
                                        cacheItem.state;
                                // A queued download resumes only when downloads are allowed and
                                // the item is cacheable and not a live stream.
                                if (downloadAllowed &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    // Can't play or download live streams
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // Example: a record left PLAYING for a track that is no longer
                                    // current is set to STOPPED. The current track is then marked
                                    // below from the live player state.
                                    if (!isSame || !isCurrent) {
                                        changed = true;
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // Only the current track of our playlist is marked: STREAMING or
                            // PLAYING while the service plays, PAUSED while it is paused. Other
                            // states leave its record as it is.
                            if (isSame && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changedObj) {
            // A cancelled task skips the redraw. Otherwise the rows are redrawn only when the pass
            // reported a change.
            if (!isCancelled()) {
                boolean changed = changedObj.booleanValue();
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts if we are playing something different
            if (isPlayingCurrentPlaylist()) {
                // Broadcasts are handled only while the service plays our playlist, so another
                // screen's playback leaves these controls alone. STATE_CHANGED ends by redrawing
                // the rows.
                if ("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.STATE");
                    intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and name a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new title and the pause button, stops any blink with
                        // the time left visible, and zeroes the progress.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing re-runs updateSeekBar, which reads the duration and starts the
                        // progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop the paused indicator blinking
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused only switches the buttons and starts the blinker; the progress
                        // stays where playback paused.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Start the paused indicator blinking
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // The seek bar reference may have been dropped by onStop, so it is looked
                        // up again before being reset.
                        case Stopped:
                            // Reset the progress
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no_track string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        default:
                            break;
                    }

                    // Refresh the track list
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    // Row play and pause states come from the shared playlist, so a full redraw
                    // picks up the new state.
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else if ("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while no seek bar reference is held.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. A non-empty text that arrives while
                    // the service is stopped is blanked unless the title already reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Clear the Now Playing text when stopped
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for a new track
                } else if ("com.galrimex.ost.boruto.full.mp3.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * This receiver is registered in onStart for the ringtone service's success and error
     * broadcasts; neither changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set
            } else if ("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * LOADED and EXPANDED replace our playlist with the manager's current one, reapply the saved
     * modes, sync it to the service and refresh the list and icons. Only LOADED saves it again and
     * restarts a paused blink, and only EXPANDED stops the refresh animation. NOT_LOADED falls
     * back to expanding from resources, and ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // matchesPlayingPlaylist is computed against the old playlist, before it is replaced.
            // It is true when the service has no playlist or plays matching tracks, and in that
            // case the service receives the new object as well.
            if ("com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the playlist
                boolean matchesPlayingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                // Remember the modes since the playlist might be thrown away
                Playlist.RepeatMode repeatModeToPreserve = loadRepeatMode();
                // Preferences remain the source of the modes and override whatever the incoming
                // playlist carries.
                Playlist.ShuffleMode shuffleModeToPreserve = loadShuffleMode();

                Playlist savedPlaylist = Audio264011_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatModeToPreserve;
                    playlist.shuffleMode = shuffleModeToPreserve;
                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Saving right after loading writes the JSON again with the reapplied modes.
                    savePlaylist();
                    // This hands the service the new object even when syncServicePlaylist returned
                    // early, provided the old playlist matched.
                    if (matchesPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed after the swap, since the service may now match
                    // the new playlist.
                    updateSeekBar();
                    // Start the blinking if our playlist is paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist from the resources
                expandPlaylist();
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace the playlist
                boolean matchesPlayingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                // Remember the modes since the playlist might be thrown away
                Playlist.RepeatMode repeatModeToPreserve = loadRepeatMode();
                // The same preservation applies after expansion, and unlike after loading, nothing
                // is saved here.
                Playlist.ShuffleMode shuffleModeToPreserve = loadShuffleMode();

                Playlist savedPlaylist = Audio264011_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatModeToPreserve;
                    playlist.shuffleMode = shuffleModeToPreserve;
                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The service receives the expanded object when it had no playlist or played
                    // the old one.
                    if (matchesPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh ActionBar animation
                hideRefreshProgress();
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264011.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Code returned by the service
                String statusString = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, which is to stop the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
