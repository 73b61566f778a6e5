/*
 * Tests the "Track info" and set-as-sound entries of a track's context menu on both audio pages,
 * which Pages opens from the launcher. Track info shows a progress dialog with id 3 at once, reads
 * the track in a background task, and then replaces it with the details dialog with id 2.
 * Robolectric's shadow metadata retriever and media player supply the tags and playback of
 * packaged files. A local HttpServer answers the live stream's status request. The ringtone test
 * walks the write-settings screen, the storage permission and the started SetRingtoneService, then
 * checks its local broadcast and the media store row it leaves.
 */
package com.mivorio.dev380672.app382592;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Track info and "set as sound" from a track's context menu, on the players opened from the
 * launcher. A live stream's Shoutcast status page is served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * These are group ids of the context-menu entries the pages add. menuItem puts one of them in
     * the item's group and the row in its item id, so they must equal the groups the pages use.
     */
    private static final int TRACK_INFO = 6;
    private static final int SET_RINGTONE = 1;
    private static final int SET_ALARM = 3;

    /**
     * Each test gets a new Pages, whose constructor resets the cache records and binds both
     * services before any page opens. tearDown closes it.
     */
    private final Pages pages = new Pages();
    /**
     * The list is synchronized because the server's handler thread adds paths while the test
     * thread reads them.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    @After
    public void tearDown() {
        // The server is stopped before the pages are closed, so no request handler outlives the
        // test.
        if (server != null) {
            server.stop(0);
        }
        pages.close();
    }

    @Test
    public void packagedTrackShowsProgressThenItsTagsTitleAndDescription() {
        // All three tags are registered under the data source that Pages maps every packaged file
        // descriptor to. They therefore apply to every packaged track on both pages.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pure Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Activity[] players = {pages.open(0, Audio45784.class), pages.open(1, Audio45795.class)};
        // Titles and descriptions are per page, coming from each page's own playlist for row 1.
        // The tags are the same for both pages because they come from the shadow.
        String[][] expected = {{"Evening Chime", "A short chime at 523 Hz"}, {"Mid Tone", "A short tone at 330 Hz"}};
        for (int i = 0; i < players.length; i++) {
            Dialog details = pages.awaitDetails(players[i], askTrackInfo(players[i], 1));
            assertEquals(expected[i][0], text(details, R.id.title_text));
            assertEquals("The Tuners", text(details, R.id.artist_text));
            assertEquals("Pure Tones", text(details, R.id.album_text));
            assertEquals("2019", text(details, R.id.year_text));
            assertEquals(expected[i][1], text(details, R.id.description_text));
            // For a packaged track the shoutcast_text view stays hidden.
            assertEquals(View.GONE, details.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void anUnreadableTrackShowsNoTagsAndAMissingOneATellingToast() {
        // Every read of the packaged source now throws. The details dialog still appears with the
        // playlist's title, but the tag rows are hidden.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("not audio"));
        for (Activity page : new Activity[] {pages.open(0, Audio45784.class), pages.open(1, Audio45795.class)}) {
            Dialog details = pages.awaitDetails(page, askTrackInfo(page, 1));
            assertEquals(View.VISIBLE, details.findViewById(R.id.title_text).getVisibility());
            assertEquals(View.GONE, details.findViewById(R.id.artist_heading).getVisibility());
            assertEquals(View.GONE, details.findViewById(R.id.year_text).getVisibility());
            details.dismiss();

            // The AudioItem is the adapter's own object, so changing its uri changes what the page
            // reads for row 0. A name with no packaged file behind it makes the read fail.
            row(page, 0).uri = "missing.wav";
            askTrackInfo(page, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // After the failure the progress dialog is gone and only the toast reports it. The
            // toast record is reset so the next page's toast is checked on its own.
            assertNull(shadowOf(page).getDialogById(3));
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void aTurnWhileAPackagedTrackIsReadStillEndsInItsDetails() {
        // held collects the background tasks so that the read cannot run until the page has been
        // recreated.
        List<Runnable> held = new ArrayList<>();
        Activity[] players = {pages.open(0, Audio45784.class), pages.open(1, Audio45795.class)};
        String[] titles = {"Evening Chime", "Mid Tone"};
        for (int i = 0; i < players.length; i++) {
            Activity page = players[i];
            // Trace: the executor queues the metadata task instead of running it. askTrackInfo
            // starts the task, recreate rebuilds the page from its saved state, the default
            // executor is restored, and the held task runs. Its result must still reach the new
            // page and end in its details dialog.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            askTrackInfo(page, 1);
            page = pages.recreate(page);
            // Robolectric keeps shown dialogs itself; Android shows the saved progress dialog again.
            page.showDialog(3);
            // The default executor is restored before the held tasks run, so any task they start,
            // and any task in a later loop pass, runs normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
            held.forEach(Runnable::run);
            held.clear();
            assertEquals(titles[i], text(pages.awaitDetails(page, null), R.id.title_text));
        }
    }

    @Test
    public void liveStreamShowsTheShoutcastServerStatus() throws IOException {
        Audio45795 page = pages.open(1, Audio45795.class);
        // Trace as the assertions expect: 3,1,9,50,2,128 become 3 listeners, online, a peak of 9,
        // a maximum of 50, 2 unique and 128 kbps. The text after the sixth comma is the song
        // title, with &amp; unescaped to &.
        serveStatus(page, 200, "<html><body>3,1,9,50,2,128,The Band - Song &amp; Verse</body></html>");

        Dialog details = pages.awaitDetails(page, askTrackInfo(page, 3));
        // The status is requested at /7.html on the stream's host and port, not at the /live path
        // that serveStatus puts in the row.
        assertEquals("/7.html", requested.get(0));
        String nl = System.getProperty("line.separator");
        // The dialog joins its lines with the platform line separator. A blank line separates the
        // playlist title from the song title.
        assertEquals("Live Radio" + nl + nl + "The Band - Song & Verse", text(details, R.id.title_text));
        assertEquals("Server is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 9" + nl
                + "Maximum listeners: 50" + nl + "Bitrate: 128 kbps", text(details, R.id.shoutcast_text));
        assertEquals("The station's live stream", text(details, R.id.description_text));
    }

    @Test
    public void aBadStatusPageShowsTheStreamsOwnInfoAndIsNotFetchedAgain() throws IOException {
        // A server error on one page, a page that is no status page on the other
        Activity[] players = {pages.open(0, Audio45784.class), pages.open(1, Audio45795.class)};
        // A 500 answer, and a 200 answer whose body has no comma-separated status line, must both
        // fall back to the stream's own title and description.
        int[] statuses = {500, 200};
        String[] bodies = {"Internal error", "<html><body>Server is busy</body></html>"};
        for (int i = 0; i < players.length; i++) {
            Activity page = players[i];
            serveStatus(page, statuses[i], bodies[i]);
            // Each page asks twice. removeDialog(2) makes the second request build a new details
            // dialog. requested holding a single path afterwards shows the failed status was
            // remembered and not fetched again.
            for (int ask = 0; ask < 2; ask++) {
                Dialog details = pages.awaitDetails(page, askTrackInfo(page, 3));
                assertEquals("Live Radio", text(details, R.id.title_text));
                assertEquals("The station's live stream", text(details, R.id.description_text));
                assertEquals(View.GONE, details.findViewById(R.id.shoutcast_text).getVisibility());
                details.dismiss();
                page.removeDialog(2);
            }
            assertEquals(1, requested.size());
            requested.clear();
        }
    }

    @Test
    public void ringtoneIsSetAfterTheSettingsAndStoragePrompts() throws IOException {
        Application app = pages.app;
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED means the app may not change system settings, which sends the page through
        // its explaining dialog first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // External storage is reported as mounted, so the storage permission step is reached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> results = new ArrayList<>();
        // The test listens for both the success and the error action, so a failure shows up as a
        // wrong first entry in results instead of as a missing one.
        IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app382592.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev380672.app382592.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        Audio45795 page = pages.open(1, Audio45795.class);

        // Write-settings access first: the page explains, then opens the system screen for this app
        page.onContextItemSelected(menuItem(SET_RINGTONE, 0));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The system screen is opened for a result with the app's package URI. Access is granted
        // in the shadow before the result comes back, so the page, on RESULT_OK, finds it allowed
        // and moves on.
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then the storage permission, which the user grants
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The granted result makes the page start SetRingtoneService, and runStartedServices then
        // runs it on the test thread.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        pages.runStartedServices();

        assertEquals("com.mivorio.dev380672.app382592.SetRingtoneService.RINGTONE_SET", results.get(0));
        // The default ringtone now points at a new media store row with the relative path
        // Ringtones/, the playlist title of row 0 and IS_RINGTONE set. Its bytes must equal the
        // packaged asset.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        ContentResolver resolver = app.getContentResolver();
        try (Cursor row = resolver.query(ringtone, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Ringtones/", row.getString(0));
            assertEquals("Low Hum", row.getString(1));
            assertEquals(1, row.getInt(2));
        }
        try (InputStream asset = app.getAssets().open("Audio45795/low_hum.wav"); InputStream copy = resolver.openInputStream(ringtone)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }

        // A live stream is never set
        page.onContextItemSelected(menuItem(SET_ALARM, 3));
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** Serves the given answer as the Shoutcast status of the page's live stream (row 3). */
    private void serveStatus(Activity page, int status, String html) throws IOException {
        // One test can serve twice, once per page in the loop, so the earlier server is stopped
        // before a new one binds.
        if (server != null) {
            server.stop(0);
        }
        // Port 0 lets the system pick a free port, which is then read back into the row's uri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request path is recorded before answering, so the tests can count fetches and
            // check the path asked for.
            requested.add(exchange.getRequestURI().getPath());
            byte[] body = html.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only the row's uri changes, so the page sends its status request to this server the next
        // time track info is asked.
        row(page, 3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private static AudioItem row(Activity page, int row) {
        // The AudioItem is taken straight from the page's adapter, so changes to its fields are
        // seen by the page itself.
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** Picks "Track info" in a row's context menu; the progress dialog shows at once. */
    private static Dialog askTrackInfo(Activity page, int row) {
        // The progress dialog must be showing right away, before any background work has run.
        // awaitDetails later checks that it is gone.
        page.onContextItemSelected(menuItem(TRACK_INFO, row));
        Dialog progress = shadowOf(page).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        return progress;
    }

    /** The item Android hands to onContextItemSelected for an entry the page added to the menu. */
    private static RoboMenuItem menuItem(int group, int row) {
        // Android reports the row as the item id and the kind of entry as the group id, and the
        // pages read them in that form.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The players opened from the launcher, with AudioService bound to the pages and the services
     * they start run as the system would run them. ShadowMediaPlayer plays every packaged track
     * (the service opens them as file descriptors). Each starts in a new process, without the cache
     * records of earlier tests.
     */
    static final class Pages {
        /**
         * All services and pages in Pages use this application, so shadow bindings and
         * started-service records are read from the same place.
         */
        final Application app = RuntimeEnvironment.getApplication();
        final AudioService service;
        /** Every service start the pages asked for, in order. */
        final List<Intent> started = new ArrayList<>();
        private final List<ActivityController<?>> opened = new ArrayList<>();
        /**
         * It grows by one for each start command passed to AudioService, as the system numbers
         * starts.
         */
        private int startId;

        Pages() {
            this(Robolectric.buildService(AudioCacheService.class).create().get());
        }

        Pages(AudioCacheService cache) {
            // cacheMaps is static. It is reset before the cache service binds, so records from an
            // earlier test's cache do not carry over.
            ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
            // Every file descriptor the service opens maps to the single "asset" source. Its media
            // info gives a 2000 ms duration and no preparation delay.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(2000, 0));
            service = Robolectric.buildService(AudioService.class).create().get();
            // Binding to AudioService returns the instance created here, so the pages and the test
            // share one service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
            // The cache binding is registered before any page opens, since the pages bind to it
            // when they start.
            bindCache(cache);
        }

        /** The pages bind to this cache service when they start. */
        static void bindCache(AudioCacheService cache) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        }

        <T extends Activity> T open(int entry, Class<T> type) {
            // Each page is opened through a new home screen and built from the intent the launcher
            // started, so it gets the same extras as in the app.
            MivorioHomeActivity home = Robolectric.buildActivity(MivorioHomeActivity.class).setup().get();
            shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(entry);
            ActivityController<T> page = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
            opened.add(page);
            // The services the new page asked for, such as playlist loads, run before it is
            // returned.
            runStartedServices();
            return page.get();
        }

        /** Makes the page again from its saved state, as a turn of the device does. */
        Activity recreate(Activity page) {
            for (ActivityController<?> controller : opened) {
                if (controller.get() == page) {
                    // recreate keeps the same controller in opened, so close still destroys the
                    // new instance.
                    return (Activity) controller.recreate().get();
                }
            }
            throw new AssertionError("not opened here");
        }

        /** Leaves the pages opened here, so their receivers hear no later test. */
        void close() {
            for (ActivityController<?> page : opened) {
                // Pause, stop and destroy follow the lifecycle order, so each page unregisters its
                // receivers and unbinds its services.
                page.pause().stop().destroy();
            }
            opened.clear();
        }

        void runStartedServices() {
            // The looper is idled first so that starts posted on the main looper are issued before
            // the queue is drained.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Starts are handled in order and each known service runs on the test thread. Idling
            // after each one delivers its broadcasts, and any start it causes is picked up by the
            // same loop. Starts of other services are only recorded.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                started.add(intent);
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    service.onStartCommand(intent, 0, ++startId);
                }
                else if (name.equals(Audio45784_PlaylistManager.class.getName())) {
                    Robolectric.buildService(Audio45784_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                }
                else if (name.equals(Audio45795_PlaylistManager.class.getName())) {
                    Robolectric.buildService(Audio45795_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                }
                else if (name.equals(SetRingtoneService.class.getName())) {
                    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /**
         * Polls every 10 ms for up to 10 seconds, idling the main looper each time. Results posted
         * from the background task or the server thread are thereby delivered. On timeout it fails
         * with the given description.
         */
        void waitFor(String what, BooleanSupplier done) {
            long end = System.currentTimeMillis() + 10_000;
            while (!done.getAsBoolean()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /** Waits for the metadata task to end and the details dialog to take the progress dialog's place. */
        Dialog awaitDetails(Activity page, Dialog progress) {
            // Once details dialog 2 exists, progress dialog 3 must already be gone, so the details
            // took its place rather than showing beside it.
            waitFor("the track info", () -> shadowOf(page).getDialogById(2) != null);
            assertNull(shadowOf(page).getDialogById(3));
            Dialog details = shadowOf(page).getDialogById(2);
            assertTrue(details.isShowing());
            return details;
        }
    }
}
