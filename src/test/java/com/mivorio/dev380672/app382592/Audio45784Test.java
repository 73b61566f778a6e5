/*
 * Drives the Audio45784 page end to end. Each test taps views or menu items, lets the shared
 * harness run the service intents the page sent, and then checks the page's views, the service
 * state and the saved preferences. Work reaches AudioService only through started intents, so most
 * actions are followed by runStartedServices, and UI updates posted to the main looper need an
 * explicit idle. The row helpers and the go-to-current-track check are static and take their list
 * or activity as a parameter, so they work on any page laid out the same way.
 */
package com.mivorio.dev380672.app382592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The Audio45784 player opened from the launcher, with AudioService and the playlist manager run
 * as the system would run the intents the page sends them. ShadowMediaPlayer plays the data
 * sources registered here: every packaged track (the service opens assets as file descriptors)
 * and the live stream's address.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio45784Test {
    /**
     * Loopback address the live track is switched to in one test, where it is registered with
     * ShadowMediaPlayer so that it can play.
     */
    private static final String STREAM_URL = "http://127.0.0.1:8000/live";
    /**
     * Duration every registered source reports, which the page shows as 1:15.
     */
    private static final int TRACK_MILLIS = 75000;

    private Application app;
    private AudioService service;
    private Audio45784 page;
    private TrackInfoTest.Pages pages;

    @Before
    public void setUp() {
        pages = new TrackInfoTest.Pages();
        // Registers the "asset" source with that duration and no preparation delay, so packaged
        // tracks are ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        app = pages.app;
        service = pages.service;
        // No saved list yet: the manager's load fails, the page has the list expanded and saved
        page = pages.open(0, Audio45784.class);
    }

    @After
    public void tearDown() {
        pages.close();
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // Four rows, in the order Morning Bell, Evening Chime, Night Tone and Live Radio, as the
        // titles checked across these tests show.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Evening Chime", rowText(list, 1, R.id.row_title));
        assertEquals("A short chime at 523 Hz", rowText(list, 1, R.id.row_description));

        row(list, 1).performClick();
        // The row tap only sends an intent; the service starts playing once the harness delivers
        // it.
        runStartedServices();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Evening Chime", text(R.id.track_title));
        assertEquals("1:15", text(R.id.time_total));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertTrue(row(list, 1).isActivated());
        // The foreground notification's content intent has to reopen this page.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio45784.class.getName(), open.getComponent().getClassName());

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // With fromUser true, the listener acts as if the user dragged the bar to 30000 ms; the
        // idle then runs the position update the page posts, which shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(30, service.getCurrentPosition() / 1000);

        // Next moves from Evening Chime at index 1 to Night Tone at 2, and two prev steps go back
        // to index 0.
        click(R.id.next);
        assertEquals("Night Tone", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning Bell", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenuAndAreKept() {
        SharedPreferences prefs = page.getSharedPreferences("com.mivorio.dev380672.app382592.AudioActivity", Context.MODE_PRIVATE);
        // The repeat button steps from its starting mode to ONE_TRACK and then ALL_TRACKS; each
        // change is written to the prefs file and applied to the service.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(page).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // Shuffle on and repeat all are the modes that must survive the reopen.
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);

        // The page is left and opened again: it loads its saved list and applies the kept modes
        pages.close();
        runStartedServices();
        // Clearing the service's list forces the reopened page to load its saved list, which is
        // when the kept modes are applied.
        service.setPlaylist(null);
        pages.open(0, Audio45784.class);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareSendsTheCurrentOrTheChosenTrack() {
        // With no track chosen, the share text names the page itself.
        shadowOf(page).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio 45784", sentText());

        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        row(list, 2).performClick();
        runStartedServices();
        shadowOf(page).clickMenuItem(R.id.share);
        assertEquals("Listening to Night Tone", sentText());

        // The context item built here, as the page receives it, shares the live track's title and
        // its listed address; this test never sets STREAM_URL.
        RoboMenuItem shareStream = new RoboMenuItem(3);
        shareStream.setGroupId(4);
        page.onContextItemSelected(shareStream);
        assertEquals("Listening to Live Radio http://radio.example.com:8000/live", sentText());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        Object before = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // The refresh item shows a ProgressBar as its action view until the rebuild finishes.
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        runStartedServices();

        assertNull(refresh.getActionView());
        assertEquals(4, list.getAdapter().getItemCount());
        // A new first item object shows the list was rebuilt rather than reused; the rebuilt list
        // is then saved to its JSON file.
        assertNotSame(before, ((PlaylistAdapter) list.getAdapter()).getItem(0));
        assertEquals(PlaylistStatus.SAVED, Audio45784_PlaylistManager.getStatus(page));
        assertTrue(page.getFileStreamPath("Audio45784_playlist.json").exists());
    }

    @Test
    public void resetPositionSeeksThePlayingTrackToItsStart() {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        row(list, 0).performClick();
        runStartedServices();
        // Seeks on the service directly; the idle lets the page's posted update show 0:45.
        service.seekTo(45000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:45", text(R.id.time_current));

        // The context item built here resets the position; the seek bar and time label follow once
        // the looper runs.
        RoboMenuItem reset = new RoboMenuItem(0);
        reset.setGroupId(18);
        page.onContextItemSelected(reset);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getCurrentPosition() / 1000);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) page.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void aTrackStartsWhereItWasLeftUntilItsPositionIsReset() {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        row(list, 0).performClick();
        runStartedServices();
        // Advancing the main looper by 20 s lets row 0 play that far before the switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        row(list, 1).performClick();
        runStartedServices();
        // Coming back to row 0 resumes at its kept 20 s rather than from the start.
        row(list, 0).performClick();
        runStartedServices();
        assertEquals(20, service.getCurrentPosition() / 1000);

        // Reset while another track plays: the next play starts from the beginning
        row(list, 1).performClick();
        runStartedServices();
        // A reset sent while row 1 plays still clears row 0's kept position.
        RoboMenuItem reset = new RoboMenuItem(0);
        reset.setGroupId(18);
        page.onContextItemSelected(reset);
        row(list, 0).performClick();
        runStartedServices();
        assertEquals(0, service.getCurrentPosition() / 1000);
    }

    @Test
    public void liveStreamPlaysFromItsAddressAndAFailedTrackIsReported() {
        // Pointing row 3 at STREAM_URL and registering that source lets the live track play, and
        // isStreaming shows the service treats it as a stream.
        service.getPlaylist().getItem(3).uri = STREAM_URL;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        row(list, 3).performClick();
        runStartedServices();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertTrue(service.isStreaming());
        assertEquals("Live Radio", text(R.id.track_title));

        // An address nothing answers: the error stays on screen and, as the last track with
        // repeat off, nothing plays after it
        service.getPlaylist().getItem(3).uri = "http://127.0.0.1:8001/gone";
        // addException makes opening this source throw, so playing row 3 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8001/gone"), new java.io.IOException("refused"));
        shadowOf(page).clickMenuItem(R.id.stop);
        // Play after the menu stop retries row 3, which is still the current track.
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(1, service.errorCount);
        assertEquals("Unable to play Live Radio", text(R.id.track_title));

        // With repeat all, a failing track is skipped and the list goes on from its start
        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
        // Repeat all turns the failure into a skip: play wraps to index 0 and the error count ends
        // at 0.
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(0, service.errorCount);
    }

    @Test
    public void goToCurrentTrackBringsThePausedRowIntoView() {
        goToCurrentTrack(page, pages);
    }

    @Test
    public void playRequestForAnotherListLoadsThatListFirst() {
        service.setPlaylist(null);
        // The service has no list, so the play request must wait for the saved list to load.
        requestPlay("Audio45784", "Audio45784/playlist_0", 2);
        // Still stopped: so far the service has only sent the load intent.
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        runStartedServices();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Night Tone", service.getNowPlayingText());
        assertNotNull(service.getPlaylist());

        // Without a saved list, the page has the list built again and the track plays from it
        pages.open(1, Audio45795.class);
        // Each row is a page, its playlist id and the title at track 1. Deleting the saved file,
        // which must exist, makes the manager rebuild the list before the track plays.
        String[][] lists = {{"Audio45784", "Audio45784/playlist_0", "Evening Chime"}, {"Audio45795", "Audio45795/playlist_1", "Mid Tone"}};
        for (String[] list : lists) {
            service.setPlaylist(null);
            assertTrue(app.deleteFile(list[0] + "_playlist.json"));
            requestPlay(list[0], list[1], 1);
            runStartedServices();
            assertEquals(list[2], service.getNowPlayingText());
            assertEquals(4, service.getPlaylist().size());
        }
    }

    /**
     * What the cache service sends once a track has downloaded: the playlist's id and a pending
     * load of the page's saved list.
     */
    private void requestPlay(String page, String playlistId, int track) {
        // Each page has its own manager, and the load intent names that page's saved list file.
        Intent load = page.equals("Audio45784") ? Audio45784_PlaylistManager.createLoadIntent(app, page + "_playlist.json")
                : Audio45795_PlaylistManager.createLoadIntent(app, page + "_playlist.json");
        Intent play = new Intent("com.mivorio.dev380672.app382592.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.mivorio.dev380672.app382592.extra.TRACK_INDEX", track);
        play.putExtra("com.mivorio.dev380672.app382592.extra.PLAYLIST_ID", playlistId);
        // Wrapped as a PendingIntent so the service can fire it to get the list loaded.
        play.putExtra("com.mivorio.dev380672.app382592.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1, load, 0));
        // Called directly, as the cache service's intent would arrive, with start id 1.
        service.onStartCommand(play, 0, 1);
    }

    /**
     * Runs the services the page started, in order, as the system would, until none is left.
     */
    private void runStartedServices() {
        pages.runStartedServices();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        // Every click is followed by running the started services, since the controls act through
        // intents.
        runStartedServices();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Go to current track says that none plays, then, with the third track paused, brings its row
     * into a list that has room for one row.
     */
    static void goToCurrentTrack(Activity player, TrackInfoTest.Pages pages) {
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
        // With nothing played yet, the menu action only shows a toast.
        shadowOf(player).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        row(list, 2).performClick();
        pages.runStartedServices();
        player.findViewById(R.id.pause).performClick();
        pages.runStartedServices();
        assertEquals(AudioService.PlayerState.Paused, pages.service.getPlayerState());
        // The height of one row, used to make the list show just row 0 so that the scroll can be
        // seen.
        int oneRow = row(list, 0).getHeight();
        layOut(list, oneRow);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(0, rows.findFirstVisibleItemPosition());

        // Clearing toasts lets the check below show that the paused track counted as current.
        ShadowToast.reset();
        shadowOf(player).clickMenuItem(R.id.goto_current_track);
        // A layout pass applies the scroll the menu action requested.
        layOut(list, oneRow);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(2, rows.findFirstVisibleItemPosition());
    }

    /**
     * The row at position, after a layout pass that binds the adapter's latest data.
     */
    static View row(RecyclerView list, int position) {
        // The 480×800 pass creates holders for the rows that fit; a row that is not laid out has
        // no holder, and the call below then throws a NullPointerException.
        layOut(list, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layOut(RecyclerView list, int height) {
        // Exact specs fix the list's size, so which rows are visible depends only on the height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    private String sentText() {
        // getNextStartedActivity consumes the intent, so each call checks the next share.
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
