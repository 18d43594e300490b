/*
 * Builds the launcher screen in code: a list whose rows show the TITLES strings, where a tap on
 * row N starts the activity at SCREENS[N]. The two arrays are matched only by index, so they must
 * keep the same length and order.
 */
package com.ralreria.Jannine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped.
 */
public class MainActivity extends Activity {
    /**
     * Entry i here is the screen opened from the row showing TITLES[i].
     */
    private static final Class<?>[] SCREENS = {Audio361859.class, Audio361863.class,
            Audio361865.class, Audio361866.class, Audio361867.class};
    private static final int[] TITLES = {R.string.Audio361859_activity_title,
            R.string.Audio361863_activity_title, R.string.Audio361865_activity_title,
            R.string.Audio361866_activity_title, R.string.Audio361867_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // The standard list id is set because the view is created in code rather than inflated
        // from a layout.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the SCREENS index, since rows are built in
                // TITLES order.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
