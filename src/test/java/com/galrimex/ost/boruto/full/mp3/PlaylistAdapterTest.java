/*
 * Builds a four-track playlist from the 264004 resource arrays, hands it to a PlaylistAdapter
 * inside a RecyclerView on a Robolectric activity, and reads back the state, title and description
 * text of the laid-out rows. The playlist's current index and playbackState decide which row
 * carries a state marker, so changing them, then calling notifyDataSetChanged and idling the
 * looper, must move the marker. The two lambdas given to the adapter record the positions that a
 * click and a long press report, and the last assertions read those lists back.
 */
package com.galrimex.ost.boruto.full.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A screen's list: rows from its row layout, the marker of the current row, and a click and a
 * long press reaching the two listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksAndTheCurrentStateAndReportClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.folder = "Audio264004/playlist_746116_495624_264004";
        Playlist playlist = builder.fromResources(activity, R.array.Audio264004_track_files, R.array.Audio264004_track_titles,
            R.array.Audio264004_track_descriptions, R.array.Audio264004_track_types).build();
        // Index 1 with state Paused means only row 1 should show the paused marker, and every
        // other row an empty state text.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        List<Integer> selected = new ArrayList<Integer>();
        List<Integer> menus = new ArrayList<Integer>();

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // selected::add keeps the position the click listener receives; the long-press listener
        // also receives a menu argument, which is dropped, and only the position goes into menus.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, selected::add,
            (menu, position) -> menus.add(position), playlist, R.layout.audio_list_row_audio264004);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView run its layout pass, so child views exist
        // before getChildAt is read.
        shadowOf(Looper.getMainLooper()).idle();

        // All four rows are laid out, so child index equals adapter position in the checks below.
        assertEquals(4, list.getChildCount());
        assertEquals(Arrays.asList("", "Track 1", "Test tone 1"), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("\u275A\u275A", "Track 2", "Test tone 2"), texts(list.getChildAt(1)));
        assertEquals(Arrays.asList("", "Track 4", "Test tones 3 and 4"), texts(list.getChildAt(3)));
        // Row 2 is checked through the adapter's item at position 2 rather than through its view.
        assertEquals("Track 3", ((AudioItem) adapter.getItem(2)).title);

        playlist.playbackState = AudioService.PlaybackState.Playing;
        // From index 1 a MANUAL advance moves to index 2, which with state Playing should get the
        // playing marker while row 1's state text empties.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // notifyDataSetChanged and another idle make the rows rebind from the changed playlist
        // before they are read.
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(list.getChildAt(1), R.id.row_state));
        assertEquals("\u25B6", text(list.getChildAt(2), R.id.row_state));

        list.getChildAt(2).performClick();
        list.getChildAt(3).performLongClick();
        // One click on row 2 and one long press on row 3 must give exactly [2] and [3].
        assertEquals(Arrays.asList(2), selected);
        assertEquals(Arrays.asList(3), menus);
    }

    /**
     * Returns the state, title and description texts in that order, the order the lists above are
     * written in.
     */
    private static List<String> texts(View row) {
        return Arrays.asList(text(row, R.id.row_state), text(row, R.id.row_title), text(row, R.id.row_description));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
