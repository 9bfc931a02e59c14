/*
 * Runs a music player screen for a fixed set of bundled tracks. It gets the playlist either by
 * building it from resource arrays or by asking a playlist manager service, which answers by
 * broadcast. It shows the list in a RecyclerView and sends play, pause, seek and skip requests to
 * a bound AudioService through start-service intents. onStart binds that service and registers
 * three broadcast receivers, and onStop undoes both, so the service and manager only reach the
 * screen while it is visible. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the screen's playlist and the service's playlist. Long-pressing a track opens a menu
 * that leads to a track-info dialog filled by background tasks, to sharing, to cache actions, or
 * to setting the track as a ringtone, notification or alarm after write-settings and storage
 * permission checks.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the transport buttons and the playlist adapter's
 * listener for row taps and long-press menus. Both routes end either in playTrack or in intents
 * sent to the service.
 */
public class Audio264005 extends AndromoActivity implements 

View.OnClickListener,
PlaylistAdapter.OnTrackSelectedListener,
PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy. Clicks, menu items
     * and broadcasts can arrive before binding completes, which is why nearly every use first
     * tests it for null.
     */
    private AudioService audioService;
/**
 * Filled only by cacheConnection. While it is null, the download and delete menu actions send
 * intents to AudioCacheService instead of calling it directly.
 */
private AudioCacheService audioCacheService;
/**
 * Each receiver is non-null exactly while it is registered. onStart creates and registers one only
 * when the field is null, and onStop unregisters it and sets it back to null, so a repeated
 * onStart never registers a receiver twice.
 */
private PlaylistManagerReceiver playlistReceiver;
private AudioServiceReceiver audioReceiver;
private SetRingtoneReceiver ringtoneReceiver;
/**
 * Lazily cached view lookups, filled by the setter helpers. onStop clears titleView and seekBar so
 * they are found again after the next start, and playTrack clears titleView on purpose.
 */
private TextView currentTimeView;
private TextView totalTimeView;
private TextView titleView;
private SeekBar seekBar;
private ImageButton playButton;
private ImageButton pauseButton;
private static boolean firstRun = true;
/**
 * Static, so one checker is shared by every instance of this screen; isParentReachable passes it
 * this activity and a fixed key.
 */
private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
@SuppressWarnings("FieldCanBeLocal")
private int toolbarColor;
/**
 * Used as ARGB tint and text colors until applyThemeColors runs from onCreate. accentColor is then
 * reset to textColor and replaced by the theme accent when the toolbar theme resolves.
 */
private int textColor = 0xdfffffff;
private int accentColor = 0xdfffffff;
private Toast toast = null;
/**
 * -1 means not looked up yet. onCreate resolves it once, and both share fallbacks pass it to
 * AppUtil.getAppName.
 */
int appNameResId = -1;
/**
 * Holds the ringtone request code (1 ringtone, 2 notification, 3 alarm) together with
 * pendingPermissionPosition across the permission dialog and the write-settings screen. -1 in
 * either field means no request is waiting, and both are reset once the user answers or declines.
 */
private int pendingPermissionRequest = -1;
/**
 * The text last put into the title view. It is kept even when no view exists, is saved in the
 * instance state, and is compared with the no-track string when playback stops.
 */
private String statusText;
private int pendingPermissionPosition = -1;
private PlayerType streamType = PlayerType.STREAM;
/**
 * Switches for the context-menu entries and the share action. All start true and nothing in this
 * class changes them.
 */
private boolean ringtoneMenuEnabled = true;
private boolean notificationMenuEnabled = true;
private boolean alarmMenuEnabled = true;
private boolean shareMenuEnabled = true;
private boolean showShareAction = true;
/**
 * serviceBinding marks a bindService call that has not been undone yet. Together with
 * serviceBound, it stops onStart and playTrack from binding a second time, and onStop unbinds when
 * either one is set.
 */
private boolean serviceBound = false;
private boolean serviceBinding = false;
private boolean blinkOn = false;
/**
 * Created while the activity is being constructed, so it posts to that thread's looper. Track-info
 * results use it to reach the views from background callbacks.
 */
private final Handler handler = new Handler();
private MenuItem refreshMenuItem;
/**
 * startProgressPending remembers a request to show refresh progress that came before the options
 * menu existed. refreshPending decides whether the refresh item stays in the menu at all. Both are
 * saved in the instance state.
 */
private boolean startProgressPending;
private boolean refreshPending;
private boolean playlistExpandable;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * The playlist shown by this screen. onCreate builds it from resources for fixed playlists;
 * otherwise the manager's PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it whole.
 * onServiceConnected can swap in the service's own instance when the two match.
 */
