/*
 * Shows the track list of one playlist and drives a bound playback service from it. The list is
 * built straight from resource arrays, or, when the tracks are expandable, by a playlist manager
 * service that loads a saved copy or rebuilds it and replies by broadcast. Receivers registered in
 * onStart and removed in onStop carry player state, position and now-playing text into the seek
 * bar, time labels, play/pause buttons and title. The playlist receiver installs each new playlist
 * and syncs it into the service. Shuffle and repeat modes are kept in shared preferences and
 * copied into the local playlist, the service and the indicator icons. Context actions set a track
 * as a system sound after permission steps, share it, or open a track info dialog filled by
 * background metadata tasks.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio264013 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnTrackSelectedListener,
                   PlaylistAdapter.OnTrackContextMenuListener
{
    // These numbers must be unique within the activity
    private static final int DIALOG_TRACK_INFO    = 2;
    /**
     * Id of the indeterminate progress dialog. Showing it is what starts a metadata fetch, because
     * onPrepareDialog launches the task, and showTrackInfo removes the dialog before the info
     * dialog opens.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Folder value given to every playlist built here. onPrepareDialog also uses it as the asset
     * path prefix when the track info dialog is restored before any playlist exists.
     */
    private static final String CACHE_KEY = "Audio264013/playlist_746116_495624_264013";
    /**
     * Cache file that cacheConnection selects as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio264013_cache.dat";
    /**
     * Saved playlist file named in every load, expand and save request to the playlist manager, so
     * all three refer to the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio264013_playlist.json";

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. The list
     * position and player state go to the separate file that getPreferences returns.
     */
    private static final String PREFS_CLASS_NAME = "com.galrimex.ost.boruto.full.mp3.AudioActivity";

    /**
     * Key in the activity's own preferences for the first fully visible row. savePreferences
     * writes it and refreshList scrolls back to it.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * Holds ShuffleMode.name(). getShuffleMode parses it back with valueOf, so renaming an enum
     * constant breaks values that were stored earlier.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Holds RepeatMode.name() and is parsed back by getRepeatMode in the same way.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Written by savePreferences from the local playlist, together with the list index.
     */
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_INDEX_PREF = "currentTrack";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Each key must be spelled the same on
     * the write and the read side, or the value silently comes back as null, false or 0.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * The two track info keys let a recreated activity tell whether the info dialog was open or a
     * fetch was still running, and that changes how old a saved playlist may be before onCreate
     * reloads it.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Saves startProgressWhenReady, so a spinner asked for before the menu existed is still
     * started after recreation.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Checks whether the parent activity can be reached
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean debugFlag = true;

    /**
     * Last text given to setTrackTitle. It is saved across recreation, and stop and now-playing
     * broadcasts compare it with the no-track string to decide whether to blank the title.
     */
    private String statusText;

    // UI elements
    private TextView titleView;

    // The recycler view
    protected RecyclerView recyclerView;
    /**
     * Also used by savePreferences and refreshList to save and restore which row is at the top.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item found in onCreateOptionsMenu. It is null before the menu exists or when no
     * refresh action is wanted; in that case showRefreshAction only records the wish in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    private CacheLoader playlistCache;
    /**
     * Cancelled and dropped in onStop, which also stops its per-row loop early.
     */
    private CacheSyncTask cacheTask;
    /**
     * Service object taken from the binder in playbackConnection and cleared in onDestroy. It is
     * null until the first bind completes, so callers test it first; it is not cleared by onStop
     * or onServiceDisconnected.
     */
    private AudioService audioService;
    /**
     * Cache service object set by cacheConnection. The download and delete actions send intents to
     * the cache service instead when this is null.
     */
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop, so each one is registered once per visible period.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // UI elements
    private SeekBar seekBar;
    /**
     * View references looked up on demand. The setters search again while they are null, and
     * onStop clears seekBar so a new start looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Play and pause occupy the same spot; updatePlayPauseButtons keeps exactly one of the two
     * visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Root of the inflated info dialog layout, kept so onPrepareDialog can fill its children and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved while the dialog is open, reset to 0 for new
     * info, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. Any of them that is null or empty hides its heading, divider
     * line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The track info context action sets it before showing the
     * progress dialog, and it is cleared when info arrives, on cancel, on failure or in onDestroy.
     * It is saved as a parcelable, so a recreated activity starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Task of the running fetch. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose metadata fetch failed with code -1 or -3. hasNewHtml compares
     * against it to avoid asking the same stream again. Being volatile, a write from any thread is
     * visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not looked up yet. onCreate fills it once, and share texts use it for the app name
     * fallback.
     */
    int appNameResId = -1;

    /**
     * Colour from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int primaryColor;
    /**
     * Tint for the transport buttons, the time labels and the active state of the shuffle and
     * repeat indicators. The constructor's value lasts until applyToolbarColors runs in onCreate.
     */
    private int toolbarTextColor;
    /**
     * Tint for the inactive state of the indicators, taken from the toolbar theme in
     * applyToolbarColors.
     */
    private int accentColor;

    /**
     * True when the track resources have to go through the playlist manager. It selects the load
     * path in onCreate, saving in onStop and reloading in onRestart; it is saved across
     * recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * True after a fresh launch. The first refreshList or service connection that has both a
     * playlist and the service may start track 0, and then clears it.
     */
    private boolean pendingRefresh;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding becomes true when
     * bindService is called. onStart binds only when both are false, and onStop resets both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean serviceBinding;
    /**
     * Switches for the context menu entries and the share action. The constructor turns them all
     * on, and each menu entry is added only while its switch is true.
     */
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareAction;
    /**
     * Set when the refresh spinner was asked for before the refresh item existed;
     * onCreateOptionsMenu then starts it and the flag is cleared.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Kind of sound request (1 ringtone, 2 notification, 3 alarm) and track row, carried across
     * the confirm dialogs, the system permission prompt and the settings screen. -1 in either
     * field means no request is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType;

    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkOn;

    /**
     * Playlist shown by the adapter. After onServiceConnected it can be the very object the
     * service holds, otherwise a separate list that matches() compares by tracks.
     */
    private Playlist playlist;

    /**
     * One toast reused by showToast, so each message updates the same toast instead of creating a
     * new one.
     */
    private Toast toast;

    /**
     * Created in the constructor, so it posts to the main thread that creates activities.
     * showTrackInfo and the metadata error paths use it to run dialog work there.
     */
    private final Handler handler;

    // Display rotation when the activity was created
    private int displayRotation;
    /**
     * True while the info dialog is meant to be shown. It is saved across recreation, makes
     * onCreate reload the saved playlist at any age, and both ways of closing the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Default constructor
     */
    public Audio264013()
    {
        super();

        // STREAM lasts only until onStart reads the player type from preferences.
        playerType = PlayerType.STREAM;

        // -1 marks that no sound request is pending. requestStoragePermission, the dialog
        // listeners and the permission callbacks all reset to this value.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

        toast = null;

        // Opaque enough white tints used only until applyToolbarColors reads the theme at the end
        // of onCreate.
        toolbarTextColor = 0xdfffffff;
        accentColor = 0xdfffffff;

        serviceBound = false;
        serviceBinding = false;
        showRingtoneMenu = true;
        showNotificationMenu = true;
        showAlarmMenu = true;
        showShareMenu = true;
        showShareAction = true;

        blinkOn = false;

        handler = new Handler();

        // Stays -1 only if onCreate cannot get the default display.
        displayRotation = -1; // none
    }

    /**
     * Lower-cases the activity type and adds a suffix, so it always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one track. The title comes first; any non-empty artist, album and year
     * follow in parentheses, separated by commas; the URL is added when the item has a link.
     * Without a title, the URL alone is used. For example, title "Intro", artist "A" and album "B"
     * give "Intro (A, B)", which the listening_to format then wraps.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";

        // A null item keeps the empty result, and the caller then falls back to the app name.
        if (item != null)
        {
            result = item.title;

            if (result != null &&
                result.length() > 0)
            {
                // Build the string with the title and all available
                // additional info
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null &&
                                     artist.length() > 0);
                boolean hasAlbum = (album != null &&
                                    album.length() > 0);
                boolean hasYear = (year != null &&
                                   year.length() > 0);

                // Parentheses open only when at least one extra is present, so a bare title never
                // gets "()".
                if (hasArtist ||
                    hasAlbum ||
                    hasYear)
                {
                    result = result + " (";

                    // The first field present goes in without a leading comma and later ones get
                    // ", ". For example, only album "B" and year "Y" give "(B, Y)".
                    if (hasArtist)
                    {
                        result = result + artist;

                        if (hasAlbum)
                        {
                            result = result + ", " + album;
                        }

                        if (hasYear)
                        {
                            result = result + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        result = result + album;

                        if (hasYear)
                        {
                            result = result + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        result = result + year;
                    }

                    result = result + ")";
                }

                // A linked item also carries its URL after a space, e.g. "Intro (A) " followed by
                // the URL.
                if (item.hasLink())
                {
                    if (result.length() > 0)
                    {
                        result = result + " ";
                    }

                    result = result + item.url;
                }
            }
            else
            {
                // With no title the URL is used if it exists; a null or empty URL leaves the
                // result empty.
                String url = item.url;

                if (url == null ||
                    url.length() <= 0)
                {
                    result = "";
                }
                else
                {
                    result = item.url;
                }
            }
        }

        // An empty result stays empty, so the caller's fallback applies.
        result = (result.length() == 0) ? "" : getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Carries out a sound request once external storage write permission is held. The kind and
     * track are stored in the pending fields first, because the rationale dialog and the system
     * prompt finish later, in listeners or in onRequestPermissionsResult, and those read them
     * back. With the permission already granted, the action runs at once.
     */
    private void requestStoragePermission(int requestCode,
                                          int trackIndex)
    {
        boolean hasStoragePermission = true;

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        hasStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasStoragePermission)
        {
            // True when the platform suggests explaining the request before asking again; the
            // explanation dialog then comes first.
            boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needsRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialog,
                                                                int id)
                                      {
                                          // One listener serves both buttons. Only OK goes on to
                                          // the system prompt, and it uses pendingRequestCode as
                                          // the request code so onRequestPermissionsResult can map
                                          // it back to a sound type.
                                          switch (id)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                              {
                                                  // Request the permission normally
                                                  ActivityCompat.requestPermissions(Audio264013.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRequestCode);
                                                  break;
                                              }

                                              // Cancel, and any other button id, drops the pending
                                              // request.
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                              {
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialog)
                                      {
                                          // Closing the dialog with back or a touch outside also
                                          // drops the request.
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else
            {
                // Request the permission, can show permission dialog
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            // We already have permission

            // Set the ringtone/sound
            switch (requestCode)
            {
                // Codes match context menu groups 1 to 3. Any other code does nothing here, but
                // still clears the pending fields below.
                case 1: // Ringtone
                {
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: // Notification sound
                {
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: // Alarm sound
                {
                    setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request finished right here, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with a maximum age in
     * milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, which
     * installs the list, or PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio264013_PlaylistManager.class);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of the stream metadata fetch started in onPrepareDialog. It keeps the
     * activity and the track explicitly and hands a success to showTrackInfo with the same track.
     */
    class TrackInfoCallback implements HtmlFetchTask.FetchListener
    {
        Audio264013 activity;
        AudioItem item;

        TrackInfoCallback(Audio264013 parent,
                          AudioItem trackItem)
        {
            super();

            activity = parent;
            item = trackItem;
        }

        @Override
        public final void onMetadata(final ShoutcastMetadata metadata)
        {
            // showTrackInfo does all its view work in a runnable posted to the handler, so this
            // can simply pass the data on.
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public final void onFailure(String url, int statusCode)
        {
            // Only codes -3 and -1 record the URL. Any other failure leaves lastBadHtml as it was,
            // so a later request for the same stream fetches again; nothing here closes the
            // progress dialog.
            switch (statusCode)
            {
                // No metadata for this stream, don't fetch it again
                case -3:
                case -1:
                    activity.lastBadHtml = url;
                    break;
            }
        }
    }

    /**
     * Fills the info fields for a track and swaps the progress dialog for the info dialog. The
     * task and pending item are cleared at once. The field and dialog work runs in a runnable
     * posted to the handler, so it happens after the caller returns.
     */
    void showTrackInfo(AudioItem item,
                               ShoutcastMetadata info)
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
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String separator = System.getProperty("line.separator");

                    // Both null and the object returned by empty() take the plain branch; the
                    // second test is an identity comparison.
                    if (info != null &&
                        info != ShoutcastMetadata.empty())
                    {
                        // Shoutcast metadata
                        String streamTitle = info.getStreamTitle();
                        // For example, title "Live" and stream title "Song" give "Live", two line
                        // separators, and then "Song", so the stream title shows as its own
                        // paragraph.
                        if (streamTitle.length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + streamTitle;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        String status;

                        // A nonzero online value counts as online.
                        if (info.online != 0)
                        {
                            status = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // Five lines joined with the platform line separator: status, current with
                        // unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = status +
                                             separator +
                                             getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                             separator +
                                             getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                             separator +
                                             getString(R.string.metadata_max_listeners, info.maxListeners) +
                                             separator +
                                             getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    else
                    {
                        // Non-Shoutcast
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Must be true before showDialog, because onPrepareDialog fills the views only
                    // when it is set.
                    Audio264013.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Audio264013.this.hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Drops the task and the pending track, so a later cancel finds nothing to stop.
     */
    void resetTrackInfoDialog()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Makes the next showing of the dialog start at the top.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
    }

    /**
     * Tints the shuffle button with the toolbar text colour while shuffling and with the accent
     * colour otherwise. The sequential and default branches also reset the drawable, and a missing
     * view is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    // Not shuffling
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    // Shuffling
                    shuffle.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    // Not shuffling
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then updates the icon,
     * stores the mode and shows the optional toast. The local list is shuffled first, so the
     * service list can be compared with it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastMessage)
    {
        // Set it in the playlist
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reorders the local list right away; turning it off only
                // changes the mode field here.
                playlist.shuffle();
            }
        }

        // Set it in the service
        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service may have no list yet, in which case only the local list and the stored
        // preference change.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no local list the service list is shuffled. Otherwise it is shuffled only
                // when hasSameOrder reports an order that differs from the local list.
                if (playlist == null)
                {
                    servicePlaylist.shuffle();
                }
                else if (servicePlaylist.hasSameOrder(playlist) == false)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(mode);

        // Save the mode
        SharedPreferences prefs = getSharedPreferences(PREFS_CLASS_NAME,
                                                       MODE_PRIVATE);
        // commit writes synchronously, so getShuffleMode sees the new mode as soon as this
        // returns.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF,
                                 mode.name());
                editor.commit();
            }
        }

        // Toast
        if (toastMessage != null &&
            toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat-one icon for a single track and the plain repeat icon otherwise, tinted
     * with the toolbar text colour while repeating and with the accent colour when off. A missing
     * view is skipped.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    // Not repeating
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    // Repeating single
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    // Repeating all
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    repeat.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    // Not repeating
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode in the service, the local playlist, the icon and preferences, then
     * shows the optional toast. Unlike setShuffleMode, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage)
    {
        // Set it in the service
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Set it in the playlist
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Update the repeat indicator
        updateRepeatIndicator(mode);

        // Save the mode
        SharedPreferences prefs = getSharedPreferences(PREFS_CLASS_NAME,
                                                       MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF,
                                 mode.name());
                editor.commit();
            }
        }

        // Toast
        if (toastMessage != null &&
            toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows an OK/Cancel dialog. One click listener serves both buttons and tells them apart by
     * button id; the cancel listener covers closing without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)

               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * True only when the service is bound, a local playlist exists and it matches the service's
     * playlist. Broadcasts, the seek bar and previous/next all check this first, so they act on
     * the service only for this list.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if (audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist()))
        {
            result = true;
        }

        return result;
    }

    /**
     * Shows pause while this playlist is playing and play otherwise. A true flag while the service
     * plays another list still shows play. The views are looked up again while their fields are
     * null.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showStop = false;

        // If the playlist is the same as the service playlist we can check
        // if we're actually playing now
        if (playing && isPlayingThisPlaylist())
        {
            showStop = true;
        }

        // Setup stop/play button, show stop if we're playing
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showStop)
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
            if (showStop)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Checks whether a cached copy of the track exists on disk
    private boolean hasCachedFile(String url)
    {
        // Short-circuits, so getFilePath is called only with a bound cache service and a non-empty
        // URL.
        return cacheService != null &&
               url != null &&
               url.length() > 0 &&
               new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * True when the URL differs from the last failed one. A null URL returns false, and so does
     * the exact failed URL, which stops a repeated fetch.
     */
    private boolean hasNewHtml(String url)
    {
        boolean result = false;

        if (url != null &&
            url.equals(lastBadHtml) == false)
        {
            // We got some other HTML that might work
            result = true;
        }

        return result;
    }

    /**
     * Ignores null or empty messages. The toast is made once with empty text and then updated with
     * setText for each message.
     */
    private void showToast(String message)
    {
        if (message != null &&
            message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this,
                                       "",
                                       Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Explains why the write-settings permission is needed. On OK, it opens this app's entry on
     * the system write-settings screen with request code 50, and onActivityResult case 50
     * continues with the pending fields stored here.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog,
                                                        int id)
                              {
                                  switch (id)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                      {
                                          // Open the system settings to grant the permission
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package URI makes the settings screen open on this
                                          // app's own entry.
                                          intent.setData(Uri.parse("package:com.galrimex.ost.boruto.full.mp3"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      }

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                      {
                                          // No
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Looks the view up again while the field is null and does nothing when the layout lacks it.
     */
    private void setTotalTimeText(String text)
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

    // Theme stuff
    private void applyToolbarColors(int toolbarTitleColor)
    {
        // Computes the toolbar text and accent colours and tints every control. -1 means read the
        // text colour from the theme's toolbar style; any other value is used as is. The int -1
        // equals opaque white (0xffffffff), so passing that colour also takes the theme path.
        if (toolbarTitleColor == -1)
        {
            // Find the text color for the current chosen theme
            int currentTheme = ThemeAttributes.getAttrResourceId(this,
                                                                 R.attr.toolbar_theme);

            // An id of 0 means the attribute is missing, and the previous text colour stays.
            if (currentTheme != 0)
            {
                toolbarTextColor = ThemeAttributes.getTextColor(ThemeAttributes.getStyledAttributes(this,
                                                                                                    currentTheme));
            }
        }
        else
        {
            // If we need a specific color, we use that
            toolbarTextColor = toolbarTitleColor;
        }

        // The shuffle and repeat indicators use an accent color
        // derived from the toolbar theme
        accentColor = toolbarTextColor;
        int currentTheme = ThemeAttributes.getAttrResourceId(this,
                                                             R.attr.toolbar_theme);

        // getAccentColor gets the text colour as its second argument, which it can fall back on.
        if (currentTheme != 0)
        {
            accentColor = ThemeAttributes.getAccentColor(ThemeAttributes.getStyledAttributes(this,
                                                                                             currentTheme),
                                                         toolbarTextColor);
        }

        // Play/pause button
        ImageView playback = (ImageView) findViewById(R.id.play);

        if (playback != null)
        {
            // Set the new tint color, overriding the one set in the layout
            playback.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        playback = (ImageView) findViewById(R.id.pause);

        if (playback != null)
        {
            // Set the new tint color, overriding the one set in the layout
            playback.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null)
        {
            text.setTextColor(toolbarTextColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null)
        {
            text.setTextColor(toolbarTextColor);
        }

        // Previous button
        ImageView previous = (ImageView) findViewById(R.id.prev);

        if (previous != null)
        {
            // Set the new tint color, overriding the one set in the layout
            previous.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null)
        {
            // Set the new tint color, overriding the one set in the layout
            next.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        // These tints are overwritten by updateShuffleIndicator and updateRepeatIndicator whenever
        // a mode is active.
        if (indicator != null)
        {
            // Set the new tint color, overriding the one set in the layout
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            // Set the new tint color, overriding the one set in the layout
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);

        if (text != null)
        {
            text.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Checks the request and hands the chosen track to the ringtone service. It needs mounted
     * external storage, a playlist, a valid index, a non-live item, and a phone for the ringtone
     * type; each failed check shows a long toast instead. The service gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsRingtoneOfType(int trackIndex,
                                     int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    // Live streams are refused for every sound type.
                    if (item.type.isLiveStream())
                    {
                        // Cannot set ringtone on a live stream
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() == false
                             && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Can't set a ringtone on a WiFi-only device
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this,
                                                   SetRingtoneService.class);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_ITEM",
                                        item);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException; the callers pass only the three constants handled here.
     */
    private String getTypeName(int ringtoneType)
    {
        String result;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                result = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                result = getString(R.string.ringtone);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /*
     * AndromoActivity implementation
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio264013_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker whether the parent activity can be reached, passing
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Layout in which onCreate then finds the control stub, the recycler view and the buttons.
        setContentView(R.layout.audio_main);
    }

    // Remembers the status text and shows it in the track title view
    private void setTrackTitle(String title)
    {
        // Stored even when the view is missing, so onSaveInstanceState still saves the latest
        // text.
        statusText = title;

        // Find the TextView
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    // Rebuilds the playlist from the track resources in the background
    private void expandPlaylist()
    {
        // Build the intent to get the folder from the resources
        Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio264013_PlaylistManager.class);

        // A playlist shell with folder, expand mode, the stored modes and the owner class is set
        // as the manager's current playlist before the intent goes out. The manager works from the
        // resource arrays named below and answers with PLAYLIST_EXPANDED, or with ERROR and status
        // ERROR_EXPANDING; either answer stops the spinner in PlaylistManagerReceiver.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = CACHE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio264013_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio264013_track_files);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio264013_track_titles);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio264013_track_descriptions);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio264013_track_types);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        // Asks the manager to save the expanded list to PLAYLIST_FILENAME, the same file that
        // startPlaylistLoad names.
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);

        // Starts the spinner now, or marks it for onCreateOptionsMenu if the menu is not built
        // yet.
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the recycler view, creating the adapter on first use and
     * handing the new list to it afterwards. It then restores the saved scroll row and handles
     * pendingRefresh. Without a recycler view nothing happens at all, including the pending start.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio264013));
            }
            else
            {
                // Casting the same adapter again; a non-PlaylistAdapter here would throw
                // ClassCastException.
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (listAdapter != null)
                {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // Scroll to correct item
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Defaults to row 0 when nothing was saved.
                int previousFirstItem = prefs.getInt(LIST_INDEX_PREF, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(previousFirstItem);
                }
            }

            // pendingRefresh is cleared only when both a playlist and the service exist, so a call
            // made before binding leaves the start for onServiceConnected.
            if (pendingRefresh == true &&
                playlist != null &&
                audioService != null)
            {
                boolean hasSameTracks = playlist.matches(audioService.getPlaylist());
                boolean shouldPlay = false;

                // For example: a stopped service starts track 0; a service paused on this same
                // list, or playing anything, is left alone; a service paused on another list
                // switches to track 0 here.
                if (audioService.isStopped() == true)
                {
                    // Never played the list, or stopped
                    shouldPlay = true;
                }
                else if (audioService.isPaused() == true
                         && !hasSameTracks)
                {
                    // Paused, but the service playlist isn't the same as the displayed list
                    shouldPlay = true;
                }

                if (shouldPlay)
                {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences file, defaulting to OFF when nothing is
     * stored. valueOf throws IllegalArgumentException if the stored text is not a constant name.
     * The later fallbacks to the playlist and service apply only when no mode was read.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        // Read the mode
        SharedPreferences prefs = getSharedPreferences(PREFS_CLASS_NAME,
                                                       MODE_PRIVATE);
        if (prefs != null)
        {
            String name = prefs.getString(REPEAT_MODE_PREF,
                                          Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(name);
        }

        if (result == null)
        {
            // See if the playlist has it
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else
            {
                // See if the service has it
                if (audioService != null)
                {
                    result = audioService.getRepeatMode();
                }
                else
                {
                    // All else fails, off
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and the
     * same valueOf rule for stored text.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        // Read the mode
        SharedPreferences prefs = getSharedPreferences(PREFS_CLASS_NAME,
                                                       MODE_PRIVATE);
        if (prefs != null)
        {
            String mode = prefs.getString(PLAYLIST_MODE_PREF,
                                          Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(mode);
        }

        if (result == null)
        {
            // See if the playlist has it
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else
            {
                // See if the service has it
                if (audioService != null)
                {
                    result = audioService.getShuffleMode();
                }
                else
                {
                    // All else fails, sequential
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Saves the first fully visible row, and the playlist's playback state and current index, to
     * the activity's own preferences. Nothing is saved before the layout manager exists. onPause
     * and the manual refresh call it.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            // Save the currently visible list index
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 comes back when no row is fully visible, for example with an empty list.
            if (listPosition == -1)
            {
                // Fall back to the top of the list
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_PREF,
                                  listPosition);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_PREF,
                                         playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_INDEX_PREF,
                                      playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the row is stored before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int position)
    {
        // Get the adapter and remember the selected item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Makes a position current in the local list and starts the service on it with an explicit
        // play intent carrying the index. Nothing is sent while audioService is null or the
        // adapter has no item there. recyclerView must not be null, because its adapter is read
        // without a check.
        AudioItem item = null;

        if (playlist != null)
        {
            // Tell the playlist to set the new index
            playlist.setCurrentIndex(position);
        }

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }

        // The adapter item serves only as proof that the row exists; the service plays from the
        // playlist and index.
        if (item != null &&
            audioService != null)
        {
            // Now start the service for real
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX",
                            position);

            startService(intent);

            // Look up the title view again on the next update
            titleView = null;

            // Binding with the same intent after startService. serviceBinding makes onStart skip a
            // second bind while this one is pending, for example when audioService survived an
            // unbind in onStop.
            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(intent,
                            playbackConnection,
                            BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound: refresh the bar right away, since no connection callback will
                // follow.
                updateSeekBar();
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing until both the service and the new list exist.
        if (audioService != null &&
            newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                // When the service holds this activity's own playlist object, index matching is
                // skipped and only the playback state is copied.
                if (!oldPlaylist.isSameInstance(playlist))
                {
                    // A service list with other tracks is left alone, and the new list is not
                    // given to the service at all; the return skips everything below.
                    if (!oldPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Keeps the service's current track. The old list's current index is used if
                    // it still points at the item the service is playing; otherwise that item is
                    // searched for in the new list. Example: the service plays X, which is at
                    // index 5 of the new list, while the old index reads 2 for another item; then
                    // 5 is used.
                    int index = oldPlaylist.getCurrentIndex();

                    if (index == -1 ||
                        !AudioItem.isSameTrack(oldPlaylist.getItem(index),
                                               audioService.getCurrentItem()))
                    {
                        // Get the current service's playlist current track
                        AudioItem item = audioService.getCurrentItem();

                        // Get the index of the same title and URL in the new copy
                        if (item != null)
                        {
                            // A failed full match falls back to a search by URL only.
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                // Try by URL only
                                index = newPlaylist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // -1 or any index outside the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Store the state
                newPlaylist.playbackState = audioService.getState();
            }

            // Update the service's copy with the loaded playlist
            audioService.setPlaylist(newPlaylist);
            // The new list goes to the service with start position 0, even when only the state was
            // copied.
            audioService.startPosition = 0;
        }
    }

    /*
     * AudioCacheReceiver implementation
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    /*
     * AudioServiceReceiver implementation
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Applies player broadcasts to the views, but only while the service plays this activity's
         * playlist; broadcasts for any other list are ignored entirely.
         */
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.STATE");
                    intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE",
                                       0);

                    // valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException for an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                    {
                        case Stopped:
                        {
                            // Reset the progress bar
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                // A stop resets the bar to 0 and the time to 0:00 before the play
                                // button returns.
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            // Show the play button
                            updatePlayPauseButtons(false);

                            // Stop blinking the current time and show it
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title unless it already says there is no track
                            if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false)
                            {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Preparing:
                        {
                            // Reset the title
                            if (audioService != null)
                            {
                                // While preparing, the title shows the service's now-playing text
                                // at once, before any NOW_PLAYING_TEXT_CHANGED broadcast arrives.
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // update the play/pause button to show the pause button
                            updatePlayPauseButtons(true);

                            // Stop blinking the current time and show it
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Update the position
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            // Unlike the stop branch, the seek bar is not looked up here, so a bar
                            // not found yet keeps its old progress.
                            setCurrentTimeText("0:00");

                            break;
                        }

                        case Playing:
                        {
                            // Start updating the progress bar
                            updateSeekBar();

                            // update the play/pause button to show the pause button
                            updatePlayPauseButtons(true);

                            // Stop blinking the current time and show it
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        case Paused:
                        {
                            // update the play/pause button to show the play button
                            updatePlayPauseButtons(false);

                            // Blink the current time while paused
                            if (blinker != null)
                            {
                                // The blinker alternates the current time between visible and
                                // invisible. The other states stop it and make the time visible,
                                // so a paused track is the only case that keeps blinking.
                                blinker.start();
                            }

                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // Update the row for the streaming state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Every state change redraws all rows, so the current track's row shows its
                    // new state.
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Ignored until updateSeekBar or a stop broadcast has found the seek bar.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.galrimex.ost.boruto.full.mp3.extra.SEEK_POSITION",
                                                          0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no-track message. A non-empty text that arrives
                    // while stopped is blanked, unless the title already shows no-track; in that
                    // case the new text replaces it.
                    if (nowPlayingText == null ||
                        nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            AudioService.PlaybackState state = audioService.getState();

                            if (state == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null &&
                                    statusText.equals(getString(R.string.no_track)) == false)
                                {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do
                }
                else if ("com.galrimex.ost.boruto.full.mp3.broadcast.ERROR".equals(action))
                {
                    // Display the error message in the track title TextView
                    String message = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.extra.ERROR_MESSAGE");

                    // Errors without a message leave the title as it was.
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /*
     * Audio service connection
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service)
        {
            // The service object is read from the binder's serviceRef; the cast requires the
            // binder to be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // serviceBinding is not reset here; it stays true until onStop unbinds, which is
            // harmless because onStart also skips while serviceBound is true.
            serviceBound = true;

            // Update the position
            updateSeekBar();

            // A service that is already paused starts the blinker, just as a Paused broadcast
            // would.
            if (audioService.getState() == AudioService.PlaybackState.Paused &&
                blinker != null)
            {
                blinker.start();
            }

            if (playlist != null &&
                audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service without tracks gets the local list, with autoplay off and start
                // position 0, so nothing plays yet.
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Use the service's copy if it has the same tracks
                    if (playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's object means the list shows the service's current
                        // index and state, and later edits reach both at once.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Refresh the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        // The adapter is switched as well, or it would keep drawing the replaced
                        // list.
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh requested before the service was bound is carried out here, because
                // playTrack needs audioService. As in refreshList, a playing track, or a paused
                // one of this list, is left alone. The flag is cleared so the first track is
                // started only once.
                if (pendingRefresh == true)
                {
                    if (audioService.isStopped() == true || (audioService.isPaused() == true
                        && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    // Cleared whether or not a track started, so track 0 is started at most once
                    // per fresh launch.
                    pendingRefresh = false;
                }
            }

            // Update the shuffle indicator
            updateShuffleIndicator(getShuffleMode());

            // Sync the repeat indicator
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Called when the service's connection is lost. audioService keeps its last value and
            // serviceBinding is not touched.
            serviceBound = false;
        }
    };

    /*
     * Cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            // Names this screen's cache file as soon as the service connects.
            cacheService.selectFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache loader is dropped together with the connection.
            playlistCache = null;
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Does nothing while the time view has not been found; blinkOn then does not flip
            // either.
            if (currentTimeView != null)
            {
                if (blinkOn == true)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    private void setCurrentTimeText(String text)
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

    private void updateSeekBar()
    {
        // Looks the seek bar up again on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Only while this list is the one playing does the bar reflect and control the
            // service; otherwise it is disabled.
            if (audioService != null &&
                isPlayingThisPlaylist())
            {
                // Enable the seek bar
                seekBar.setEnabled(true);

                // Duration and position are read only once isPrepared is true; before that the bar
                // shows 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack and onStop null titleView, so the next update here restores the
                    // now-playing title.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    // -1, the streaming case noted in progressUpdater, shows 0:00; the same goes
                    // for a duration of -1 below.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater is posted to run one second later, and it
                    // keeps reposting itself from there.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater,
                                            1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The drag listener is installed again on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser)
                    {
                        // Only user drags seek. Progress set by code arrives with fromUser false
                        // and is ignored, so broadcasts that move the bar never call seekTo.
                        if (fromUser)
                        {
                            // The time label follows the drag even when another list plays, but
                            // only this list's playback is moved.
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // update the play/pause button to show the pause button
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disable the seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs once a second while playing. The chain ends when the service is gone, the seek
            // bar is cleared in onStop, or playback stops.
            if (audioService != null)
            {
                // Update the position of the seek bar
                if (seekBar != null)
                {
                    // Position is read fresh on each tick; a bar shown as 65000 out of a larger
                    // max moves without any broadcast.
                    int currentPosition = audioService.getPosition();

                    // If we're streaming, this returns -1
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // If we're still playing, update again
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater,
                                            1000);
                    }
                }
            }
        }
    };

    /**
     * Publishes the local playlist as the manager's current playlist and asks it to save to
     * PLAYLIST_FILENAME. The static handoff is set before startService because the service handles
     * the intent later and reads the current playlist, not the intent.
     */
    private void savePlaylist()
    {
        // Save the playlist.
        Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.action.SAVE",
                                   null,
                                   Audio264013.this,
                                   Audio264013_PlaylistManager.class);
        intent.putExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);

        Audio264013_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's replies. A loaded or expanded list becomes the local list
         * with the stored modes, is synced into the service and shown; a missing saved list starts
         * an expand; an expand error stops the spinner.
         */
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            boolean replaceTracks = true;

            if ("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // && binds tighter than ||, so replaceTracks stays true only when the service
                // exists and either has no list or its list matches the previous local one.
                // Example: the service plays another screen's list, so the test is true,
                // replaceTracks becomes false, and that playback is kept.
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist))
                {
                    replaceTracks = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result comes through the manager's static current playlist, not through the
                // intent.
                Playlist loadedPlaylist = Audio264013_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // Set the newly loaded list in the local list
                    playlist = loadedPlaylist;
                    // The modes stored in preferences override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synced before refreshList, which may start track 0 based on the service's
                    // state.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update the shuffle indicator
                    updateShuffleIndicator(getShuffleMode());

                    // Sync the repeat indicator
                    updateRepeatIndicator(getRepeatMode());

                    // Only the load path saves again here; the expand request already asked the
                    // manager to save.
                    savePlaylist();

                    // replaceTracks is true only with a non-null service, so this call is reached
                    // only with a service.
                    if (replaceTracks == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Show the play/pause buttons
                    updateSeekBar();

                    // Make sure blinking is started
                    if (audioService != null &&
                        isPlayingThisPlaylist())
                    {
                        // A list loaded while the service is paused on it starts blinking the
                        // time.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand to build and save the playlist
                expandPlaylist();
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replaceTracks rule as for a loaded list.
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist))
                {
                    replaceTracks = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio264013_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // Set the newly loaded list in the local list
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update the shuffle indicator
                    updateShuffleIndicator(getShuffleMode());

                    // Sync the repeat indicator
                    updateRepeatIndicator(getRepeatMode());

                    if (replaceTracks == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner even when no expanded list came back.
                hideRefreshAction();
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.galrimex.ost.boruto.full.mp3.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        // Only an expand error stops the spinner; other statuses are ignored here.
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /*
     * Activity implementation
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls, the list and the restored state, then starts or awaits the
        // playlist. An expandable list is requested from the playlist manager and arrives later by
        // broadcast; otherwise it is built from the resource arrays and shown at once.
        // audioService is always null here because binding starts in onStart, so any first-track
        // start waits for onServiceConnected.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264013_activity_title);

        // The music controls are inflated into their stub; with NO_ID the inflated view keeps the
        // id from its own layout.
        ViewStub placeHolder = (ViewStub) findViewById(R.id.music_controls);

        if (placeHolder != null)
        {
            // Put the layout here
            placeHolder.setLayoutResource(R.layout.music_controls);
            // Set the new id to this one
            placeHolder.setInflatedId(View.NO_ID);
            // Display it
            View contents = placeHolder.inflate();
            if (contents == null)
            {
                // Hide it, we did not load a layout
                placeHolder.setVisibility(View.GONE);
            }
        }

        // UI elements
        if (playButton == null)
        {
            // Every control button gets this activity as its listener, and onClick dispatches by
            // view id.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // The recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // recyclerView is used above without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the -1 initial value marks it as not done.
        if (appNameResId == -1)
        {
            appNameResId = AppUtil.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null)
        {
            // The track info state comes back before the playlist logic below, which reads
            // showingTrackInfo and gettingTrackInfo.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            // True when a fetch was running or the dialog was showing. Either way the saved
            // playlist is then loaded at any age.
            gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY,
                                                         0);

            // The saved title is shown at once, before any broadcast arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Refresh button
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            // The saved refresh flags are kept in place of the values a fresh start would compute.
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistIsExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }
        else
        {
            gettingTrackInfo = false;
        }

        // Only a fresh launch asks for track 0; a recreated activity never starts it on its own.
        pendingRefresh = savedInstanceState == null;

        // Playlist
        if (Audio264013_PlaylistManager.isLoading(this) == false)
        {
            // Not loading: decide whether the manager must build the list. True starts an
            // asynchronous load; false builds the list synchronously below.
            playlistIsExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio264013_track_types,
                                                         R.array.Audio264013_track_files);

            if (playlistIsExpandable)
            {
                // The maximum age passed below is 86400000 ms, which is 24 times 3600000 ms per
                // hour, or 0 while track info matters.
                needRefreshAction = true;

                // Reload a saved playlist older than 24 hours, or at any age while track info is shown
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built here from the four resource arrays with the
                // stored modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = CACHE_KEY;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                                                                           R.array.Audio264013_track_files,
                                                                           R.array.Audio264013_track_titles,
                                                                           R.array.Audio264013_track_descriptions,
                                                                           R.array.Audio264013_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                // Shows the list right away; pendingRefresh stays set because the service is not
                // bound yet.
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a fresh start only records whether the list is
            // expandable; a recreated activity keeps its restored values.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                                                                                 R.array.Audio264013_track_types,
                                                                                 R.array.Audio264013_track_files);
            }

            // Show progress while the playlist is being expanded
            if (Audio264013_PlaylistManager.isExpanding(this) == true)
            {
                // An expand still running from before shows the spinner again.
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this,
                                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded once at creation.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors read the text colour from the theme; onToolbarSwatchReady
        // may later call it again with a real colour.
        applyToolbarColors(-1);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the text fields into
     * the inflated view; for the progress dialog it starts the metadata fetch that ends in
     * showTrackInfo, or posts an error or ready runnable.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        // Refresh dialogs being displayed when needed
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Skipped when the view has not been inflated or the dialog is not meant to show.
                if (showingTrackInfo &&
                    trackInfoView != null)
                {
                    // Title
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0)
                        {
                            text.setText(trackInfoTitle);
                        }
                        else
                        {
                            // A track with no title still gets a visible heading text.
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream data and description all follow this rule: a
                    // non-empty value shows its heading, line and text; otherwise all three are
                    // hidden.
                    if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast metadata
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Only the description section restores scrolling, because it is the
                            // only section that can be long.
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout, when the content height
                                // is known.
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
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Without a pending track, for example after a restore that had no fetch in
                // progress, TrackInfoErrorRunnable is posted instead.
                if (pendingTrackItem != null)
                {
                    // Live streams fetch HTML metadata unless their URL failed before; other
                    // tracks read file metadata.
                    if (pendingTrackItem.type.isLiveStream())
                    {
                        // An URL that already failed skips the fetch, and the info dialog opens
                        // with the playlist fields only.
                        if (hasNewHtml(pendingTrackItem.url))
                        {
                            // Start the metadata background task
                            // TrackInfoCallback records the URL in lastBadHtml when the fetch fails with code -1 or -3,
                            // which is what stops repeated fetches of the same stream.
                            TrackInfoCallback callback = new TrackInfoCallback(this,
                                                                               pendingTrackItem);
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(pendingTrackItem.url);
                        }
                        else
                        {
                            // We've already tried this stream
                            showTrackInfo(pendingTrackItem, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        // Non-asset URLs go to FileMetadataTask by URL; assets are opened through
                        // the asset manager's file descriptor.
                        AudioItem item = pendingTrackItem;

                        // Load metadata
                        TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this,
                                                                                       item);

                        if (item.isAsset() == false)
                        {
                            // Start an asynchronous track info task
                            FileMetadataTask task = new FileMetadataTask(listener);

                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                        else
                        {
                            // Start an asynchronous track info task
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String url = item.url;

                                // A non-empty playlist folder is prefixed to the asset name. For
                                // example, folder "music" and URL "a.mp3" open "music/a.mp3".
                                // A dialog restored after a rotation may come before the playlist;
                                // its folder is this screen's.
                                String path = (playlist != null) ? playlist.folder : CACHE_KEY;
                                if (path != null &&
                                    path.equals("") == false)
                                {
                                    // Append the file name to this full path
                                    path = path + "/" + url;
                                    url = path;
                                }

                                // openFd throws IOException, for example for a missing asset; the
                                // catch then clears the task state and posts
                                // TrackInfoReadyRunnable for the item.
                                task.execute(getAssets().openFd(url));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new TrackInfoReadyRunnable(this,
                                                                            item));
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Posted rather than run inline, so it happens after the dialog has finished
                    // showing.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each managed dialog once; the platform reuses it and calls onPrepareDialog before
        // each show, until removeDialog discards it.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The Dialog is defined in the xml layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                                                                 null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public final void onClick(DialogInterface dlg,
                                                     int whichButton)
                           {
                               // Both ways of closing the dialog clear showingTrackInfo, so the
                               // dialog is not rebuilt after a restart and a saved playlist is
                               // again reloaded after 24 hours.
                               Audio264013.this.showingTrackInfo = false;
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                       {
                           @Override
                           public final void onCancel(DialogInterface dlg)
                           {
                               Audio264013.this.showingTrackInfo = false;
                           }
                       });

                dialog = builder.create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate, because the metadata tasks report no progress.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the track info task
                        if (trackInfoTask != null)
                        {
                            // Back cancels the task, clears the pending item and removes the
                            // dialog, so the next request builds a fresh one. With no task
                            // running, nothing is cleared here.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
            {
                // Ids other than the two above go to the base class.
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu. The share item becomes an always-shown icon or is removed, and
     * the refresh item is kept only while needRefreshAction is set; a spinner asked for before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                // Add a share action
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Now set the attributes and the icon
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the share action
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,
                                         menu,
                                         false);
    }

    /**
     * Cancels the metadata task and drops the service reference; unbinding and the receivers were
     * already handled in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancel the track info task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // Dereference any service references
        audioService = null;
    }

    /**
     * Dispatches options items. Anything not marked handled here goes to the base class, including
     * repeat items when no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Save any state
                savePreferences();

                // A manual refresh rebuilds the list through the playlist manager and shows the
                // spinner.
                expandPlaylist();

                Audio264013.this.getEventName();
                Audio264013.this.getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // Tell the user there is no current track
                Toast.makeText(Audio264013.this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // Shuffle items leave result false, so the base class also sees them after the
                // mode is set.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               null);

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               null);

                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat modes change only once a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  null);
                    result = true;
                }

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }

                result = true;
                break;
            }

            case R.id.share:
            {
                // Prefers the service's now-playing text for a prepared track, even if the service
                // plays another list. Otherwise it builds text from the local current item, and
                // the app name is the last fallback.
                String nowPlayingTitle = "";

                if (audioService != null &&
                    audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();

                    // The no-track message is not shared as if it were a title.
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingTitle = getString(R.string.listening_to, title);
                    }

                    // Append the current song's URL, if appropriate
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (currentItem.hasLink())
                        {
                            if (nowPlayingTitle.length() > 0)
                            {
                                nowPlayingTitle = nowPlayingTitle + " ";
                            }

                            nowPlayingTitle = nowPlayingTitle + currentItem.url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Reached only when the service has nothing prepared and the local list has a
                    // current item.
                    nowPlayingTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fall back to a default text if there is none
                if (nowPlayingTitle.length() == 0)
                {
                    nowPlayingTitle = getString(R.string.listening_to,
                                                AppUtil.getAppName(this, appNameResId));
                }

                // Plain text goes to the system chooser; the receiving app decides what to do with
                // it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // Add data to the intent, the receiving app will decide
                // what to do with it.
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);

                // Show the system share options
                startActivity(shareIntent);

                result = true;
                break;
            }
        }

        if (result == false)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the scroll row and playlist state on every pause, and clears the retaining flag set
     * during a configuration change.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save any state
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown, so the checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();

            if (shuffleMenu != null)
            {
                MenuItem subItem = null;
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    subItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    subItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();

            if (repeatMenu != null)
            {
                MenuItem subItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                // OFF and any other mode check the off item; ONE_TRACK and ALL_TRACKS check the
                // single and all items.
                switch (mode)
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                subItem = repeatMenu.findItem(id);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request from requestStoragePermission. The request code
     * selects the sound type and pendingTrackIndex the track. A denial or an empty result does
     * nothing, and the pending fields are cleared in every case, unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // Ringtone
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission has been granted
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: // Notification sound
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission has been granted
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: // Alarm sound
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission has been granted
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the background refreshes an expandable list: EXPANDED status runs expansion
     * again, SAVED status reloads the file if it is older than 24 hours, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio264013_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it is older than 24 hours
                startPlaylistLoad(3600000l * 24);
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the track info state, the refresh flags and the status text under the keys onCreate
     * reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch that is still running is saved; a missing key restores null.
        if (pendingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll position is read from the live view only while the dialog shows; otherwise
        // the key is left out and onCreate uses 0.
        if (showingTrackInfo &&
            trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Refresh button
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE_KEY, playlistIsExpandable);

        // Text in the status field
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start, so a changed player preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // if the audio service isn't bound, do that now
        if (!serviceBound &&
            !serviceBinding)
        {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            // Bind to the audio service, creating it if needed
            Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            // The same extra the play button sends.
            intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE",
                            0);
            bindService(intent,
                        playbackConnection,
                        BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls them, so every
        // start registers each one once.
        if (audioReceiver == null)
        {
            // Register for player broadcasts
            IntentFilter broadcastFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.galrimex.ost.boruto.full.mp3.broadcast.ERROR");
            // The default category is required to match intents that carry it.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver,
                                 broadcastFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Register for ringtone broadcasts
            IntentFilter broadcastFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.galrimex.ost.boruto.full.mp3.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver,
                                 broadcastFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Register for playlist broadcasts
            IntentFilter broadcastFilter = new IntentFilter("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.galrimex.ost.boruto.full.mp3.Audio264013.PlaylistManager.broadcast.ERROR");
            // Covers all five replies that PlaylistManagerReceiver handles.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver,
                                 broadcastFilter);
            }
        }

        // Update the seek bar progress and text, since it may be playing already
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable list unless a save is already running, cancels the
     * cache task, unbinds, unregisters the receivers and stops the spinner. audioService keeps its
     * object until onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable &&
            Audio264013_PlaylistManager.isSaving(this) == false)
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still pending is undone too. Unbinding does not call onServiceDisconnected, so
        // both flags are reset here.
        if (serviceBound || serviceBinding)
        {
            // A bind still pending is undone as well, and both flags are reset here because
            // unbinding does not call onServiceDisconnected.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Set our UI elements to null
        titleView = null;
        // A null seekBar also ends progressUpdater's repost chain on its next run.
        seekBar = null;

        // A spinner still running is stopped; the next start shows it again only if onCreate or an
        // expand asks for it.
        hideRefreshAction();
    }

    /**
     * Receives the toolbar colours once the swatch is ready. A primary colour of -1 leaves the
     * control background alone; the text colour goes to applyToolbarColors, where -1 means use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int toolbarTextColor)
    {
        // Set the new toolbarTextColor for any items loaded since the swatch was built
        if (primaryColor != -1)
        {
            // Cache it locally
            this.primaryColor = primaryColor;

            // Set the controls' primary color
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.primaryColor);
            }
        }

        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /*
     * View.OnClickListener implementation
     */
    @Override
    public void onClick(View v)
    {
        // Routes control buttons by view id. Play gives the local list to the service and starts
        // at its current index. Previous and next go to the service only when it plays this list;
        // otherwise they just move the local current index and redraw the rows.
        if (v != null)
        {
            // Playback buttons
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The local list replaces whatever the service held, even another screen's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    // A null playlist sends index 0; a list with no current index sends
                    // getCurrentIndex as is.
                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.TRACK_INDEX", ((playlist == null) ? 0 : playlist.getCurrentIndex()));
                    intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.PLAYER_TYPE",
                                    0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Without this list playing, the change stays local until play is pressed.
                if (isPlayingThisPlaylist())
                {
                    // previous track
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Not running, set previous track
                    playlist.previous();

                    // Notify the adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    // next track
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Not running, set next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Notify the adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }

            // Shuffle and repeat indicators
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes and announces the new one with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Next try to set it to shuffle
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; any other value
                // changes nothing.
                Playlist.RepeatMode mode = getRepeatMode();

                // Cycle to the next repeat mode
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /*
     * PlaylistAdapter listener implementation
     */
    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions are ignored; any other row goes straight to playTrack.
        if (position >= 0)
        {
            playTrack(position);

            Audio264013.this.getEventName();
            Audio264013.this.getActivityTitleForAnalytics();
        }
    }

    /*
     * Context menu
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                           int position)
    {
        // Adds entries for a valid row. The group id carries the action and the item id carries
        // the row, which onContextItemSelected reads back.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                // Get the item
                AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // Group 6 opens the track info flow.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on devices with telephony, matching the check
                // in setAsRingtoneOfType.
                if (showRingtoneMenu &&
                    hasPhoneService())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationMenu)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // Download (12) and delete (19) are offered only for cacheable items that are not
                // live streams.
                if (item != null && item.isCacheable() && !item.type.isLiveStream())
                {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with a retained instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Decodes the action from the group id and the row from the item id. For the three sound
        // types, the write-settings step comes first and then the storage step, each possibly
        // through a dialog, before setAsRingtoneOfType runs.
        boolean handled = true;

        int position = item.getItemId();
        // INVALID_POSITION is -1; such items go to the base class.
        if (position != AdapterView.INVALID_POSITION)
        {
            switch (item.getGroupId())
            {
                case 2: // Notification sound
                {
                    // With write-settings allowed, which canWriteSettings always reports below API
                    // 23, go straight to the storage step; otherwise the settings screen comes
                    // first and onActivityResult resumes from there.
                    if (showNotificationMenu)
                    {
                        // Check if app has the WRITE_SETTINGS permission
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 3: // Alarm sound
                {
                    if (showAlarmMenu)
                    {
                        // Check if app has the WRITE_SETTINGS permission
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                case 1: // Ringtone
                {
                    if (showRingtoneMenu)
                    {
                        // Check if app has the WRITE_SETTINGS permission
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case 4: // Share
                {
                    // Shares the pressed row rather than the track that is playing.
                    if (showShareMenu)
                    {
                        Intent intent = null;
                        String nowPlayingTitle = "";

                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(position);

                            if (currentItem != null)
                            {
                                // An empty text falls back to the listening_to message with the
                                // app name, as in the options menu share.
                                nowPlayingTitle = buildNowPlayingText(currentItem);

                                // Fall back to a default text if there is none
                                if (nowPlayingTitle.length() == 0)
                                {
                                    nowPlayingTitle = getString(R.string.listening_to,
                                                                AppUtil.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                // Add data to the intent, the receiving app will decide
                                // what to do with it.
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                case 6: // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // Set before showDialog, because onPrepareDialog reads it to choose
                            // and start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case 11: // Download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioItem.isCacheable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    if (cacheService != null)
                                    {
                                        // With the cache service bound the call goes to it
                                        // directly; otherwise a DOWNLOAD intent starts the cache
                                        // service with the URL and an AUTOPLAY extra.
                                        cacheService.download(audioItem.url, false, true);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI",
                                                        audioItem.url);
                                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY",
                                                        true);
                                        startService(intent);
                                    }

                                    Audio264013.this.getEventName();
                                    Audio264013.this.getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                }

                case 12: // Queue for download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioItem.isCacheable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.url, false, false);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI",
                                                        audioItem.url);
                                        intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.AUTOPLAY",
                                                        false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                case 13: // Cancel download
                {
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                case 14: // Play
                {
                    // Play this one now
                    playTrack(position);

                    Audio264013.this.getEventName();
                    Audio264013.this.getActivityTitleForAnalytics();
                    break;
                }

                case 15: // Queue for playback
                {
                    // Play this one now
                    playTrack(position);

                    Audio264013.this.getEventName();
                    Audio264013.this.getActivityTitleForAnalytics();
                    break;
                }

                case 16: // Pause
                {
                    // Pause and stop act only when the row is the current track of the list the
                    // service plays; other rows do nothing.
                    boolean playing = false;
                    if (audioService != null &&
                        playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                        {
                            playing = true;
                        }

                        if (playing)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                        }
                    }
                    break;
                }

                case 17: // Stop
                {
                    boolean playing = false;
                    if (audioService != null &&
                        playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                        {
                            playing = true;
                        }

                        if (playing)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                        }
                    }
                    break;
                }

                case 18: // Reset
                {
                    // Clear the stored position
                    boolean update = false;
                    // For the current track of the playing list, the service also seeks to 0. For
                    // other rows only the stored cache progress is cleared, and only with a bound
                    // cache service.
                    if (audioService != null &&
                        playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                            }

                            update = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.urlAt(position), 0);
                            update = true;
                        }

                        // Rows are redrawn only when something was actually reset.
                        if (update)
                        {
                            // Update the adapter
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19: // Delete
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // Deleting uses the bound cache service directly or falls back to a
                            // DELETE intent with the URL.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.galrimex.ost.boruto.full.mp3.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.galrimex.ost.boruto.full.mp3.extra.FROM_URI",
                                                audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    handled = false;
                    break;
                }
            }
        }
        else
        {
            handled = false;
        }

        // Unknown groups and invalid positions go to the base class.
        if (handled == false)
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private boolean canWriteSettings()
    {
        // API 23 and later need the user-granted write-settings permission; earlier versions
        // always return true.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Starting with Android SDK version 23, must have WRITE_SETTINGS permission
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhoneService()
    {
        // Counts a device as having telephony unless its phone type is PHONE_TYPE_NONE; a missing
        // TelephonyManager counts as having one.
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            int type = manager.getPhoneType();

            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                // Can't set a ringtone on a WiFi-only device, so don't show the Ringtone menu item
                result = false;
            }
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen with request 50. If the permission is now granted
        // and a request is pending, the storage step continues; otherwise the request is dropped.
        // The result code is ignored because the permission itself is checked.
        switch (requestCode)
        {
            case 50: // Write settings
            {
                if (canWriteSettings())
                {
                    // Request the permission
                    if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        // Other request codes are passed to the base class only.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view. Without the item,
     * startProgressWhenReady is set so onCreateOptionsMenu starts the spinner once the menu
     * exists.
     */
    private void showRefreshAction()
    {
        // Spin refresh progress indicator
        if (refreshMenuItem != null)
        {
            // Spin the refresh icon
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            // Reset this flag
            startProgressWhenReady = false;
        }
        else
        {
            // Wait for menu creation to show it
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view when it exists.
     */
    private void hideRefreshAction()
    {
        // Stop spinning refresh progress indicator
        if (refreshMenuItem != null)
        {
            // Stop the refresh icon from spinning
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in every case, so a menu built later does not start a spinner that is no longer
        // wanted.
        startProgressWhenReady = false;
    }

    /*
     * Brings the cache states of the playlist's tracks in line with the player
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Background pass over the playlist that brings cache entries in line with the disk and
         * the player, returning whether anything changed so onPostExecute can redraw. This field
         * must be set before execute, because doInBackground uses it without a check.
         */
        Audio264013 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            // Without a playlist or a bound cache service, it reports no change.
            if (activity.playlist != null &&
                activity.cacheService != null)
            {
                // Both network and storage states are read once per pass, not per row.
                boolean storageReady = NetworkState.isStorageReady();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean sameTracks = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list an empty item is compared, so no row
                    // counts as current.
                    AudioItem currentItem = sameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled for each row, so cancel(true) in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String url = trackItem.url;
                            // isCurrent compares track identity, so the same track in another
                            // position still counts.
                            boolean isCurrent = trackItem.isSameTrack(currentItem);

                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // The cached file went missing
                                if (cacheItem.downloaded &&
                                    !(storageReady && activity.hasCachedFile(url)))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when downloading is allowed;
                                // otherwise they stay queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(trackItem.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (!sameTracks || !isCurrent))
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of the playing list is marked STREAMING, PLAYING
                            // or PAUSED. changed becomes true even if the mark was already the
                            // same, so a redraw follows whenever it plays or pauses.
                            if (sameTracks && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service, only the downloaded flags are checked against the disk.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String url = trackItem.url;

                            if (activity.cacheService.contains(url) &&
                                activity.cacheService.getItem(url).downloaded &&
                                !(storageReady && activity.hasCachedFile(url)))
                            {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }

            // The result is boxed for onPostExecute, which unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // Runs on the main thread. It redraws all rows only when the task was not cancelled
            // and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
