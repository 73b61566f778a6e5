package com.mivorio.dev380672.app382592;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio45795_PlaylistManager extends IntentService {
private static final String ACTION_CANCEL = "com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.action.CANCEL";

/**
 * Action that expands the current playlist
 */
private static final String ACTION_EXPAND = "com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.action.EXPAND";

/**
 * Action that loads a playlist from a file
 */
private static final String ACTION_LOAD = "com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.action.LOAD";

/**
 * Action that saves the current playlist to a file
 */
private static final String ACTION_SAVE = "com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.action.SAVE";

/**
 * Extras provided with ACTION_LOAD
 */
private static final String EXTRA_FILENAME = "com.mivorio.dev380672.app382592.PlaylistManager.extra.FILENAME";
/**
 * Age limit in milliseconds; 0 or less means any age is accepted.
 */
private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev380672.app382592.PlaylistManager.extra.MAX_AGE_MILLISECS";

/**
 * Extras provided with ACTION_EXPAND
 */
private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev380672.app382592.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev380672.app382592.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev380672.app382592.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev380672.app382592.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev380672.app382592.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

/**
 * Extras sent with the broadcasts
 */
private static final String EXTRA_STATUS = "com.mivorio.dev380672.app382592.PlaylistManager.extra.STATUS";
private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev380672.app382592.PlaylistManager.extra.PLAYLIST_ID";

/**
 * Broadcasts sent by PlaylistManager service
 */
private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_ERROR = "com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.ERROR";
private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_SAVED";

private static final String PREFS_NAME = "com.mivorio.dev380672.app382592.Audio45795.PlaylistManager";
private static final String PREF_STATUS = "STATUS";

/**
 * Static pointer to current Playlist.
 */
private static Playlist currentPlaylist;

private LocalBroadcastManager localBroadcastManager;
/**
 * These fields are written on the worker thread and read from onStartCommand and onDestroy on the
 * main thread, so volatile keeps each side's writes visible to the other.
 */
private volatile boolean cancelled;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile Playlist.PlaylistFileIo fileIo;
private volatile Playlist.PlaylistExpander expander;

public Audio45795_PlaylistManager() {
    super("Audio45795_PlaylistManager");
}

/**
 * Creates an intent that loads the given playlist file regardless of its age.
 */
static Intent createLoadIntent(Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio45795_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check in loadPlaylist. Leaving the extra out instead gives
    // the 24-hour default in onHandleIntent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
}

/**
 * Loads a previously saved playlist from a file. Returns null if the file is missing, stale or could not be read.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    fileIo = new Playlist.PlaylistFileIo();
    if (fileIo == null) return playlist;

    try {
        // The time is taken before the file is opened, so the time spent opening does not count
        // toward the file's age.
        long now = System.currentTimeMillis();
        fileIo.read(this, filename);
        // If the file IO was cancelled or failed during open, no status is set here and null is
        // returned; the status stays as the caller left it.
        if (!fileIo.isCancelled() && !fileIo.hasFailed()) {
            long age = now - fileIo.timestampMillis;
            // If maxAgeMillis is not specified or the file is not too old, load it.
            // Otherwise return null status=STALE
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                playlist = fileIo.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        }
    } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
}

/**
 * Reads the persisted status, so callers can query it without a running service. The stored string
 * must match a PlaylistStatus constant name: renaming a constant makes valueOf throw for a value
 * saved under the old name.
 */
static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(PREF_STATUS)) {
        String status = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(status);
    }
    return playlistStatus;
}

/**
 * Cuts ACTION_SAVE just before "action", giving
 * "com.mivorio.dev380672.app382592.Audio45795.PlaylistManager." with its trailing dot. It matches
 * the action and broadcast names, not the EXTRA_ names, which lack the "Audio45795." part.
 */
public static String getActionPrefix() {
    String prefix = ACTION_SAVE;
    int index = prefix.lastIndexOf("action");
    return prefix.substring(0, index);
}

static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
}

/**
 * Saves a playlist to file and broadcasts PLAYLIST_SAVED
 */
private void savePlaylist(Playlist playlist, String filename) {
    boolean error = true;
    // A null playlist or a null or empty filename skips the write, leaving error true, and is
    // reported as ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        fileIo = new Playlist.PlaylistFileIo(playlist);
        if (fileIo == null) return;
        try {
            fileIo.write(this, filename);
            error = false;
            setStatus(PlaylistStatus.SAVED);
            // PLAYLIST_SAVED is sent only after write returns without an exception.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    if (error) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}

/**
 * Every status change is committed synchronously to SharedPreferences so that readStatus sees it
 * at once. A status such as EXPANDING stays stored until the next setStatus, even if the process
 * ends.
 */
private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    saveStatusPref(PREF_STATUS, playlistStatus);
}

private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
}

