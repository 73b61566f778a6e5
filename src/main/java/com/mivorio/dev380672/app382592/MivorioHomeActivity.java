/*
 * Builds the launcher list and opens whatever item the user taps. The title ids are turned into
 * strings and shown in a list view, and the tapped row's position goes to open. Positions below
 * the length of PAGES start that activity class. Positions 4 to 11 instead create the matching Pdf
 * object and call its runIntent with this activity. TITLES must therefore stay in step with both
 * PAGES and the switch cases.
 */
package com.mivorio.dev380672.app382592;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the app's pages by title; tapping one opens it.
 */
public class MivorioHomeActivity extends MivorioActivity {
    /**
     * The array order is the list order, so an entry's index is the position that open receives.
     */
    private static final int[] TITLES = {
            R.string.Audio45784_activity_title, R.string.Audio45795_activity_title,
            R.string.Custompage189543_activity_title, R.string.Custompage189546_activity_title,
            R.string.Pdf24494_title, R.string.Pdf24495_title, R.string.Pdf24496_title, R.string.Pdf24497_title,
            R.string.Pdf24498_title, R.string.Pdf24499_title, R.string.Pdf24500_title, R.string.Pdf24501_title};
    private static final Class<?>[] PAGES = {Audio45784.class, Audio45795.class, Custompage189543.class, Custompage189546.class};

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ArrayAdapter shows plain strings, so every id is looked up once here, in TITLES order.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(position);
            }
        });
    }

    /**
     * Example: position 2 is below the PAGES length of 4 and starts Custompage189543. Position 6
     * misses that test and runs Pdf24496 through case 6. Any position above 11 does nothing.
     */
    void open(int position) {
        if (position < PAGES.length) {
            startActivity(new Intent(this, PAGES[position]));
            return;
        }
        switch (position) {
            case 4: new Pdf24494().runIntent(this); break;
            case 5: new Pdf24495().runIntent(this); break;
            case 6: new Pdf24496().runIntent(this); break;
            case 7: new Pdf24497().runIntent(this); break;
            case 8: new Pdf24498().runIntent(this); break;
            case 9: new Pdf24499().runIntent(this); break;
            case 10: new Pdf24500().runIntent(this); break;
            case 11: new Pdf24501().runIntent(this); break;
            default: break;
        }
    }
}
