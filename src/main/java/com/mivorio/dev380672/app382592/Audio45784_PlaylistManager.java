/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. Each outcome goes out as a local broadcast. Progress is kept as a
 * PlaylistStatus, both in a field and in private shared preferences, so other components can poll
 * it through the static helpers. The playlist from the last successful load or expand sits in a
 * static field that expand and save read back. Cancel requests reach onStartCommand on the main
 * thread and flip volatile state on the running loader or expander; the worker checks that state
 * after each step.
 */
package com.mivorio.dev380672.app382592;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio45784_PlaylistManager extends IntentService {

    /**
     * Besides naming actions and broadcasts, this prefix also names the shared preferences file
     * once its trailing dot is stripped.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.";
    }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * A separate literal rather than getActionPrefix(), so extra keys lack the "Audio45784."
     * segment that actions and broadcasts carry.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev380672.app382592.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    @SuppressWarnings("WeakerAccess")
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    @SuppressWarnings("WeakerAccess")
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    @SuppressWarnings("WeakerAccess")
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    @SuppressWarnings("WeakerAccess")
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    @SuppressWarnings("WeakerAccess")
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Drops the last character of the prefix, so "…PlaylistManager." becomes "…PlaylistManager" as
     * the preferences file name.
     */
    private static final String SHARED_PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * Static, so every service instance and caller share it. It is replaced after a successful
     * load or expand, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel. It holds a reader during loads and a writer during saves.
     */
    private volatile Playlist.PlaylistFileIo loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent lacking the extra
     * would instead fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio45784_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. Only saveStatus writes this key,
     * always with an enum name(), so valueOf gets a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
          SHARED_PREFS_NAME,
          Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Mirrors the persisted status and supplies EXTRA_STATUS in broadcasts. onDestroy reads it to
     * spare a save that is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request, and it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    public Audio45784_PlaylistManager() {
        super("Audio45784_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand that onHandleIntent is still working on. The cancel intent is still passed to
        // super and later does nothing in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileIo.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, loader is a writer, so it is not cancelled here and the write can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFileIo.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist result;
        String filename;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit defaults to one day; createLoadIntent
                // always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips the read entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist came back. The expander test also sees
                    // an expander left over from an earlier EXPAND on this instance.
                    if (cancelled ||
                      (loader != null && loader.isCancelled()) ||
                      (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent resultBroadcastIntent = new Intent();
                            resultBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver calling getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = result;
                            resultBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            resultBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(resultBroadcastIntent);
                        }
                    } else {
                        Intent resultBroadcastIntent = new Intent();
                        resultBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the reader reported a failure.
                        resultBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        resultBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultBroadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the last loaded or expanded playlist. With none, it
                // reports ERROR_EXPANDING with neither filename nor id.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;

                    String[] filenames;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    // Each id defaults to 0 when absent and goes straight to
                    // Resources.getStringArray, which throws Resources.NotFoundException for an id
                    // with no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still asks to
                    // save. savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    result = null;

                    // A cancel that arrived before this point leaves result null and reports
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        Resources appRes = getResources();

                        if (appRes != null) {
                            // Kept in the field so a cancel can stop it mid-build. The name, id
                            // and metadata carry over from the loaded playlist.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                filenames = appRes.getStringArray(filesResId);
                                titles = appRes.getStringArray(titlesResId);
                                descriptions = appRes.getStringArray(descriptionsResId);
                                trackTypes = appRes.getStringArray(trackTypesResId);

                                expander.description = loadedPlaylist.description;
                                expander.image = loadedPlaylist.image;
                                expander.author = loadedPlaylist.author;
                                expander.link = loadedPlaylist.link;
                                expander.ownerClassName = loadedPlaylist.ownerClassName;

                                result = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over any result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears about the new playlist before currentPlaylist changes
                        // and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent resultBroadcastIntent = new Intent();
                            resultBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            resultBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(resultBroadcastIntent);
                        }

                        // The save runs on this same worker thread after the EXPANDED broadcast.
                        // It moves status through SAVING to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or an empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is fresh
     * enough. Otherwise it returns null, and status explains why. For example, with maxAge
     * 86,400,000, now 1,000,000,000 and timestamp 900,000,000, the age is 100,000,000, so the file
     * is STALE. A negative age, meaning a timestamp in the future, is stale too. A maxAge of 0
     * accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Published before reading so onStartCommand and onDestroy can cancel the read.
        loader = new Playlist.PlaylistFileIo();
        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the
                // playlist's age.
                long nowMillisecs = System.currentTimeMillis();

                loader.read(this, filename);
                // Status stays LOADING here. The caller tells cancellation apart from failure by
                // checking the flags again.
                if (loader.isCancelled() || loader.hasFailed()) {
                    /* Cancelled or failed: nothing to load. */
                } else {
                    long playlistAgeMillis = nowMillisecs - loader.timestampMillis;

                    if (maxAgeMillisecs > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent stores the playlist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file maps to NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the write each end in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a writer while status is SAVING lets onDestroy leave the write
            // running.
            loader = new Playlist.PlaylistFileIo(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // Reached only when write returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultBroadcastIntent = new Intent();
        resultBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultBroadcastIntent);
    }

    /**
     * EXTRA_STATUS is always present and holds the status just set. Filename and id are added only
     * when non-null, so receivers may find either missing.
     */
    private void broadcastError(String filename, String id) {
        Intent resultBroadcastIntent = new Intent();
        resultBroadcastIntent.setAction(BROADCAST_ERROR);
        resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            resultBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(resultBroadcastIntent);
    }

    /**
     * The field is updated before the persisted copy, so a broadcast built right after reads the
     * same status.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        saveStatus(SHARED_PREFS_KEY_STATUS, theStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME,
          Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes to disk synchronously on this worker thread, so the new status is
                // stored before the next step runs.
                editor.commit();
            }
        }
    }
}