private void saveStatusPref(String prefName, PlaylistStatus playlistStatus) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString(prefName, playlistStatus.name());
            editor.commit();
        }
    }
}

/**
 * The broadcast carries the current status, so callers set the failure status before calling this.
 * A null filename or playlist id is left out of the extras.
 */
private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    localBroadcastManager.sendBroadcast(broadcastIntent);
}

static Playlist getCurrentPlaylist() {
    return currentPlaylist;
}

static boolean isExpanding(final ContextWrapper  contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
}

static boolean isLoadingOrExpanding(final ContextWrapper  contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(final ContextWrapper  contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
}

@Override
public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
    // Do not attempt to stop an existing save
    if (status != PlaylistStatus.SAVING) {
        if (fileIo != null && (fileIo.isPending() || fileIo.isRunning())) {
            // Cancel any existing save or load
            fileIo.state = Playlist.PlaylistFileIo.State.CANCELLED;
        }
    }

    // Cancel any existing expansion
    if (expander != null) {
        // A running or pending expansion is cancelled so that it stops when the service is
        // destroyed.
        if (expander.isRunning() || expander.isPending()) {
            expander.cancel();
        }
    }
    super.onDestroy();
}

/**
 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on a worker thread that runs independently from other
 * application logic. So, if this code takes a long time, it will hold up other requests to the same IntentService, but it will not hold up anything else. When all requests have been handled, the
 * IntentService stops itself, so you should not call {@link #stopSelf}.
 *
 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
 */
@Override
protected void onHandleIntent(Intent intent) {
    if (intent != null) {
        final String action = intent.getAction();

        // Loads a playlist from a file
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            /* If the file is older than 24 hours, return null status=STALE */
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
            Playlist newPlaylist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                // Load may take some time to return result.
                newPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Abort if PlaylistManager, the file load or an expansion was cancelled
                if (cancelled || (fileIo != null && fileIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }

            // Broadcast success or failure to load playlist
            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }

        // Expands the current shared Playlist with data from resource arrays.
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String requestedPlaylistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            boolean saveAfterExpanding = false;
            Playlist newPlaylist = null;
            // Works on one snapshot of the shared playlist, so a setCurrentPlaylist call during
            // expansion does not change which playlist is expanded.
            Playlist existingPlaylist = currentPlaylist;

            // Retrieve the expansion parameters
            if (existingPlaylist != null) {
                requestedPlaylistId = existingPlaylist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. A null filename still enables it, and
                // savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Expand unless cancelled
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylist.id);
            } else if (existingPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                    if (expander != null) {
                        // All four resource id extras must be supplied. With the default id 0,
                        // getStringArray throws Resources.NotFoundException, which leaves the
                        // status at EXPANDING.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The playback state is copied across so that the expanded playlist
                        // resumes at the same track, position and modes.
                        expander.currentTrack = existingPlaylist.currentTrack;
                        expander.repeatMode = existingPlaylist.repeatMode;
                        expander.order = existingPlaylist.order;
                        expander.position = existingPlaylist.position;
                        expander.ownerClassName = existingPlaylist.ownerClassName;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Send Result or Error
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, requestedPlaylistId);
            } else if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, requestedPlaylistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);

                // Handle Playlist Expanded
                // Broadcast BROADCAST_PLAYLIST_EXPANDED and then save if saveAfterExpanding is true
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Same order as for loading: currentPlaylist is updated before receivers are
                    // told.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
            }
        }

        // Saves the current Shared Playlist to file and broadcast PLAYLIST_SAVED
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Takes a local copy so that the same playlist object is used for the whole save.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }

        // Cancel current playlist expansion or playlist save.
        else if (ACTION_CANCEL.equals(action)) {
            // Service is stopped by onStartCommand() which has access to the intent & flags.
        }
    }
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            // Mark the service as cancelled
            cancelled = true;
            if (fileIo != null) {
                // Cancel any existing save or load
                fileIo.state = Playlist.PlaylistFileIo.State.CANCELLED;
            }
            if (expander != null) {
                // Cancel any existing expansion
                expander.cancel();
            }
            stopSelf();
        }
    }

    return super.onStartCommand(intent, flags, startId);
}
}