private Playlist playlist;
/**
 * True only on a fresh start without saved state. Whichever of refreshPlaylistView or
 * onServiceConnected first sees both a playlist and a service decides whether to play track 0,
 * then clears it.
 */
private boolean initialLoad;
/**
 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
 */
private boolean configurationChanging;

// Toggles the visibility of the elapsed time on every tick
private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            // Each tick applies the current phase and then flips blinkOn, so the elapsed time
            // alternates between shown and hidden. While no time view has been found, the phase
            // does not advance.
            boolean shouldSet = (currentTimeView != null);
            boolean on = blinkOn;

            if (shouldSet) {
                 if (on) {
                  currentTimeView.setVisibility(View.VISIBLE);
                } else {
                  currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
/**
 * Rotation read in onCreate; it stays -1 if no display is available.
 */
private int displayRotation = -1;
/**
 * A stream uri whose metadata isNewStatus treats as already seen. It is saved and restored under
 * the key LastBad7Html. Being volatile, a write from any thread is seen by isNewStatus on the UI
 * thread.
 */
volatile String lastBadHtml;
/**
 * trackInfoTask and pendingTrackItem belong to the progress dialog (id 3). The trackInfo strings
 * and scroll offset feed the result dialog (id 2). Everything except the task is written to the
 * instance state, so both dialogs can be refilled after recreation.
 */
TrackInfoTask trackInfoTask;
AudioItem pendingTrackItem;
boolean showingTrackInfo;
private View trackInfoView;
String trackInfoTitle;
String trackInfoArtist;
String trackInfoAlbum;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
int trackInfoScrollY;
private CacheLoader cacheLoader;
/**
 * cacheBound and cacheLoader are changed only by cacheConnection. onStop cancels cacheStateTask
 * and sets it to null.
 */
private boolean cacheBound;
private CacheStateTask cacheStateTask;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with a fixed key, whether the parent screen can be
        // reached from this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() { // Overrides base class method

        // Uses audio_main, whose ViewStub onCreate then fills with the player controls.
        setContentView(R.layout.audio_main);

    }

    private static String getEventName() {

        // Lowercases the literal and adds the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the user-visible name shown in error toasts. Any value other
     * than the three constants throws IllegalArgumentException, so callers must pass only those.
     */
    private String getTypeName(int ringtoneType) {

        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private void updateSeekBar() {

        // Looks the seek bar up again on every call, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is live only when the bound service plays this screen's playlist. Otherwise
            // it is disabled, so a drag cannot seek a track from another playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status line is only written here while no title view is cached. That is
                    // why playTrack clears titleView before calling this method.
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    // A position or duration of -1 means the service has none yet. It shows as
                    // 0:00, and the bar sits at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress loop only while playing. progressUpdater
                    // keeps rescheduling itself from there and stops on the first tick after
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces any earlier one on each call. Only user drags act on it.
                // The service is asked to seek only if it still plays this playlist at drag time,
                // but the elapsed label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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

    private void setCurrentTime(String elapsedTime) {

        // Looked up lazily, so this is harmless before the controls are inflated or after they are
        // missing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Exactly one of play and pause is visible. Pause shows only when the caller reports
        // playing and the service plays this playlist; every other combination shows play. Missing
        // buttons are skipped.
        if (playing && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String totalTime) {

        // Looked up once and then cached; the text is dropped silently if the layout has no such
        // view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setStatusText(String text) {

        // The text is stored before the view check, so it survives for onSaveInstanceState even
        // when no title view exists yet.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, and get() dereferences it. The
            // seek bar is synced first, and a paused service starts the blinking of the elapsed
            // time.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. If the service has a non-empty list that matches, this
            // screen adopts the service's instance, so index and state are shared. If the service
            // has none, this playlist is handed to it. A different non-empty list is left alone,
            // so playback from another screen carries on.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else { // Playlist is empty or null
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // On a fresh start the first track is played once the service is connected, unless
                // a track plays or one of this playlist is paused, as in refreshPlaylistView; the
                // flag is cleared so later reconnects never restart playback.
                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            // Icons come from the stored modes rather than from the service, because the
            // preferences are what setShuffleMode and setRepeatMode persist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference itself is cleared in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The active SHUFFLE mode is tinted with textColor over the current drawable. SEQUENTIAL, and
     * any other value, resets the shuffle drawable and uses accentColor, so on and off can be told
     * apart by tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            // OFF uses the plain repeat drawable in accentColor. ONE_TRACK switches to the
            // repeat-one drawable and ALL_TRACKS keeps the plain one, and both are tinted with
            // textColor to show that repeat is active.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Resolves the cache service the same way as the player binding, then points it at
            // this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Read main caching log file
            audioCacheService.selectFile("Audio264005_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the loader as well, so it cannot outlive the connection it depends on.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Runs on the UI thread through seekBar.postDelayed. It copies the service position into the
     * bar and the label, and reposts itself after 1000 ms only while the bar exists and the
     * service is playing. Pausing or stopping therefore ends the loop on its next tick.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                int currentPosition;
                boolean shouldUpdate = false;

                if (seekBar != null) {
                    shouldUpdate = true;
                    currentPosition = audioService.getPosition();

                    // -1 means the service has no position; the label then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                }

                if (shouldUpdate && audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The platform calls this before each showing of a managed dialog. For id 2 it copies the
     * stored track-info fields into the inflated view. For id 3 it starts the background fetch for
     * pendingTrackItem, so showing the progress dialog is what triggers the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) { // track info dialog

            // The fields are applied only while showingTrackInfo is set and onCreateDialog has
            // inflated trackInfoView.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // A missing or empty title falls back to a fixed string instead of hiding the
                    // row, so the dialog never opens without a heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Every optional section below follows one pattern. A non-empty value shows the
                // heading, the divider line and the text together; an empty or null value hides
                // all three, so no label is left standing without content.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);

                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description's
                        // height is known. trackInfoScrollY is 0 for a fresh dialog and the saved
                        // offset after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) { // getting track info dialog
            // The fetch starts here rather than in onCreateDialog, so a progress dialog restored
            // after recreation fetches again for the restored pendingTrackItem.
            final AudioItem item = pendingTrackItem;

            if (item != null) {

                if (item.type.isLiveStream()) {
                    String url = item.url;
                    boolean isNewStatus = isNewStatus(url);

                    // Live stream metadata is fetched again only when the stream uri differs from
                    // lastBadHtml; otherwise the dialog opens with empty metadata.
                    if (isNewStatus) {
                        pendingTrackItem = item;
                        // The listener carries this activity and the item, and its result ends in
                        // showTrackInfo. The task is kept so the dialog's cancel handler and
                        // onDestroy can cancel it.
                        HtmlFetchTask infoTask = new HtmlFetchTask(new Audio264005_ShoutcastListener(this, item));
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{url});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // Non-stream items are read with a metadata task, either from the APK's assets
                    // or from a file path, depending on isAsset.
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio264005_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask infoTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = infoTask;

                        try {
                            String from = item.url;
                            // A dialog restored after a rotation may come before the playlist; its
                            // folder is this screen's.
                            String parent = (playlist != null) ? playlist.folder : "Audio264005/playlist_746116_495624_264005";

                            // Joins the asset path. For an item url "a.mp3" and folder "F", the
                            // file opened is "F/a.mp3"; a null or empty folder leaves the url
                            // unchanged.
                            if (parent != null && !"".equals(parent)) {
                                from = parent + "/" + from;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch clears the fetch state and posts a fallback
                            // that still shows something for the item.
                            AssetFileDescriptor afd = getAssets().openFd(from);

                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio264005_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // File-backed items pass their url as a path string for the task to read.
                        FileMetadataTask infoTask = new FileMetadataTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to describe, an error runnable is posted instead of leaving the
                // progress dialog spinning.
                if (handler != null) {
                    handler.post(new Audio264005_TrackInfoError(this));
                }
            }
        }
    }

    private boolean isNewStatus(String url) {
        // A null uri counts as already seen. For example, with lastBadHtml = "u", "u" gives false
        // and "v" gives true.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Ends a fetch. The task state is cleared at once, and then, on the handler's thread, the
     * progress dialog is removed, the fields for dialog 2 are rebuilt and it is shown. Because
     * onPrepareDialog reads these fields, they must all be set before showDialog(2).
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // The empty metadata is recognised by identity with ShoutcastMetadata.empty(),
                    // so the same shared instance has to be passed for it to take this path. A
                    // stream title is added under the item title after a blank line.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // online is read as a flag: any non-zero value shows the online string.
                        // The block then gives current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        shoutcastBuilder.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked on this path. Besides the title
                    // and the status block, only the item's own description remains.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Its result is ignored; it does not update lastBadHtml.
                    isNewStatus(item.url);
                }
            });
        }
    }

    void resetTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void refreshTrackInfoViews() {
        // Resets the saved scroll offset so the next dialog opens at the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Nothing to prepare: onPrepareDialog fills dialog 2 from the fields.
    }

    private boolean isPlayingCurrentPlaylist() {
        // Most controls use this to choose between commanding the service and changing only the
        // local list. It is false while unbound, before a playlist exists, or while the service
        // plays another list.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Sets the local index, hands this playlist to the service and sends the play action with the
     * index as an extra. startService keeps the service running even after onStop unbinds. If the
     * adapter has no item at that index, or no service reference exists, only the local index
     * changes.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar write the new
            // now-playing text, since it only writes the status while no title view is cached.
            titleView = null;

            // When unbound, binding again makes onServiceConnected refresh the controls later;
            // when bound, they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid and holds an item, that the item is not a live stream, and that the device
     * has telephony when a ringtone is wanted. The first failed check shows a toast. Only after
     * all pass does it start SetRingtoneService with the item, its folder and the type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String tip = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String tip = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    String tip = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
                }
            } else {
                String tip = getString(R.string.error_no_playlist);
                Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
            }
        } else {
            String tip = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request and position are recorded first, because the answer arrives later in
     * onRequestPermissionsResult, which reads the position from these fields. With the permission
     * already granted it acts at once and clears them. Otherwise it asks the system, first through
     * an explanation dialog when the platform suggests one.
     */
    private void checkStoragePermission(int permissionRequest, int position) {

        pendingPermissionRequest = permissionRequest;
        pendingPermissionPosition = position;

        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // OK asks for the permission with the recorded request code, so the answer
                        // is routed back to the right ringtone type. Cancel or any other button
                        // drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(
                                        Audio264005.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);

            } else {
                // Request permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest
                );
            }

        } else  /* permissionCheck == PackageManager.PERMISSION_GRANTED */ {
            // Permission has already been granted
            switch (permissionRequest) {
                // The request code doubles as the ringtone type selector: 1 ringtone, 2
                // notification, 3 alarm. Any other code sets nothing, but still clears the record.
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear user request
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Settings.System.canWrite exists from API 23 (M) onward; on earlier versions writing is
        // assumed to be possible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Explains the need and, on OK, opens the system screen for this package's write-settings
     * access with request code 50. The stored request and position are picked up again in
     * onActivityResult. Cancel, back or the negative button clear them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri points the settings screen at this application rather
                        // than at a list of all apps.
                        intent.setData(Uri.parse("package:com.galrimex.ost.boruto.full.mp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one click listener, which tells them apart by the which argument.
        // Dismissal by back or by touching outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).
                create().
                show();
    }

    private boolean hasTelephony() {

        // Defaults to true, so a device that returns no TelephonyManager is treated as having
        // telephony. Otherwise only PHONE_TYPE_NONE counts as having none.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            int phoneType = manager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The stored ringtone request moves on to the storage check only if writing is now allowed
        // and both values are set; otherwise it is dropped. Every result, including this one, is
        // still passed to the base class.
        if (requestCode == 50) { // returned from the write settings screen
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void savePlaylist() {

        // The playlist travels through the manager's static setter, not through the intent, so
        // setLoadedPlaylist must run before the service handles the SAVE action.
        Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.action.SAVE", null, this, Audio264005_PlaylistManager.class);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio264005_playlist.json");

        Audio264005_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void showRefreshProgress() {

        // Expanding the refresh item's action view serves as the progress indicator. Before the
        // menu exists, only startProgressPending is set, and onCreateOptionsMenu applies it once
        // refreshMenuItem is known.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Applies the mode to whichever of the service and the local playlist exist, updates the icon
     * and stores the name under REPEAT_MODE. getRepeatMode reads that value first, so the choice
     * holds even with neither object present. commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // The same preferences file holds PLAYLIST_MODE and REPEAT_MODE for every reader and
        // writer in this class, apart from savePreferences, which uses the activity's own file.
        SharedPreferences data = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);

        if (data != null) {
            SharedPreferences.Editor editor = data.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences data = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);

        if (data != null) {
            // The stored name wins, and SEQUENTIAL is the default when nothing is stored. Enum
            // valueOf throws IllegalArgumentException for any other string, so only ShuffleMode
            // names may be stored under PLAYLIST_MODE.
            mode = Playlist.ShuffleMode.valueOf(data.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences data = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);

        if (data != null) {
            // Mirrors getShuffleMode with OFF as the default. The cycle in onClick and the menu
            // items write only valid RepeatMode names here.
            mode = Playlist.RepeatMode.valueOf(data.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track resource arrays and
     * save it. A fresh playlist carrying folder, modes and owner class goes into the manager's
     * static slot first. The answer arrives as PLAYLIST_EXPANDED, which hides the progress shown
     * at the end, or as an ERROR with status ERROR_EXPANDING, which hides it too.
     */
    private void expandPlaylist() {

        Context context = getApplicationContext();
        Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.action.EXPAND", null, context, Audio264005_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio264005/playlist_746116_495624_264005";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio264005_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264005_track_files);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264005_track_titles);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264005_track_descriptions);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264005_track_types);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio264005_playlist.json");
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

private void requestPlaylistLoad(long maxAgeMillis) {

        // Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis.
        // The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which in turn triggers
        // expandPlaylist.
        Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.action.LOAD", null, this, Audio264005_PlaylistManager.class);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME", "Audio264005_playlist.json");
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

@Override
    protected boolean isDetailActivity() {

        return false;
    }
@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * An empty override without a super call, so nothing runs when the user leaves through home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen in this order: inflate the controls, attach click listeners, set up the
     * list, restore dialog and menu state, then obtain the playlist, either directly or by asking
     * the manager. Binding is left to onStart, so a playlist built here starts playing only once
     * onServiceConnected runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio264005_activity_title);

        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);

            // NO_ID lets the inflated controls keep their layout's own id, so later lookups of
            // music_controls find the layout.
            playerControlsStub.setInflatedId(View.NO_ID);

            // Inflate the stub
            if (playerControlsStub.inflate() == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // The cached button fields are still null in a new instance, so these lookups always run
        // here, and each button found gets this activity as its listener.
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

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes never resize the list view itself, which lets it
        // skip relayout of the parent on each change.
        recyclerView.setHasFixedSize(true);

        // Set box to use a linear layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtil.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the fields that onPrepareDialog reads. The platform re-shows managed dialogs
        // after recreation, which goes through onPrepareDialog with these values.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a fetch was running or the result was on screen. It feeds the cache-age
            // choice further down.
            gettingTrackInfo = (pendingTrackItem != null || showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved now-playing text back before any service or playlist is available.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // On first run the first track is started once the playlist is ready
        initialLoad = (savedInstanceState == null);

        // When the manager is busy, its result arrives by broadcast to the receiver registered in
        // onStart, so no playlist is built here.
        boolean managerBusy = Audio264005_PlaylistManager.isLoadingOrExpanding(this);

        // The playlist manager is neither loading nor expanding: expandable playlists are loaded from the
        // saved file, while fixed ones are built straight from the track resource arrays.
        if (!managerBusy) {
            // Whether the playlist must be expanded is decided from the track types and files; the
            // refresh menu item exists only for expandable playlists.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264005_track_types, R.array.Audio264005_track_files);

            if (playlistExpandable) {
                refreshPending = true;

                // The cached playlist may be up to one day old (86400000 ms); when track info was
                // showing or being fetched before a restart, the age limit is 0 so a saved copy of
                // any age is used.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);

                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A fixed playlist is built straight from the four resource arrays in this
                // screen's asset folder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio264005/playlist_746116_495624_264005";
                Playlist.PlaylistBuilder simple = builder.fromResources(this, R.array.Audio264005_track_files,
                        R.array.Audio264005_track_titles,
                        R.array.Audio264005_track_descriptions,
                        R.array.Audio264005_track_types);
                simple.expandMode = Playlist.ExpandMode.AUTOMATIC;
                simple.shuffleMode = getShuffleMode();
                simple.repeatMode = getRepeatMode();
                simple.ownerClassName = getClass().getName();
                playlist = simple.build();

                // In onCreate no service is bound yet, so refreshPlaylistView fills the list but
                // leaves the first-play decision to onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // With saved state the restored flags stand; only a fresh start recomputes them while
            // the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio264005_track_types, R.array.Audio264005_track_files);
                refreshPending = playlistExpandable;
            }

            // An expansion already running shows its progress on the refresh item, or is kept
            // pending until the menu exists.
            if (Audio264005_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Allow adjustment of volume level for streaming through rocker
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ad content
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Cast without a null check on the window service; only the returned display is tested.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color, so text and accent colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once. The platform caches it and calls onPrepareDialog on every
     * show, until removeDialog discards it so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 3: // getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(true) interrupts the fetch and prevents its onPostExecute.
                        // Forgetting the item and removing the dialog stops a later recreation
                        // from restarting the fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2: // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent and kept in a field, because onPrepareDialog fills it
                // and onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onPrepareDialog from refilling the dialog. After
                        // recreation it also lets onCreate use the one-day cache age again.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible toolbar action with its own icon, or removed
        // entirely when showShareAction is false.
        if (showShareAction) {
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

        // The refresh item stays only for expandable playlists and is remembered so its action
        // view can act as a progress indicator. A progress request made before the menu existed is
        // applied now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {

        // Cancels any running fetch so it cannot call back into the destroyed screen. Clearing
        // audioService also drops the reference to the service.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Repeat items count as handled only when a playlist exists.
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
            // Shuffle items are applied but left unhandled, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                displayNoCurrentItem();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position and playback state first, so a refresh rebuilding the
                // list can scroll back to the same row.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Built from the prepared service's now-playing text plus the current item's link.
                // For example, text "Song" and a linked url "u" give the listening_to string for
                // "Song" followed by " u". The no-track string is not quoted.
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtil.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play does nothing until a service reference exists. Otherwise it hands this
                // playlist to the service and asks it to play the local current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, skipping is the service's job. Otherwise
                // only the local selection moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click from there turns shuffle
                // off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Clicks cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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

    private void displayNoCurrentItem() {

        String tip = getString(R.string.no_current_track);
        Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible row for
     * refreshPlaylistView to scroll back to, using 0 when no row is fully visible. It also stores
     * the playlist's playback state and current index when a playlist exists. Nothing is written
     * before the layout manager exists.
     */
    private void savePreferences() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences data = getPreferences(MODE_PRIVATE);

            if (data != null) {
                SharedPreferences.Editor editor = data.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        savePreferences();

        // Reset here; onRetainCustomNonConfigurationInstance sets it again during a configuration
        // change.
        configurationChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check marks are set from the stored modes each time the menu opens, so they follow
        // changes made through the toolbar icons as well.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);

        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();

            if (subMenu != null) {
                int selectedModeId = R.id.shuffle_mode_on; // Default
                Playlist.ShuffleMode mode = getShuffleMode();

                switch (mode) {
                    case SEQUENTIAL:
                        selectedModeId = R.id.shuffle_mode_off;
                        break;
                    default:
                        selectedModeId = R.id.shuffle_mode_on;
                        break;
                }

                modeMenu = subMenu.findItem(selectedModeId);

                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        modeMenu = menu.findItem(R.id.repeat_mode);

        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();

            if (subMenu != null) {
                int selectedModeId = R.id.repeat_mode_off; // Default
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        selectedModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedModeId = R.id.repeat_mode_off;
                        break;
                }

                modeMenu = subMenu.findItem(selectedModeId);

                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Codes 1 to 3 are the ringtone requests from checkStoragePermission. A grant runs
        // setRingtoneFromItem with the position stored before asking. A denial or an empty result
        // array does nothing beyond the reset below, and other codes go to the base class.
        switch (requestCode) {
            case 1: // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Remove the request so it doesn't get processed again
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed after a restart, based on the manager's last
        // status. EXPANDED runs the expansion again, SAVED reloads the file if it is at most a day
        // old, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio264005_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Marks the coming recreation as a configuration change; onPause clears the flag.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending. onCreate then reads null for the item, and no
        // fetch restarts.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog only while it shows. Otherwise no offset is
        // written, and onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference change takes effect when the screen returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed, and the service then lives at least
        // while bound. The START action and PLAYER_TYPE 0 travel in the binding intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered only here and removed in onStop, so broadcasts reach
        // the screen only between those two calls.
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
            IntentFilter filter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the controls with whatever service reference is held now. onServiceConnected calls
        // this again once the binding completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on leaving unless the manager is already saving or
        // expanding, so two writes of the same file are never started from here.
        if (playlistExpandable && !Audio264005_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A binding still in progress is undone too, so it cannot outlive the screen; onStart
        // binds again.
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

        // Drops cached views so the next start looks them up again after a possible layout change.
        titleView = null;
        seekBar = null;

        // The refresh progress is collapsed and any pending request is cleared, since the menu may
        // be rebuilt before the manager answers.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryTextColor) {

        // -1 means the toolbar produced no color, so the controls keep their background.
        if (color != -1) {
            // Change components not themed by toolbar colors
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryTextColor);
    }

    /**
     * Sets textColor from the parameter, or from the toolbar theme when it is -1, then derives
     * accentColor from the theme with textColor as the fallback. Transport buttons and time labels
     * use textColor, shuffle and repeat use accentColor, and the two indicator updaters later
     * re-tint those per mode.
     */
    private void applyThemeColors(int secondaryTextColor) {

        if (secondaryTextColor == -1) {
            // No color given, take it from the toolbar theme
            int themeStyle = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                textColor = ThemeAttributes.getTextColor(ThemeAttributes.getStyledAttributes(this, themeStyle));
            }
        } else {
            textColor = secondaryTextColor;
        }
        accentColor = textColor;

        int themeStyle = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            accentColor = ThemeAttributes.getAccentColor(ThemeAttributes.getStyledAttributes(this, themeStyle), textColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        icon = (ImageView) findViewById(R.id.prev);

        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);

        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The title resource is also used for the toolbar, so analytics and the screen share one name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264005_activity_title);
    }

    @Override
    public void onTrackSelected(int index) {

        // Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored, so a tap on a row
        // that is being removed does nothing.
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id carries the playlist position, which
     * onContextItemSelected decodes. The ringtone entry needs telephony, and download and delete
     * appear only for cacheable non-stream items. An invalid position adds no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position set when the menu was built. NO_POSITION, or a group not
        // handled below, goes to the base class.
        int position = item.getItemId();

        boolean handled = (position != RecyclerView.NO_POSITION);
        int group = item.getGroupId();
        Intent intent = null;

        if (handled) {
            switch (group) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Stores the item and shows progress dialog 3; its onPrepareDialog
                            // then starts the fetch for this item.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first. Without it, the storage check
                        // waits until the user returns from the settings screen through
                        // onActivityResult.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtil.getAppName(this, appNameResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                String tip = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String tip = getString(R.string.error_no_playlist);
                            Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // With a bound cache service the download is requested directly.
                            // Otherwise a DOWNLOAD intent starts the service with the uri and the
                            // autoplay flag set to true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same as download and play, but with autoplay off both in the
                                // direct call and in the intent.
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14: // play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play now
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause current track
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service is playing; for any other row they do nothing.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop current track
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18: // rewind track
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        // Seeks the service to 0 only for the row being played. For any other row
                        // only the cache's stored progress is reset, which needs the cache
                        // service. The list redraws only when something was reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(position), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent carrying the uri when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private String describeItem(AudioItem audioItem) {

        // An item with a title always ends up with text; a missing item, or one with neither title
        // nor uri, gives an empty text, so the caller's fallback applies.
        String trackName = (audioItem != null && audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : "");

        if (trackName == null || trackName.length() == 0) {
            if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
                trackName = audioItem.url;
            } else {
                trackName = "";
            }
        } else {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            // Joins the known fields inside parentheses with ", ". For title "T", artist "A" and
            // year "Y" without an album, the result is "T (A, Y)"; with only an album "B", it is
            // "T (B)".
            if (haveArtist || haveAlbum || haveYear) {
                String description = trackName + " (";

                if (haveArtist) {
                    description = description + artist;
                    if (haveAlbum) {
                        description = description + ", " + album;
                    }
                    if (haveYear) {
                        description = description + ", " + year;
                    }
                } else if (haveAlbum) {
                    description = description + album;
                    if (haveYear) {
                        description = description + ", " + year;
                    }
                } else if (haveYear) {
                    description = description + year;
                }

                description += ")";
                trackName = description;
            }

            // A linked item also gets its url after a space, so shared text can be opened by the
            // receiver.
            if (audioItem.hasLink()) {
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += audioItem.url;
            }
        }

        // The final text is wrapped in the listening_to string. An empty name stays empty, so the
        // callers' app-name fallback applies.
        String text = (trackName.length() == 0) ? "" : getString(R.string.listening_to, trackName);

        return text;
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when turning shuffle on. The service's
     * playlist gets the same mode and is shuffled only when there is no local list or hasSameOrder
     * reports a different order. The choice is stored under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = (audioService != null ? audioService.getPlaylist() : null);

        if (p != null) {
            p.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences data = getSharedPreferences("com.galrimex.ost.boruto.full.mp3.AudioActivity", Context.MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor editor = data.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {

        // One Toast instance is reused and its text replaced, so quick mode changes update one
        // toast instead of stacking new ones.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void refreshPlaylistView() {

        if (recyclerView != null) {

            // The adapter is created once with this activity as selection and context-menu
            // listener. Later calls only give it the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264005));
            } else {

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences data = getPreferences(MODE_PRIVATE);

            if (data != null) {
                // Scrolls back to the row saved by savePreferences, or to row 0 when none was
                // saved.
                int index = data.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // initialLoad is cleared only once a service is present. When the playlist arrives
            // first, the decision waits for onServiceConnected.
            if (initialLoad && playlist != null && audioService != null) {
                boolean differentPlaylist = !(playlist.matches(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Gives the service playlist p while keeping it pointed at the track now playing. A service
     * list that is a different object and does not match p makes the method return with nothing
     * changed. For a matching one, the current track is found in p and p takes the service's
     * playback state.
     */
    private void syncPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.isSameInstance((Object) playlist)) {
                    if (!serviceList.matches(p)) {
                        return;
                    }

                    int serviceIndex = serviceList.getCurrentIndex();

                    // The service's index is kept only if it still holds the service's current
                    // item. Otherwise the item is searched in p, first as an item and then by url.
                    // For example, if index 3 now holds another track and p has the playing one at
                    // 5, p's current index becomes 5.
                    if (serviceIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            serviceIndex = p.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = p.indexOf(serviceItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // A track not found in p gives -1, which fails isValidIndex, so p keeps its
                    // own current index.
                    if (p.isValidIndex(serviceIndex)) {
                        p.setCurrentIndex(serviceIndex);
                    }
                }

                p.playbackState = audioService.getState();
            }

            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(String uri) {
        // Needs a bound cache service and a non-empty uri; the file path for the uri comes from
        // the service.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Runs on a worker thread and reads the activity's fields directly. The loops check
     * isCancelled on each pass, so onStop's cancel stops them between rows. The result says
     * whether any cache entry changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheStateTask extends AsyncTask<Object,Void,Object> {

        Audio264005 activity;

        @Override
        protected Object doInBackground(Object... params) {

            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Decided once per run from storage and network state, then applied to every row.
                boolean manageCache = NetworkState.isStorageReady();
                boolean allowCaching = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty(), and each
                    // row is compared with it.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !(isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean currentIdMatch = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Cached flag set but the file is gone
                                if (cacheItem.downloaded && !(manageCache && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are resumed only when downloading is allowed and
                                // the item is cacheable and not a live stream.
                                if (allowCaching && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !currentIdMatch)) {
                                    // Still playing but no longer selected
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row being played gets STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused. This runs after the
                            // stale-state check, so it sets the final status for that row.
                            if (isCurrentPlaylist && currentIdMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, because no row can
                    // be the current one.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !(isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;

                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(manageCache && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute (Object result){

            Boolean isChange = (Boolean) result;

            // A cancelled task never touches the list; otherwise the adapter redraws only when an
            // entry changed.
            if (!(isCancelled())) {
                if (isChange && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled () {
        }
    }

    /**
     * Both success broadcasts take the manager's static loaded playlist, re-apply the stored
     * modes, sync it with the service and redraw the list. Only LOADED saves it again and restarts
     * the blinking; only EXPANDED hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is true when no service is bound, or when the service has
                // no playlist, or when its playlist is the same as the activity's; it is false
                // only when the service holds a different playlist.
                boolean handToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // Modes are read before the playlist is swapped, so the stored preferences
                // override whatever modes the loaded file carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio264005_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // syncPlaylist gives the service this list first. refreshPlaylistView's
                    // first-play check then sees them as matching, so only a stopped service
                    // starts track 0.
                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // Uses the decision taken before the swap, which compared the service's list
                    // with the old playlist.
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio264005_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrimex.ost.boruto.full.mp3.Audio264005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS");

                if (message != null) {
                    // The status extra must be a PlaylistStatus name, because valueOf throws for
                    // anything else. Only ERROR_EXPANDING changes the screen, by hiding the
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignores every broadcast unless the service plays this screen's playlist, so playback
            // from another screen never moves these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.STATE");
                    intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE", 0);

                    // The state extra must be a PlaybackState name, because valueOf throws for
                    // anything else, including null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // A new track is loading: the pause button shows, the blinking stops with
                        // the time left visible, and the bar and label reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:

                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The status is blanked unless it already shows the no-track string,
                            // which stays visible after a stop.
                            if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar re-reads the duration and position and restarts the
                            // one-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Update checkbox if necessary
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position comes with the broadcast, so the bar follows the service
                        // without polling; a missing extra reads as 0.
                        int value = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(value);

                        String time = TimeFormatter.format(value);

                        setCurrentTime(time);
                    }
                } else if ("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string. While stopped, other text is
                    // replaced by blank unless the status already shows no-track. For example,
                    // stopped with status "Song" shows "", and stopped with the no-track string
                    // keeps the incoming text.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if ((audioService != null) && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            message = "";
                        }
                    }

                    setStatusText(message);
                } else if (!"com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galrimex.ost.boruto.full.mp3.broadcast.ERROR".equals(action)) {
                    // An error message replaces the status line; a broadcast without one changes
                    // nothing.
                    String error = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setStatusText(error);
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

public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrimex.ost.boruto.full.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
