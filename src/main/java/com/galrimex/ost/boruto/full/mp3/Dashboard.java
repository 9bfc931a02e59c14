/*
 * Builds a ListView when created, from the TITLES strings plus one final market-link row, and on a
 * tap opens the matching activity of SCREENS or runs Market222341. SCREENS and TITLES are parallel
 * arrays, and a row's position is used directly as the index into both.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: lists the playlist screens by title, then the market link.
 */
public class Dashboard extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Must keep the same length and order as TITLES, because onItemClick indexes this array with
     * the position of the tapped title row.
     */
    static final Class<?>[] SCREENS = {
        Audio264004.class, Audio264005.class, Audio264006.class, Audio264007.class, Audio264008.class,
        Audio264009.class, Audio264010.class, Audio264011.class, Audio264013.class, Audio276496.class
    };

    static final int[] TITLES = {
        R.string.Audio264004_activity_title, R.string.Audio264005_activity_title, R.string.Audio264006_activity_title,
        R.string.Audio264007_activity_title, R.string.Audio264008_activity_title, R.string.Audio264009_activity_title,
        R.string.Audio264010_activity_title, R.string.Audio264011_activity_title, R.string.Audio264013_activity_title,
        R.string.Audio276496_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> entries = new ArrayList<String>();

        for (int title : TITLES) {
            entries.add(getString(title));
        }

        // The market row comes after every title, so with 10 titles it sits at position 10.
        entries.add(getString(R.string.dashboard_market_link));
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 to 9 open a screen, and position 10, the market row, falls through to the
        // else branch; this holds only while SCREENS and TITLES have the same length.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        }
        else {
            new Market222341().runIntent(this);
        }
    }
}
