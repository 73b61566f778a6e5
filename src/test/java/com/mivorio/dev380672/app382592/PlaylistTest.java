/*
 * Checks the Playlist model under Robolectric. A PlaylistExpander turns four parallel resource
 * arrays into a track list. next and previous move a current index that starts at -1, following
 * the repeat and shuffle rules. PlaylistFileIo writes that state to the app's private file storage
 * and reads it back. Audio45784_PlaylistManager loads such a file only when its saved timestamp is
 * within a maximum age, and reports the outcome by local broadcast. Every test builds its lists
 * through fromArrays, so all of them share one four-track fixture and one playlist id.
 */
package com.mivorio.dev380672.app382592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev380672.app382592.Playlist.PlaylistOrder;
import com.mivorio.dev380672.app382592.Playlist.RepeatMode;
import com.mivorio.dev380672.app382592.Playlist.TrackAdvance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The playlist rules the players rest on: moving between tracks under the shuffle and repeat
 * modes, building the list from the resource arrays, and saving and loading it through the
 * playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * JUnit makes a new test instance per test, so each test takes the application Robolectric
     * prepared for it, with its own resources, private files and broadcast manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The id must be set on the expander before fromResources. The manager test later expects this
     * exact id back in its PLAYLIST_LOADED broadcast, so the two must stay equal.
     */
    private Playlist fromArrays() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "Audio45784/playlist_0";
        // The four arrays are parallel: the assertions expect entry i of each to describe track i,
        // for example title and type of track 3. build yields a list with no track chosen yet.
        return expander.fromResources(app, R.array.Audio45784_track_files, R.array.Audio45784_track_titles,
                R.array.Audio45784_track_descriptions, R.array.Audio45784_track_types).build();
    }

    @Test
    public void expanderBuildsTheTracksOfTheArrays() {
        Playlist playlist = fromArrays();
        assertEquals(4, playlist.size());
        assertEquals("Audio45784", playlist.folder);
        assertEquals("morning_bell.wav", playlist.getItemUri(0));
        assertTrue(playlist.getItem(0).isAsset());
        assertFalse(playlist.getItem(0).isDownloadable());
        assertEquals("Live Radio", playlist.getItem(3).title);
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertTrue(playlist.getItem(3).hasShareableUri());
        // An index of -1 means no track is current, which is why the first automatic next in the
        // following test lands on 0.
        assertEquals(-1, playlist.getCurrentIndex());
        // The live stream makes both pages' lists managed ones
        assertTrue(Playlist.isExpandable(app, R.array.Audio45784_track_types, R.array.Audio45784_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio45795_track_types, R.array.Audio45795_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = fromArrays();
        // Trace: from -1, an automatic next moves to 0. previous from 0 then wraps to the last
        // index, 3, even though repeat is off.
        assertTrue(playlist.next(TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        // Repeat off: the list ends after its last track, but a user's next wraps around
        assertFalse(playlist.next(TrackAdvance.AUTOMATIC));
        // At index 3 with repeat off, the automatic next returns false and leaves the index at 3.
        // This false is what lets a player stop at the end of the list.
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.next(TrackAdvance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // One track: it plays again when it ends; the user still moves on
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // With ONE_TRACK at index 0, an automatic next returns true but stays on 0, while a manual
        // next still moves to 1.
        assertTrue(playlist.next(TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(TrackAdvance.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // All tracks: the end of the list leads back to its start
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS from index 3, the automatic next returns true and wraps to 0 instead of
        // ending.
        playlist.setCurrentIndex(3);
        assertTrue(playlist.next(TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOwnOrder() {
        Playlist playlist = fromArrays();
        Playlist copy = fromArrays();
        playlist.order = PlaylistOrder.SHUFFLE;
        // Trace: starting from index 2, four manual nexts must visit all four indexes once, and
        // the fourth lands back on 2. So the drawn order is a full cycle closed by the track that
        // was current, and order.get(3) is 2.
        playlist.setCurrentIndex(2);
        Set<Integer> played = new HashSet<>();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            assertTrue(playlist.next(TrackAdvance.MANUAL));
            played.add(playlist.getCurrentIndex());
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(4, played.size());
        assertEquals(2, playlist.getCurrentIndex());
        // previous walks the same order back
        assertTrue(playlist.previous());
        // previous steps back one place in the drawn order, to order.get(2), not to index 1.
        assertEquals((int) order.get(2), playlist.getCurrentIndex());
        // Only a list with the same drawn order shares it
        assertFalse(copy.sharesOrderWith(playlist));
        assertTrue(playlist.sharesOrderWith(playlist));
        assertTrue(copy.isSameList(playlist));
        assertTrue(copy.matches(playlist));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsState() throws IOException {
        Playlist playlist = fromArrays();
        playlist.order = PlaylistOrder.SHUFFLE;
        // The order is drawn before saving, so sharesOrderWith after loading shows that the drawn
        // order itself was written and restored, not just the SHUFFLE setting.
        playlist.shuffle();
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        playlist.playerState = AudioService.PlayerState.Paused;
        // Files are named within the app's private storage. The same storage is read back, as the
        // broken.json case, written with openFileOutput, shows.
        new Playlist.PlaylistFileIo(playlist).write(app, "test_playlist.json");

        Playlist.PlaylistFileIo loader = new Playlist.PlaylistFileIo();
        loader.read(app, "test_playlist.json");
        Playlist loaded = loader.createPlaylist(app);
        // timestampMillis is read from the file and was set when it was written, so it must fall
        // within the last minute.
        assertTrue(System.currentTimeMillis() - loader.timestampMillis < 60000);
        assertTrue(loaded.matches(playlist));
        assertTrue(loaded.sharesOrderWith(playlist));
        assertEquals("Audio45784", loaded.folder);
        assertEquals(RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Paused, loaded.playerState);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(3).type);

        try {
            // A name that was never written raises FileNotFoundException.
            new Playlist.PlaylistFileIo().read(app, "never_saved.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            // The items array is never closed, so parsing fails partway through.
            out.write("{\"timestamp\": 1, \"items\": [".getBytes());
        }
        Playlist.PlaylistFileIo broken = new Playlist.PlaylistFileIo();
        try {
            broken.read(app, "broken.json");
            fail();
        } catch (IOException expected) {
        }
        // After a failed read the loader stays marked as failed, and createPlaylist returns null
        // rather than a partial list.
        assertTrue(broken.hasFailed());
        assertNull(broken.createPlaylist(app));
    }

    @Test
    public void managerLoadsOnlyAListYoungerThanTheMaximumAge() throws IOException {
        // Broadcasts are kept in arrival order, so indexes 0 to 3 match the four load calls below.
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if every category it carries is listed in the filter, so
        // the default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // It is saved under the file name that load passes to createLoadIntent.
        new Playlist.PlaylistFileIo(fromArrays()).write(app, "Audio45784_playlist.json");
        // Trace with a one-day limit: the file was just written, so it passes. The manager sends
        // PLAYLIST_LOADED with the id from fromArrays, sets the status to FRESH and holds the
        // four-track list as current.
        load(86400000L);
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals("Audio45784/playlist_0", broadcasts.get(0).getStringExtra(Audio45784_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, Audio45784_PlaylistManager.getStatus(app));
        assertEquals(4, Audio45784_PlaylistManager.getCurrentPlaylist().size());

        // A list saved two days ago is stale for a one-day limit, but any age will do for 0
        File file = app.getFileStreamPath("Audio45784_playlist.json");
        // The regex expects the compact "timestamp":digits form. If the writer emitted a space
        // after the colon, nothing would be replaced, and the stale case would load as fresh.
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")
                .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L));
        java.nio.file.Files.write(file.toPath(), json.getBytes("UTF-8"));
        load(86400000L);
        assertTrue(broadcasts.get(1).getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", broadcasts.get(1).getStringExtra(Audio45784_PlaylistManager.EXTRA_STATUS));
        // A maximum age of 0 accepts a file of any age, so the two-day-old file loads.
        load(0L);
        assertTrue(broadcasts.get(2).getAction().endsWith("PLAYLIST_LOADED"));

        // Once the file is gone, the fourth broadcast reports NOT_FOUND.
        file.delete();
        load(0L);
        assertEquals("NOT_FOUND", broadcasts.get(3).getStringExtra(Audio45784_PlaylistManager.EXTRA_STATUS));
    }

    /**
     * Runs one load on the test thread. The maximum age goes into the load intent as an extra,
     * onHandleIntent runs directly instead of on a worker, and idling the main looper delivers the
     * local broadcasts before the caller reads the list.
     */
    private void load(long maxAgeMillis) {
        Intent intent = Audio45784_PlaylistManager.createLoadIntent(app, "Audio45784_playlist.json");
        intent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Robolectric.buildService(Audio45784_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
