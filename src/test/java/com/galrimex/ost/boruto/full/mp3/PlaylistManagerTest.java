/*
 * Runs each of ten IntentService playlist managers through Robolectric with intents whose actions
 * are built from its screen's class name, then reads back the STATUS string it stores in its
 * SharedPreferences file and the broadcasts it sent. Each manager exposes its playlist through a
 * pair of static methods whose names differ between managers, so the parameters wrap them as a
 * Consumer and a Supplier, and every test then works the same way on all ten. The file name, asset
 * folder and resource arrays are all derived from the screen number. setUp nulls the static
 * playlist before every test, and each run() builds a fresh service instance, so state carried
 * between runs lives only in that static, in files and in preferences.
 */
package com.galrimex.ost.boruto.full.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each of the ten playlist managers, started with the intents its screen sends: EXPAND of the
 * shipped arrays (whose playlist entry is the asset more.m3u), SAVE and LOAD, with the status the
 * manager stores and the broadcasts it sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the app's class names; action, extra, broadcast and preference names are all built
     * from it.
     */
    private static final String PACKAGE = "com.galrimex.ost.boruto.full.mp3.";
    /**
     * Every extra key the managers read or write starts with this, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

    /**
     * The name pattern labels each run with its screen number, e.g. Audio264004.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> managers() {
        // Each row holds the screen number, the manager class, and the static set and get methods
        // for that manager's playlist.
        return Arrays.asList(new Object[][] {
            {"264004", Audio264004_PlaylistManager.class, (Consumer<Playlist>) Audio264004_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio264004_PlaylistManager::getCurrentPlaylist},
            {"264005", Audio264005_PlaylistManager.class, (Consumer<Playlist>) Audio264005_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audio264005_PlaylistManager::getLoadedPlaylist},
            {"264006", Audio264006_PlaylistManager.class, (Consumer<Playlist>) Audio264006_PlaylistManager::setPlaylist,
                (Supplier<Playlist>) Audio264006_PlaylistManager::getPlaylist},
            {"264007", Audio264007_PlaylistManager.class, (Consumer<Playlist>) Audio264007_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio264007_PlaylistManager::getCurrentPlaylist},
            {"264008", Audio264008_PlaylistManager.class, (Consumer<Playlist>) Audio264008_PlaylistManager::setPlaylist,
                (Supplier<Playlist>) Audio264008_PlaylistManager::getPlaylist},
            {"264009", Audio264009_PlaylistManager.class, (Consumer<Playlist>) Audio264009_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio264009_PlaylistManager::getCurrentPlaylist},
            {"264010", Audio264010_PlaylistManager.class, (Consumer<Playlist>) Audio264010_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio264010_PlaylistManager::getCurrentPlaylist},
            {"264011", Audio264011_PlaylistManager.class, (Consumer<Playlist>) Audio264011_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio264011_PlaylistManager::getCurrentPlaylist},
            {"264013", Audio264013_PlaylistManager.class, (Consumer<Playlist>) Audio264013_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio264013_PlaylistManager::getCurrentPlaylist},
            {"276496", Audio276496_PlaylistManager.class, (Consumer<Playlist>) Audio276496_PlaylistManager::setPlaylist,
                (Supplier<Playlist>) Audio276496_PlaylistManager::getPlaylist},
        });
    }

    private final String screen;
    /**
     * The IntentService subclass that is built and run for each intent.
     */
    private final Class<? extends IntentService> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    /**
     * Set in setUp, once Robolectric has made the application for the current test.
     */
    private Application app;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, Consumer<Playlist> setPlaylist,
                               Supplier<Playlist> getPlaylist) {
        this.screen = screen;
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static playlist keeps a list set by an earlier test from being found here.
        setPlaylist.accept(null);
    }

    @Test
    public void expandReadsTheAssetM3uAndSavesTheList() {
        // expandIntent also sets the unexpanded stub as the manager's playlist before the EXPAND
        // intent is handled.
        run(expandIntent());

        assertEquals("SAVED", status());
        // SAVE_AFTER_EXPANDING true makes one EXPAND produce two broadcasts, expanded first and
        // saved second.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(folder(), broadcast(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(file(), broadcast(1).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath(file()).exists());

        Playlist playlist = getPlaylist.get();
        // The arrays' playlist entry is expanded in place, giving four tracks; track 4 keeps its
        // bare file name as URL and stays an ASSET.
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Track 4"), titles(playlist));
        assertEquals("track4.wav", playlist.urlAt(3));
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(3).type);
        assertEquals("Test tones 3 and 4", playlist.getItem(3).description);
        // The id and folder both come from the stub's folder, and the owner and repeat mode from
        // the stub's builder, so the expanded list keeps them.
        assertEquals(folder(), playlist.id);
        assertEquals(folder(), playlist.folder);
        assertEquals(PACKAGE + "Audio" + screen, playlist.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void saveWritesTheCurrentList() {
        // shippedList is built directly from the arrays with no EXPAND, so SAVE alone must give a
        // single broadcast.
        setPlaylist.accept(shippedList());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", file()));

        assertEquals("SAVED", status());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());
        assertEquals(file(), broadcast(0).getStringExtra(EXTRA + "FILENAME"));
        // Only a non-empty file is checked here; its content is checked through LOAD in the next
        // test.
        assertTrue(app.getFileStreamPath(file()).length() > 0);
    }

    @Test
    public void loadReadsAFreshSavedList() {
        Playlist saved = shippedList();
        setPlaylist.accept(saved);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", file()));
        // Nulling the static playlist means only the LOAD below can fill it again.
        setPlaylist.accept(null);

        run(intent("LOAD").putExtra(EXTRA + "FILENAME", file()));

        // With no MAX_AGE_MILLISECS extra, the just-saved file is accepted and the status is
        // FRESH.
        assertEquals("FRESH", status());
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        Playlist loaded = getPlaylist.get();
        // Same source and same track order; the folder, the owner, the ONE_TRACK repeat mode and
        // the descriptions must all survive the JSON round trip.
        assertTrue(loaded.matches(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertEquals(saved.repeatMode, loaded.repeatMode);
        assertEquals("Test tone 2", loaded.getItem(1).description);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // Nothing was saved in this test, so the file is absent.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", file()));

        assertEquals("NOT_FOUND", status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("NOT_FOUND", broadcast(0).getStringExtra(EXTRA + "STATUS"));
        // A failed load leaves the playlist null rather than putting an empty list in its place.
        assertNull(getPlaylist.get());
    }

    @Test
    public void loadHonoursTheMaximumAge() throws InterruptedException {
        setPlaylist.accept(shippedList());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", file()));
        setPlaylist.accept(null);
        // Sleeping 10 ms makes the saved file older than the 1 ms limit used next.
        Thread.sleep(10);

        // A list saved longer ago than MAX_AGE_MILLISECS is stale and not read.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status());
        // Index 1, because the SAVE broadcast is index 0.
        assertEquals("STALE", broadcast(1).getStringExtra(EXTRA + "STATUS"));
        assertNull(getPlaylist.get());

        // A maximum age of 0 accepts any age.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        // The same file is read once the limit is 0. Broadcasts accumulate over the test: saved,
        // then the stale refusal, then loaded.
        assertEquals("FRESH", status());
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED"), broadcasts());
        assertEquals(4, getPlaylist.get().size());
    }

    /**
     * A CANCEL handled before the queued EXPAND runs: the job reports CANCELLED_EXPANDING once,
     * and neither replaces nor saves the list.
     */
    @Test
    public void cancelBeforeTheExpandRunsCancelsIt() {
        // create() alone does not handle the EXPAND intent; it stays pending until handleIntent
        // below.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expandIntent()).create();
        // CANCEL reaches onStartCommand directly, with start id 1, before handleIntent runs the
        // EXPAND, so the manager sees the cancel first.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();

        assertEquals(Arrays.asList("ERROR"), broadcasts());
        assertEquals("CANCELLED_EXPANDING", broadcast(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(folder(), broadcast(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("CANCELLED_EXPANDING", status());
        // The stub set by expandIntent stays the playlist with zero tracks, and no file is
        // written.
        assertEquals(0, getPlaylist.get().size());
        assertFalse(app.getFileStreamPath(file()).exists());
    }

    /** As the screen's expandPlaylist: the unexpanded list goes to the manager, the arrays by id. */
    private Intent expandIntent() {
        // Mirrors the screen: a stub with folder, modes and owner is set as the manager's
        // playlist, and the tracks come later from the resource ids in the intent.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(app);
        expander.folder = folder();
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClassName = PACKAGE + "Audio" + screen;
        setPlaylist.accept(expander.build());

        // The arrays travel as resource ids; FILENAME names the JSON file the save after expanding
        // writes.
        return intent("EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", array("files"))
            .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
            .putExtra(EXTRA + "FILENAME", file())
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The screen's list built in place from its arrays. */
    private Playlist shippedList() {
        // Built straight from the arrays; ONE_TRACK, unlike the expand's ALL_TRACKS, lets a LOAD
        // show that the repeat mode round-trips.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = folder();
        builder.ownerClassName = PACKAGE + "Audio" + screen;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        return builder.fromResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
    }

    private Intent intent(String action) {
        // For 264004 and SAVE the action is PACKAGE + "Audio264004.PlaylistManager.action.SAVE",
        // explicit to the manager class, with a null data Uri.
        return new Intent(PACKAGE + "Audio" + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    private void run(Intent intent) {
        // Each call builds a new service instance, creates it and handles exactly this one intent.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    private String status() {
        // Holds the latest outcome (SAVED, FRESH, STALE, NOT_FOUND, CANCELLED_EXPANDING in these
        // tests), or null if it was never written.
        return app.getSharedPreferences(PACKAGE + "Audio" + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private List<String> broadcasts() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast must carry CATEGORY_DEFAULT, or the test fails here.
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            // Strips the per-screen broadcast prefix, leaving names such as PLAYLIST_SAVED.
            names.add(intent.getAction().replace(PACKAGE + "Audio" + screen + ".PlaylistManager.broadcast.", ""));
        }
        return names;
    }

    private Intent broadcast(int index) {
        // Indexes count every broadcast sent during this test, in send order.
        return shadowOf(app).getBroadcastIntents().get(index);
    }

    private int array(String name) {
        // Looks up e.g. Audio264004_track_files of type array by name; getIdentifier returns 0 if
        // no such array exists.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + name, "array", app.getPackageName());
    }

    private String folder() {
        // For screen 264004 this gives "Audio264004/playlist_746116_495624_264004", the folder
        // PlaylistAdapterTest uses.
        return "Audio" + screen + "/playlist_746116_495624_" + screen;
    }

    private String file() {
        // For 264004 this is "Audio264004_playlist.json", resolved in the app's private files
        // directory by getFileStreamPath.
        return "Audio" + screen + "_playlist.json";
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<String>();
        // Reads by index from 0 to size - 1, so the titles come in list order.
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }
}
