/*
 * Builds the home activity through its full start-up, prints the toolbar title and every launcher
 * row, then checks both. The title must be the app_name string. The rows must be exactly twelve,
 * in a fixed order: two audio players, two custom pages and eight PDF documents.
 */
package com.mivorio.dev380672.app382592;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as the launcher would and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    @Test
    public void launcherListsTheTwelvePages() {
        MivorioHomeActivity home = Robolectric.buildActivity(MivorioHomeActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        ListView list = (ListView) home.findViewById(R.id.home_list);

        System.out.println(toolbar.getTitle());
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are made straight from the adapter with no old view to reuse, so every position
            // is read even if it is off screen; each row must be a TextView.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            shown.add(row.getText().toString());
            System.out.println("  " + row.getText());
        }

        assertEquals(home.getString(R.string.app_name), toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Audio 45784", "Audio 45795", "Custom page 189543", "Custom page 189546",
                "PDF document 24494", "PDF document 24495", "PDF document 24496", "PDF document 24497",
                "PDF document 24498", "PDF document 24499", "PDF document 24500", "PDF document 24501"), shown);
    }
}
