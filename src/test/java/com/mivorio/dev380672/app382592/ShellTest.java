/*
 * Drives the app shell under Robolectric. The home list launches the four pages and the PDF
 * entries, and the menu opens the about and settings screens. The analytics switch creates and
 * drops Analytics.instance, Up from a page returns home, and the application reports foreground
 * changes to a static listener. AspectRatioImageView is also checked sizing itself to its drawable
 * and to an ancestor's height. Tests share only static state, so tearDown clears the listener and
 * the first test empties FileProvider's cache.
 */
package com.mivorio.dev380672.app382592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * These are launcher entries 0 to 3 in list order: tap(home, i) must start PAGES[i].
     */
    private static final Class<?>[] PAGES = {Audio45784.class, Audio45795.class, Custompage189543.class, Custompage189546.class};

    @After
    public void tearDown() {
        // The listener field is static. If the one set in
        // foregroundChangesOnlyWhenTheLastPageStops stayed in place, it would hear the activities
        // of later tests.
        MivorioApplication.foregroundListener = null;
    }

    private static MivorioHomeActivity home() {
        // setup creates, starts and resumes the activity, so its list, toolbar and menu are ready
        // for clicks.
        return Robolectric.buildActivity(MivorioHomeActivity.class).setup().get();
    }

    /** Taps entry i of the launcher and returns the activity it started, or null. */
    private static Intent tap(MivorioHomeActivity home, int i) {
        // idle runs the work the click posts. getNextStartedActivity removes the intent it
        // returns, so each tap sees only its own start, and sees null when the entry showed a
        // dialog instead.
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void eachEntryOpensItsPage() throws Exception {
        // FileProvider keeps the roots it read in a static cache; each test has its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it must be made accessible before it is read. The cache is
        // cleared before any tap, so the PDF entries below resolve their roots against this test's
        // files folder.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        MivorioHomeActivity home = home();
        for (int i = 0; i < PAGES.length; i++) {
            assertEquals(PAGES[i].getName(), tap(home, i).getComponent().getClassName());
        }
        // Entries 4 to 11 are PDF entries. A new dialog is detected by comparing getLatestDialog
        // with the dialog seen before the tap, since it returns the same object when nothing new
        // was shown.
        for (int i = 4; i < 12; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            Intent started = tap(home, i);
            // A PDF opens in a viewer, or a prompt offers one from the store.
            assertTrue("entry " + i, started != null || ShadowDialog.getLatestDialog() != before);
        }
    }

    @Test
    public void aboutShowsNameVersionAndDeveloper() {
        MivorioHomeActivity home = home();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.mivorio_about));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MivorioAboutActivity.class.getName(), intent.getComponent().getClassName());

        // The about screen is built from the intent the menu started, so it gets exactly the
        // extras the home activity sent.
        MivorioAboutActivity about = Robolectric.buildActivity(MivorioAboutActivity.class, intent).setup().get();
        assertEquals("About Mivorio", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        TextView developer = (TextView) about.findViewById(R.id.app_developer);
        assertEquals(View.VISIBLE, developer.getVisibility());
        assertEquals("Developed by sample_developer", developer.getText().toString());
        // Analytics is on by default, so the notice about it shows.
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void turningAnalyticsOffStoresFalseAndStopsAnalytics() {
        MivorioHomeActivity home = home();
        // The app starts with analytics on.
        assertNotNull(Analytics.instance);
        assertTrue(shadowOf(home).clickMenuItem(R.id.mivorio_settings));
        Intent intent = shadowOf(home).getNextStartedActivity();
        MivorioPreferencesActivity settings = Robolectric.buildActivity(MivorioPreferencesActivity.class, intent).setup().get();
        MivorioPreferencesFragment fragment = (MivorioPreferencesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.preferences_container);

        // The switches are read in a fixed key order, so the joined string below compares all
        // three defaults at once.
        List<String> switches = new ArrayList<String>();
        for (String key : new String[]{"enable_analytics_fa", "audio_cache_enabled", "audio_auto_download"}) {
            SwitchPreferenceCompat pref = (SwitchPreferenceCompat) fragment.findPreference(key);
            switches.add(key + "=" + pref.isChecked());
        }
        assertEquals("[enable_analytics_fa=true, audio_cache_enabled=true, audio_auto_download=false]", switches.toString());
        // "?" comes back only when no value is stored, so this shows the default was written into
        // the preferences, not just shown.
        assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(settings).getString("podcast_player_type", "?"));

        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
        // performClick flips the switch and stores the new value. idle runs any work the change
        // posts before the checks.
        analytics.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(settings);
        assertFalse(analytics.isChecked());
        assertFalse(sp.getBoolean("enable_analytics_fa", true));
        // Turning the switch off drops the static instance, and turning it back on creates one
        // again, so the switch drives Analytics both ways.
        assertNull(Analytics.instance);

        analytics.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sp.getBoolean("enable_analytics_fa", false));
        assertNotNull(Analytics.instance);
    }

    @Test
    public void upFromAPageReturnsHome() {
        MivorioHomeActivity home = home();
        // The home screen shows no Up arrow, while the page opened by entry 2 does.
        assertEquals(0, home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Intent intent = tap(home, 2);
        Custompage189543 page = Robolectric.buildActivity(Custompage189543.class, intent).setup().get();
        assertTrue((page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // android.R.id.home is the id the action bar's Up button reports. The page starts home
        // with FLAG_ACTIVITY_CLEAR_TOP and finishes itself, so the home already in the back stack
        // is reused instead of a second one being stacked.
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(MivorioHomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }

    @Test
    public void foregroundChangesOnlyWhenTheLastPageStops() {
        final List<Boolean> changes = new ArrayList<Boolean>();
        // Each change is recorded in order, so the string comparisons below show both the values
        // and how many changes there were.
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean foreground) {
                changes.add(foreground);
            }
        };
        ActivityController<MivorioHomeActivity> home = Robolectric.buildActivity(MivorioHomeActivity.class).setup();
        // Moving from one page to the next starts the new one before the old one stops.
        ActivityController<MivorioAboutActivity> about = Robolectric.buildActivity(MivorioAboutActivity.class).setup();
        // Trace: home's start reports true. about starts while home is still started, so nothing
        // new is reported. Stopping home leaves about started, so still only [true] is seen.
        home.pause().stop();
        assertEquals("[true]", changes.toString());
        // Only when about, the last started page, stops is false reported.
        about.pause().stop();
        assertEquals("[true, false]", changes.toString());
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        MivorioHomeActivity home = home();
        AspectRatioImageView view = new AspectRatioImageView(home, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build());
        // Trace for a 200 by 100 bitmap with at most 300 by 300 and both sides adjustable: the
        // width takes the full 300, and the height follows the 2:1 ratio to 150.
        view.setImageDrawable(new BitmapDrawable(home.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // A quarter of the parent's 400 px height caps the space at 100 px.
        FrameLayout parent = new FrameLayout(home);
        // The home_list id only gives ratioParent something to find. The 400 by 400 layout params
        // are the height the ratio is applied to.
        parent.setId(R.id.home_list);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView capped = new AspectRatioImageView(home, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.ratioParent, "@id/home_list")
                .addAttribute(R.attr.heightRatio, "0.25").build());
        parent.addView(capped);
        capped.setImageDrawable(new BitmapDrawable(home.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // Trace: a heightRatio of 0.25 of the 400 px parent caps the height at 100, and the 2:1
        // ratio then gives a width of 200, below the 300 allowed.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // On a page, with no ancestor of that id up to the window's root, nothing is capped.
        AspectRatioImageView unmatched = new AspectRatioImageView(home, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.ratioParent, "@id/webView1")
                .addAttribute(R.attr.heightRatio, "0.25").build());
        home.addContentView(unmatched, new ViewGroup.LayoutParams(300, 300));
        unmatched.setImageDrawable(new BitmapDrawable(home.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        unmatched.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // The search for webView1 finds no ancestor, so the height is the uncapped 150 of the
        // first case.
        assertEquals(150, unmatched.getMeasuredHeight());
    }
}
