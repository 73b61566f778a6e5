/*
 * Runs AudioCacheService as the system would, against a local HttpServer that serves four paths: a
 * normal track, a 404, an HTML page and a slow trickle. Every local broadcast from the cache and
 * the downloader is recorded. Intents the service starts are delivered by hand, one controller per
 * class. Tests call the service's methods directly and then poll with waitFor, which keeps
 * delivering started intents and draining the main looper until a condition holds or 20 s pass. A
 * new process is imitated by clearing the static cacheMaps. restartCache compares saver starts
 * with saver result broadcasts, so a restart never overlaps the save made on stop.
 */
package com.mivorio.dev380672.app382592;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The audio cache: AudioCacheService with its FileDownloader, loader, saver and updater services,
 * run as the system would run them, against tracks served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Start of every action and extra name checked here.
     */
    private static final String PREFIX = "com.mivorio.dev380672.app382592.";
    /**
     * Body of the served track, refilled in setUp with a repeating pattern so a wrong or shortened
     * copy fails the byte comparison.
     */
    private static final byte[] TRACK = new byte[100_000];

    private HttpServer server;
    private ExecutorService executor;
    private String base;
    /** The Accept header of every request for a served track. */
    private final List<String> trackRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set on a server thread when the slow response stops; volatile so the polling test thread
     * sees the change.
     */
    private volatile boolean slowClientGone;
    /** Every AudioCache and FileDownloader broadcast, in order. */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, so later started intents reach the instance already
     * running; tearDown destroys them all.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Raised before each onStartCommand, so every start gets a new id, as under the system.
     */
    private int startId;
    /**
     * Counts AudioCacheSaver starts that were delivered; restartCache waits until savesDone
     * catches up.
     */
    private int savesStarted;
    /**
     * Counts AudioCacheSaver SAVED or ERROR broadcasts, so each started save must end with exactly
     * one of them.
     */
    private int savesDone;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) {
            // Byte i is the low 8 bits of i*31; for example, byte 9 is 279 & 255 = 23.
            TRACK[i] = (byte) (i * 31);
        }
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            // Each entry is one fetch, so the list size tells how many times the track was
            // downloaded.
            trackRequests.add(exchange.getRequestHeaders().getFirst("Accept"));
            send(exchange, 200, "audio/mpeg", TRACK);
        });
        // A one-byte body with status 404, which the downloader must report as an error.
        server.createContext("/missing.mp3", exchange -> send(exchange, 404, "text/plain", new byte[1]));
        // Status 200 with an HTML type, which must still be rejected as not audio.
        server.createContext("/page.mp3", exchange -> send(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            // Trickles 1 KB every 20 ms for up to 10 s, until the client goes away.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer use chunked encoding, so the client never learns the
            // size in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // A write fails once the client closes the connection; an interrupt comes from
                // shutdownNow in tearDown.
                slowClientGone = true;
            }
        });
        // A cached pool lets the slow handler run alongside other requests instead of holding them
        // up.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Receivers of services from earlier tests must not answer this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Covers every action the tests wait for; CATEGORY_DEFAULT is added so broadcasts that
        // carry it still match the filter.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(PREFIX + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(PREFIX + "AudioCacheSaver.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Saver results only move the counter and stay out of broadcasts, so
                // received("SAVED") and received("ERROR") match only the cache's own broadcasts.
                if (intent.getAction().startsWith(PREFIX + "AudioCacheSaver.")) {
                    savesDone++;
                } else {
                    broadcasts.add(intent);
                }
            }
        }, filter);
        // Each test begins with no cache maps in memory.
        processRestart();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // A delay of 0 closes the server at once, without waiting for open exchanges such as the
        // slow one.
        server.stop(0);
        // Interrupts a slow handler still sleeping, so its thread ends.
        executor.shutdownNow();
        processRestart();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sending the length first gives a fixed Content-Length; closing the stream ends the
        // exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A new process: the cache maps held in memory are gone. */
    private static void processRestart() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    private AudioCacheService startCache() {
        // Only onCreate runs; tests call the service's methods directly instead of through
        // onStartCommand.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        return controller.get();
    }

    /** Stops the cache service, lets the save it starts finish, and starts it in a new process. */
    private AudioCacheService restartCache() throws Exception {
        // Destroying the service starts its save; waitFor delivers that saver intent and waits for
        // its result before the maps are dropped.
        running.remove(AudioCacheService.class).destroy();
        waitFor("the save on stop", () -> savesDone == savesStarted);
        processRestart();
        return startCache();
    }

    /** Delivers the intents services were started with, as the system would, to one instance per class. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The intent's component names the service class to run.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                // The first intent for a class creates its controller; later ones go to the same
                // instance, since the system keeps one instance per service.
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            // Every intent, the first included, reaches onStartCommand, because create() only ran
            // onCreate.
            controller.get().onStartCommand(intent, 0, ++startId);
            if (type == AudioCacheSaver.class) {
                savesStarted++;
            }
        }
    }

    /**
     * Polls every 10 ms on the test thread, so no service or broadcast work runs in the background
     * between rounds.
     */
    private void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Each round first delivers intents the cache started, then runs posted main-thread
            // work such as local broadcasts to the receiver.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails after 20 s instead of hanging the run.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches on the action's last part, so "PROGRESS" finds
            // FileDownloader.broadcast.PROGRESS and "SAVED" finds AudioCache.broadcast.SAVED, in
            // the order they arrived.
            if (intent.getAction().endsWith("." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private static boolean inForeground(Service service) {
        // True only while a notification from startForeground is still posted and stopForeground
        // has not been called since.
        return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
    }

    private static CacheItem.CacheState state(AudioCacheService cache, String url) {
        // Throws NullPointerException if the cache holds no item for the URL.
        return cache.getCacheItem(url).state;
    }

    @Test
    public void downloadsIntoTheCacheFolderAndKeepsItAcrossARestart() throws Exception {
        AudioCacheService cache = startCache();
        // Records go to the cache named here, which is what the restart below loads.
        cache.switchCache("audio_cache.dat");
        String url = base + "/track.mp3";
        assertTrue(cache.downloadFile(url));
        // The service enters the foreground as soon as the download is accepted, before the fetch
        // ends.
        assertTrue(inForeground(cache));
        // The file must be fetched and the record saved before the checks below.
        waitFor("download and save", () -> received("DOWNLOADED").size() == 1 && received("SAVED").size() == 1);

        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        File file = new File(cache.getFilePath(url));
        // Downloads land in the audio folder under the app's cache directory.
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // The players look the file up by the name the record holds.
        assertEquals(file.getPath(), cache.getFilePath(item.fileName));
        assertEquals("audio/*", trackRequests.get(0));
        // Leaves the foreground once the queue is empty.
        assertFalse(inForeground(cache));

        AudioCacheService restarted = restartCache();
        restarted.switchCache("audio_cache.dat");
        // Loading after a restart happens in the background, so the test waits for it.
        waitFor("load", () -> restarted.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(restarted, url));
        assertEquals(file.getPath(), restarted.getFilePath(url));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        AudioCacheService cache = startCache();
        String url = base + "/track.mp3";
        cache.downloadFile(url);
        waitFor("download", () -> cache.isDownloaded(url));
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        // Returns true when the delete is accepted; the file goes away only after the DELETED
        // broadcast.
        assertTrue(cache.deleteDownload(url));
        waitFor("delete", () -> received("DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
        // A deleted track goes back to READY and can be downloaded again.
        assertEquals(CacheItem.CacheState.READY, state(cache, url));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService cache = startCache();
        String url = base + "/slow.mp3";
        // The query string makes a second cache key for the same slow path, so it waits in the
        // queue behind the first.
        String next = url + "?next";
        cache.downloadFile(url);
        cache.downloadFile(next);
        // A first PROGRESS shows the first fetch is running.
        waitFor("progress", () -> received("PROGRESS").size() > 0);
        assertEquals(CacheItem.CacheState.DOWNLOADING, state(cache, url));

        // The queue goes on with the next track, and the notification with it
        cache.cancelDownload(url);
        // PROGRESS broadcasts carry their source in FROM_URI, so one for the next URL proves the
        // queue moved on.
        waitFor("the next download", () -> received("PROGRESS").stream().anyMatch(p -> next.equals(p.getStringExtra(PREFIX + "extra.FROM_URI"))));
        assertEquals(CacheItem.CacheState.CANCELLED, state(cache, url));
        assertTrue(inForeground(cache));

        cache.cancelDownload(next);
        // Both conditions are needed: the server saw the client leave, and no partial file stayed
        // in the cache folder.
        waitFor("the fetch to stop", () -> slowClientGone && new File(cache.getCacheDirectory()).list().length == 0);
        assertEquals(CacheItem.CacheState.CANCELLED, state(cache, next));
        assertFalse(cache.isDownloaded(url));
        // A cancel is never reported as an error.
        assertTrue(received("ERROR").isEmpty());
        assertFalse(inForeground(cache));
    }

    @Test
    public void aQueuedDownloadRemovedFromTheQueueIsNotFetched() throws Exception {
        AudioCacheService cache = startCache();
        String slow = base + "/slow.mp3";
        String queued = base + "/track.mp3";
        cache.downloadFile(slow);
        cache.downloadFile(queued);
        waitFor("progress", () -> received("PROGRESS").size() > 0);
        // The slow fetch holds the queue, so the second track is still waiting.
        assertEquals(CacheItem.CacheState.QUEUED, state(cache, queued));

        cache.cancelDownload(queued);
        waitFor("removal", () -> state(cache, queued) == CacheItem.CacheState.CANCELLED);
        cache.cancelDownload(slow);
        // Asked again, the track is fetched once, after the queue has gone past the removed request.
        assertTrue(cache.downloadFile(queued));
        waitFor("download", () -> cache.isDownloaded(queued));
        // One fetch in total: the cancelled request never reached the server.
        assertEquals(1, trackRequests.size());
        assertEquals(CacheItem.CacheState.CANCELLED, state(cache, slow));
        assertTrue(received("ERROR").isEmpty());
    }

    @Test
    public void aNotFoundOrHtmlAnswerIsReportedAsAnError() throws Exception {
        AudioCacheService cache = startCache();
        // Each case pairs a path with a text the error message must contain.
        String[][] cases = {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}};
        for (String[] c : cases) {
            String url = base + c[0];
            cache.downloadFile(url);
            waitFor(c[0], () -> state(cache, url) == CacheItem.CacheState.ERROR);
            List<Intent> errors = received("ERROR");
            // The message is taken from the FILE extra of the latest ERROR broadcast and must name
            // both the cause and the URL.
            String message = errors.get(errors.size() - 1).getStringExtra(PREFIX + "extra.FILE");
            assertTrue(message, message.contains(c[1]) && message.contains(url));
            assertFalse(cache.isDownloaded(url));
        }
        // Neither failure leaves a file behind.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertFalse(inForeground(cache));
    }

    @Test
    public void aDownloadThatStartsNothingLeavesNoDownloadingNotification() throws Exception {
        AudioCacheService cache = startCache();
        String url = base + "/track.mp3";
        cache.downloadFile(url);
        waitFor("download", () -> cache.isDownloaded(url));
        assertFalse(inForeground(cache));

        // Already in the cache: answered at once, nothing fetched.
        assertTrue(cache.downloadFile(url));
        // Only the looper is run here, not the started services, since the answer comes without
        // starting any.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertEquals(1, trackRequests.size());
        assertFalse(inForeground(cache));

        // With the cache turned off in the settings, nothing is downloaded.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("audio_cache_enabled", false).commit();
        // A new query string ensures the refusal comes from the setting and not from the cache
        // already holding the track.
        assertFalse(cache.downloadFile(base + "/track.mp3?again"));
        assertFalse(inForeground(cache));
        // No service start was queued.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().isEmpty());
    }

    @Test
    public void aDownloadEndingAfterACacheSwitchIsRecordedInTheCacheItWasAskedFor() throws Exception {
        AudioCacheService cache = startCache();
        cache.switchCache("Audio45784_cache.dat");
        String url = base + "/track.mp3";
        cache.downloadFile(url);
        // The cache is switched while the download is still running.
        cache.switchCache("audio_cache.dat");
        waitFor("download", () -> received("DOWNLOADED").size() == 1 && !inForeground(cache));
        // The record went to the cache it was asked under, so the current one does not hold the
        // URL.
        assertFalse(cache.hasItem(url));

        AudioCacheService restarted = restartCache();
        // After the restart, the earlier cache loads the record from its saved file.
        restarted.switchCache("Audio45784_cache.dat");
        waitFor("load", () -> restarted.isDownloaded(url));
    }

    @Test
    public void theOlderPageCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        // An older version kept the page's records in its own file.
        AudioCacheService old = startCache();
        old.switchCache("Audio45784_cache.dat");
        String url = base + "/track.mp3";
        old.downloadFile(url);
        waitFor("download and save", () -> received("SAVED").size() == 1);
        // The older cache's records are in a file under the app's files directory.
        File oldFile = RuntimeEnvironment.getApplication().getFileStreamPath("Audio45784_cache.dat");
        assertTrue(oldFile.exists());

        // What a player does when it connects to the cache service.
        AudioCacheService cache = restartCache();
        cache.switchCache("audio_cache.dat");
        // Called after switchCache, so the old records are merged into the shared cache.
        cache.mergeAndDelete("Audio45784_cache.dat");
        // The merge ends when the URL is known in the shared cache and the old file has been
        // deleted.
        waitFor("merge", () -> cache.isDownloaded(url) && !oldFile.exists());

        AudioCacheService restarted = restartCache();
        restarted.switchCache("audio_cache.dat");
        // The merged record was saved, so it outlives another restart.
        waitFor("load", () -> restarted.isDownloaded(url));
    }

    @Test
    public void aTrackDownloadedFromThePlayersMenuShowsAsDownloadedAndIsDeletedFromIt() throws Exception {
        AudioCacheService cache = startCache();
        // Pages is built around this cache instance, so the page's menu requests reach the service
        // the test watches.
        Audio45784 page = new TrackInfoTest.Pages(cache).open(0, Audio45784.class);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        AudioItem track = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
        String url = base + "/track.mp3";
        track.uri = url;
        // The first track is pointed at the local server and given the STREAM type.
        track.type = AudioItem.TrackType.STREAM;

        chooseFromTrackMenu(Audio45784Test.row(list, 0), "Download");
        waitFor("download", () -> cache.isDownloaded(url) && received("SAVED").size() == 1);
        File file = new File(cache.getFilePath(url));
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio"), file.getParentFile());
        assertTrue(file.exists());
        TextView status = (TextView) Audio45784Test.row(list, 0).findViewById(R.id.row_status);
        // After the download, the row's status shows "Downloaded".
        assertEquals("Downloaded", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());

        chooseFromTrackMenu(Audio45784Test.row(list, 0), "Delete download");
        waitFor("delete", () -> received("DELETED").size() == 1);
        assertFalse(file.exists());
        // After the delete, the status is hidden again.
        assertEquals(View.GONE, Audio45784Test.row(list, 0).findViewById(R.id.row_status).getVisibility());
    }

    /** Long-presses a track's row and picks the entry with this title from the menu that opens; returns the titles. */
    static List<String> chooseFromTrackMenu(View row, String title) {
        // The long press must be handled, or the test fails before it looks for a dialog.
        assertTrue(row.performLongClick());
        // Each list item in the newest dialog is a MenuItem, whose title is collected.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        // With a null title, the menu is only read and left open.
        if (title != null) {
            assertTrue(titles.toString(), titles.contains(title));
            // Clicks the position of the first entry with that title.
            shadowOf(items).performItemClick(titles.indexOf(title));
        }
        return titles;
    }
}
