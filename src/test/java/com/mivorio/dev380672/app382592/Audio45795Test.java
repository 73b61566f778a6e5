/*
 * Drives the Audio45795 page through the Pages helper from TrackInfoTest, which opens a launcher
 * entry, delivers the services it started and exposes the AudioService and the list of started
 * intents. The first test runs the whole flow in a fixed order. It binds the list rows and plays a
 * tapped row until stop. It then checks each menu choice three times: in the preferences, in the
 * service, and in the menu of a page opened again. The other tests reuse helpers from
 * Audio45784Test and AudioCacheTest, so both player pages must pass the same checks.
 */
package com.mivorio.dev380672.app382592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The Audio45795 player opened from the launcher's second entry: it lists its tracks, plays a
 * tapped one through AudioService and keeps shuffle and repeat chosen from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio45795Test {
    /**
     * JUnit builds a new test instance for each method, so each test gets its own helper, and
     * tearDown closes it.
     */
    private final TrackInfoTest.Pages pages = new TrackInfoTest.Pages();

    @After
    public void tearDown() {
        // Sits in an @After method so it runs even when a test fails.
        pages.close();
    }

    @Test
    public void listsPlaysATappedTrackAndKeepsShuffleAndRepeat() {
        Audio45795 page = pages.open(1, Audio45795.class);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // Four rows are expected; the titles below give their order, and row 3 is the live track
        // that the download test treats apart.
        assertEquals(4, list.getAdapter().getItemCount());
        String[] titles = {"Low Hum", "Mid Tone", "High Tone", "Live Radio"};
        for (int i = 0; i < titles.length; i++) {
            // Rows are created and bound straight through the adapter with view type 0, so each
            // position is checked even if it is not laid out.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            assertEquals(titles[i], ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
        }

        // Position 2 is "High Tone"; findViewHolderForAdapterPosition needs that row laid out,
        // which the opened page must already have done.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The tap only queues a service start; the state checks below hold only after the helper
        // delivers the started intents.
        pages.runStartedServices();
        assertEquals(AudioService.PlayerState.Playing, pages.service.getPlayerState());
        assertEquals("High Tone", text(page, R.id.track_title));
        assertEquals("0:02", text(page, R.id.time_total));
        // While playing, the pause button replaces the play button.
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        // The foreground notification's content intent must name this page's class, so tapping it
        // returns to Audio45795 and not to the other player.
        Intent open = shadowOf(shadowOf(pages.service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio45795.class.getName(), open.getComponent().getClassName());
        page.findViewById(R.id.stop).performClick();
        // Stop, like play, is checked only after the started intents are delivered again.
        pages.runStartedServices();
        assertEquals(AudioService.PlayerState.Stopped, pages.service.getPlayerState());

        // Picks menu entries without opening the menu; each choice must reach both the stored
        // preferences and the running service.
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
        // The file is named after AudioActivity, not after this page, so the modes are read from
        // that shared name.
        SharedPreferences prefs = page.getSharedPreferences("com.mivorio.dev380672.app382592.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, pages.service.getPlaylistOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, pages.service.getRepeatMode());

        // Opened again, the page's menu shows the kept modes
        Audio45795 again = pages.open(1, Audio45795.class);
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        // Called by hand so the check marks are set from the stored modes before they are read.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void bothPlayersStartTheCacheServiceSoThatTheirDownloadsOutliveThem() {
        pages.open(0, Audio45784.class);
        pages.open(1, Audio45795.class);
        int starts = 0;
        // Only START intents to AudioCacheService are counted; other entries in pages.started,
        // such as AudioService starts, are skipped.
        for (Intent intent : pages.started) {
            if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    && "com.mivorio.dev380672.app382592.AudioCache.action.START".equals(intent.getAction())) {
                starts++;
            }
        }
        // One start for each player opened, so the two pages give exactly 2.
        assertEquals(2, starts);
    }

    @Test
    public void goToCurrentTrackBringsThePausedRowIntoView() {
        // Runs the shared check from Audio45784Test on this page, so both players must keep the
        // same behaviour for it.
        Audio45784Test.goToCurrentTrack(pages.open(1, Audio45795.class), pages);
    }

    @Test
    public void trackMenuOffersDownloadsForADownloadableTrackOnly() {
        Audio45795 page = pages.open(1, Audio45795.class);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).uri = "http://127.0.0.1:8000/low_hum.mp3";
        // A null title only reads the menu; nothing is fetched, so the address set above need not
        // answer.
        List<String> titles = AudioCacheTest.chooseFromTrackMenu(Audio45784Test.row(list, 0), null);
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Download and play", "Download", "Reset position")));
        // Row 3 is the live track, whose menu must offer neither "Download" nor "Reset position".
        List<String> live = AudioCacheTest.chooseFromTrackMenu(Audio45784Test.row(list, 3), null);
        assertFalse(live.toString(), live.contains("Download") || live.contains("Reset position"));
    }

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    private static String text(Audio45795 page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
