/*
 * Drives every playlist screen end to end under Robolectric: each is started by a click in the
 * Dashboard's list, and the test then stands in for the system around it. host() is the loop every
 * test shares; it idles the main looper, hands each recorded service start to the AudioService or
 * AudioCacheService instance or runs it as an IntentService, and runs the queued AsyncTasks, until
 * nothing is pending. A local HttpServer gives /7.html a fixed HTML status line and every other
 * path a small audio body, and startServices can be called again to stand for a new process. Tests
 * then read rows, window texts, dialogs, toasts and the service's state after each step.
 */
package com.galrimex.ost.boruto.full.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The playlist screens, each started from the Dashboard as a user does, with the test as their
 * host: it binds AudioService and AudioCacheService, runs every started service and background
 * task, and idles the main looper. ShadowMediaPlayer plays any source as a one-minute track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreensTest {

    /**
     * The name pattern labels each run with the screen's simple class name, e.g. Audio264004.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (Class<?> screen : new Class<?>[] { Audio264004.class, Audio264005.class, Audio264006.class, Audio264007.class,
            Audio264008.class, Audio264009.class, Audio264010.class, Audio264011.class, Audio264013.class, Audio276496.class }) {
            screens.add(new Object[] { screen, screen.getSimpleName() });
        }
        return screens;
    }

    /**
     * ShadowMediaPlayer reports every source as this many milliseconds, one minute, which the seek
     * bar's maximum and the "1:00" total show.
     */
    private static final int DURATION = 60000;
    /**
     * Titles that every screen's shipped list yields, in order.
     */
    private static final List<String> TRACKS = Arrays.asList("Track 1", "Track 2", "Track 3", "Track 4");

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screen;
    private final String name;
    private final String folder;
    /**
     * AsyncTask work is queued here instead of running, so host() decides when each task runs.
     */
    private final List<Runnable> background = new ArrayList<Runnable>();
    private AudioCacheService cache;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private HttpServer server;
    private String base;
    /**
     * One counter shared by both services, so each onStartCommand gets a new, increasing start id.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    public ScreensTest(Class<?> screen, String name) {
        this.screen = (Class<? extends Activity>) screen;
        this.name = name;
        // For "Audio264004" this gives "Audio264004/playlist_746116_495624_264004": the digits
        // after "Audio" end the folder name.
        folder = name + "/playlist_746116_495624_" + name.substring("Audio".length());
    }

    @Before
    public void startHost() throws Exception {
        // A preparation delay of 0 lets playback start as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Marks external storage as mounted for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html gets the HTML status body as text/html; every other path returns
            // "RIFF-song" as audio/wav, the bytes the cache test expects in its copy.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (status ? "<html><body>3,1,10,100,5,128,On Air</body></html>" : "RIFF-song").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The services exist before any screen binds, since bindService is answered from the
        // binders registered there.
        startServices();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A new process: a new AudioService, bound to a new AudioCacheService. */
    private void startServices() {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioCacheService returns this instance's binder, so the test and the screen
        // share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The host records the service's bind like a start.
        shadowOf(app).clearStartedServices();
    }

    /** Runs started services and background tasks, idling the main looper, until all is done. */
    @SuppressWarnings("unchecked")
    private void host() throws Exception {
        // 200 rounds bound the loop, so work that keeps requeueing itself fails the test instead
        // of hanging it.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // At most one service start is handled per round, and background tasks run only when
            // no start is pending.
            Intent started = shadowOf(app).getNextStartedService();

            if (started != null) {
                String cls = started.getComponent().getClassName();
                if (cls.equals(AudioService.class.getName())) {
                    service.onStartCommand(started, 0, ++startId);
                }
                else if (cls.equals(AudioCacheService.class.getName())) {
                    cache.onStartCommand(started, 0, ++startId);
                }
                else {
                    // Any other started class is run as an IntentService, such as a playlist
                    // manager: built fresh, its intent handled, then destroyed.
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(cls), started).create().handleIntent().destroy();
                }
            }
            else if (!background.isEmpty()) {
                // Runs the oldest queued task first, so tasks run in the order they were
                // submitted.
                background.remove(0).run();
            }
            else {
                return;
            }
        }
        throw new AssertionError("the host never became idle");
    }

    /** Chooses the screen in the Dashboard; the screen it starts is created but not yet run. */
    private ActivityController<? extends Activity> chooseInDashboard() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // The first child of the Dashboard's content view is its ListView of screens.
        ListView entries = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        // The screen's position in Dashboard.SCREENS is the list position to click.
        int position = Arrays.asList(Dashboard.SCREENS).indexOf(screen);
        entries.performItemClick(null, position, position);
        // The screen is built with the exact intent the Dashboard started, so it sees the same
        // extras.
        controller = Robolectric.buildActivity(screen, shadowOf(dashboard).getNextStartedActivity());
        return controller;
    }

    /** Starts the screen from the Dashboard and runs what it starts. */
    private Activity launch() throws Exception {
        // setup runs create, start and resume; host then delivers the screen's service starts and
        // manager intents.
        chooseInDashboard().setup();
        host();
        return controller.get();
    }

    /** A saved list, as left by an earlier run, with a remote file, a live stream and a lost asset. */
    private void plantPlaylist() throws Exception {
        // Saving under the screen's file name makes the next launch show these four rows instead
        // of the shipped titles.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(folder, null);
        builder.folder = folder;
        builder.ownerClassName = screen.getName();
        Playlist playlist = builder.addTracks(new String[] { "track1.wav", base + "/song.wav", base + "/radio", "lost.wav" },
            new String[] { "Track 1", "Song", "Radio", "Lost" }, new String[] { "Test tone 1", "A remote song", "Live", "Not bundled" },
            new String[] { "asset", "file", "stream", "asset" }).build();
        // The file name follows the Audio<number>_playlist.json pattern the managers use.
        new Playlist.PlaylistLoader(playlist).save(app, name + "_playlist.json");
    }

    private Activity activity() {
        return controller.get();
    }

    private RecyclerView list() {
        // Looked up afresh each time, since recreate() replaces the activity and its views.
        return (RecyclerView) activity().findViewById(R.id.recycler);
    }

    private List<String> rows(int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            // Reads the laid-out children in order; in these tests the four rows are all of them.
            texts.add(text(list().getChildAt(i), id));
        }
        return texts;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches from the decor view, the whole window.
        return text(activity().getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        activity().findViewById(id).performClick();
        host();
    }

    private void clickMenu(int id) throws Exception {
        // clickMenuItem calls the screen's menu handler directly; host then runs whatever that
        // started.
        shadowOf(activity()).clickMenuItem(id);
        host();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void choose(int row, int entry) {
        list().getChildAt(row).performLongClick();
        // The context menu must be an android.app.AlertDialog whose list holds the entry labels.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched against the text of the entry's string resource.
            if (entries.getAdapter().getItem(i).toString().equals(app.getString(entry))) {
                entries.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + app.getString(entry));
    }

    private Dialog trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has already been dismissed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private boolean spinning() {
        return spinning(activity().getWindow().getDecorView());
    }

    private static boolean spinning(View view) {
        // Only a shown, indeterminate ProgressBar counts, searched depth first through the view
        // tree.
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void showsItsPlaylistPlaysTrackOneAndGoesUp() throws Exception {
        Activity screen = launch();

        // Each screen's title resource is named <name>_activity_title.
        int title = app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName());
        assertEquals(app.getString(title), ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        assertEquals(TRACKS, rows(R.id.row_title));
        // Launching plays track 0, so only row 0 shows the playing marker.
        assertEquals(Arrays.asList("\u25B6", "", "", ""), rows(R.id.row_state));
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Track 1", text(R.id.track_title));

        // Home on the action bar goes up: the Dashboard is started and the screen finishes.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void buttonsAndSeekBarFollowTheTrack() throws Exception {
        launch();
        SeekBar bar = (SeekBar) activity().findViewById(R.id.seekbar);
        assertEquals(DURATION, bar.getMax());
        assertEquals("1:00", text(R.id.time_total));

        // 2.5 s of looper time; the current-time text shows whole seconds, 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));
        // fromUser true makes the change a seek, so both the service position and the time text
        // move to 30 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        // The play button is visible only while paused.
        assertEquals(View.VISIBLE, activity().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, activity().findViewById(R.id.play).getVisibility());
        // next moves the cursor and the marker to row 1; prev then comes back to Track 1.
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(Arrays.asList("", "\u25B6", "", ""), rows(R.id.row_state));
        click(R.id.prev);
        assertEquals("Track 1", service.getCurrentItem().title);
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndKeepsModesAcrossLaunches() throws Exception {
        launch();
        clickMenu(R.id.share);
        Intent share = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is listening_to filled with the current title.
        assertEquals(app.getString(R.string.listening_to, "Track 1"), share.getStringExtra(Intent.EXTRA_TEXT));

        // The looper is idled without host(), so the refresh's pending work still shows the
        // spinner.
        shadowOf(activity()).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spinning());
        host();
        // Once host runs the reload, the spinner is gone, the same four rows show and playback has
        // continued.
        assertFalse(spinning());
        assertEquals(TRACKS, rows(R.id.row_title));
        assertTrue(service.isPlaying());

        clickMenu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // repeat_mode_single sets ONE_TRACK; the repeat indicator then switches to ALL_TRACKS with
        // its toast.
        clickMenu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        clickMenu(R.id.stop);
        assertTrue(service.isStopped());

        // Destroying the screen, making new services and launching again stand for a restart;
        // shuffle and repeat must still be SHUFFLE and ALL_TRACKS, and playback starts again.
        controller.pause().stop().destroy();
        host();
        startServices();
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackMenuShowsTagsSharesAndCachesARemoteTrack() throws Exception {
        plantPlaylist();
        // The transform names each file-descriptor source "asset@<offset>", so the metadata
        // registered under track1.wav's offset is what the retriever returns for that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset = "asset@" + app.getAssets().openFd(folder + "/track1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        launch();
        assertEquals(Arrays.asList("Track 1", "Song", "Radio", "Lost"), rows(R.id.row_title));

        choose(0, R.string.audio_context_menu_track_info);
        // Track info first shows a ProgressDialog while the tags are read in the background; host
        // runs that read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host();
        View info = trackInfo().getWindow().getDecorView();
        assertEquals(Arrays.asList("Track 1", "Band", "First", "2017", "Test tone 1"), Arrays.asList(text(info, R.id.title_text),
            text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));

        String url = base + "/song.wav";
        choose(1, R.string.audio_context_menu_share);
        String shared = shadowOf(activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The shared text holds the title and ends with the remote URL.
        assertTrue(shared, shared.contains("Song") && shared.endsWith(url));

        choose(1, R.string.audio_context_menu_download);
        host();
        // The download runs through the cache service and the cached file holds the server's body;
        // delete then removes both the entry and the file.
        assertTrue(cache.isCached(url));
        File copy = new File(cache.getFilePath(url));
        assertEquals("RIFF-song", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        choose(1, R.string.audio_context_menu_delete);
        host();
        assertFalse(cache.isCached(url));
        assertFalse(copy.exists());
    }

    @Test
    public void setsANotificationSoundAfterAskingForBothPermissions() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is denied at first, so the screen must ask for it before setting a sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Uri sound = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Writes for media row 1 land in copy, so they can be compared byte for byte with the
        // asset.
        shadowOf(app.getContentResolver()).registerOutputStream(sound, copy);
        launch();

        // Row 1 is Track 2, whose asset bytes must end up in the media copy.
        choose(1, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The grant is made before the settings result arrives, as when the user allows it in
        // Settings and comes back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity()).receiveResult(settings, Activity.RESULT_OK, null);

        // After WRITE_SETTINGS, the screen asks for WRITE_EXTERNAL_STORAGE as the second
        // permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        host();

        // The default notification sound now points at the media row written above.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        try (InputStream asset = app.getAssets().open(folder + "/track2.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
        }
    }

    @Test
    public void rotationAndRestartKeepThePlaylistTheTrackAndTheOpenTrackInfo() throws Exception {
        plantPlaylist();
        launch();
        // Plays row 1, Song, then opens the info of row 2, the live stream.
        list().getChildAt(1).performClick();
        host();
        choose(2, R.string.audio_context_menu_track_info);
        host();

        controller.recreate();
        host();
        // Robolectric keeps managed dialogs outside the Activity, so recreate() does not bring the
        // open one back; the host does what Activity.restoreManagedDialogs does on a device.
        activity().showDialog(2);
        List<String> rows = Arrays.asList("Track 1", "Song", "Radio", "Lost");
        assertEquals(rows, rows(R.id.row_title));
        assertEquals(Arrays.asList("", "\u25B6", "", ""), rows(R.id.row_state));
        assertEquals("Song", service.getCurrentItem().title);
        // The new screen shows the live stream's title and its server's status line again.
        assertSame(activity(), trackInfo().getOwnerActivity());
        View info = trackInfo().getWindow().getDecorView();
        // The live stream's title combines the item's title with the text of the status line.
        assertTrue(text(info, R.id.title_text).startsWith("Radio") && text(info, R.id.title_text).endsWith("On Air"));
        String status = text(info, R.id.shoutcast_text);
        // metadata_current_listeners is filled with 3 and 5 from the status line.
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online))
            && status.contains(app.getString(R.string.metadata_current_listeners, 3, 5)));
        // Cancelled, so the restart below begins with no dialog open.
        trackInfo().cancel();

        controller.pause().stop();
        host();
        // restart keeps the same activity instance; the rows and the marker stay, and playback
        // goes on.
        controller.restart().start().resume();
        host();
        assertEquals(rows, rows(R.id.row_title));
        assertEquals(Arrays.asList("", "\u25B6", "", ""), rows(R.id.row_state));
        assertTrue(service.isPlaying());
        assertEquals("Song", text(R.id.track_title));
    }

    @Test
    public void aFreshLaunchLeavesTheTrackThatPlaysAlone() throws Exception {
        launch();
        // Track 2 is playing when the screen is destroyed, and the same service instance is kept
        // for the next launch.
        click(R.id.next);
        controller.pause().stop().destroy();
        host();

        // This time the service connects only after the playlist manager has answered.
        ComponentName player = new ComponentName(app, AudioService.class);
        // With AudioService unbindable, bindService finds no binder, so the screen's connection is
        // called by hand below.
        shadowOf(app).declareComponentUnbindable(player);
        launch();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Only connections belonging to the screen's own inner classes get the binder, after
            // launch has already let the manager answer.
            if (connection.getClass().getName().startsWith(screen.getName() + "$")) {
                connection.onServiceConnected(player, service.onBind(null));
            }
        }
        host();
        assertTrue(service.isPlaying());
        // The fresh launch leaves Track 2 playing rather than starting again at Track 1.
        assertEquals("Track 2", service.getCurrentItem().title);
    }

    @Test
    public void aRotationWhileAnAssetsTagsAreReadShowsThemBeforeThePlaylistIsBack() throws Exception {
        // Same asset metadata as the track-menu test, with only the artist set.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset = "asset@" + app.getAssets().openFd(folder + "/track1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        launch();
        choose(0, R.string.audio_context_menu_track_info);

        // Recreated right after choosing info, before host runs the tag read.
        controller.recreate();
        // As Activity.restoreManagedDialogs does, before the playlist manager has answered.
        activity().showDialog(3);
        host();
        View info = trackInfo().getWindow().getDecorView();
        // The tags show even though the playlist manager answers only in host(), after the dialog
        // is shown again.
        assertEquals("Band", text(info, R.id.artist_text));
    }

    @Test
    public void withoutAPlaylistNextAndPreviousSaySo() throws Exception {
        // The playlist manager has not answered yet.
        chooseInDashboard().setup();

        // Without host() no playlist has loaded, so both next and prev show error_no_playlist.
        activity().findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Reset, so the second assertion cannot pass on the first toast.
        ShadowToast.reset();
        activity().findViewById(R.id.prev).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreadableAssetShowsTheBasicTrackInfo() throws Exception {
        plantPlaylist();
        launch();

        choose(3, R.string.audio_context_menu_track_info);
        host();
        View info = trackInfo().getWindow().getDecorView();
        // Row 3: the title and description come from the playlist, and the artist field is hidden.
        assertEquals("Lost", text(info, R.id.title_text));
        assertEquals("Not bundled", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aDeniedPermissionOrALiveStreamSetsNoSound() throws Exception {
        plantPlaylist();
        launch();

        // alarm_sound on row 0 asks for WRITE_EXTERNAL_STORAGE, and a denial starts no service.
        choose(0, R.string.audio_context_menu_alarm_sound);
        int request = shadowOf(activity()).getLastRequestedPermission().requestCode;
        activity().onRequestPermissionsResult(request, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even with the permission granted, a live stream cannot become a ringtone: no service
        // starts, and the toast names the ringtone.
        choose(2, R.string.audio_context_menu_ringtone);
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }
}
