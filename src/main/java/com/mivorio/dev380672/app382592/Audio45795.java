/*
 * Shows one playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls, plays
 * it through a bound AudioService and downloads tracks through a bound AudioCacheService; the list
 * is either built from resource arrays or loaded and expanded by Audio45795_PlaylistManager.
 * onCreate builds the list or asks the manager service for it, PlaylistManagerReceiver adopts the
 * manager's result, and onStart binds both services and registers four local receivers that onStop
 * removes again. The page, the service connections and the receivers share the playlist,
 * audioService and cacheService fields, and many controls act on playback only when the service
 * holds the page's list. A track's details come from a progress dialog whose onPrepareDialog
 * starts a metadata task; the task's callback calls showTrackInfo, which swaps in the details
 * dialog. Setting a ringtone, notification or alarm sound passes the write-settings and storage
 * permission steps before SetRingtoneService is started.
 */
package com.mivorio.dev380672.app382592;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev380672.app382592.Playlist.LoadMode;
import com.mivorio.dev380672.app382592.Playlist.PlaylistExpander;
import com.mivorio.dev380672.app382592.Playlist.PlaylistOrder;
import com.mivorio.dev380672.app382592.Playlist.RepeatMode;
import com.mivorio.dev380672.app382592.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and is passed to PlaylistAdapter in three of
 * its constructor arguments by refreshPlaylistView; showTrack and onCreateTrackMenu answer the
 * adapter's row callbacks.
 */
public class Audio45795 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    // Constants
    static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Managed-dialog ids for showDialog and removeDialog: TRACK_INFO_DIALOG is the details dialog,
     * and GET_TRACK_INFO_DIALOG, declared above, is the progress dialog shown while metadata is
     * read. onCreateDialog and onPrepareDialog switch on these two values.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Codes 1 to 3 serve both as the requestCode of requestPermissions and as the value kept in
     * pendingPermissionType, so startSetRingtone and onRequestPermissionsResult map one number to
     * RingtoneManager's ringtone, notification or alarm type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult recognises the return from that screen by it and then retries the pending
     * sound request.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, each naming one field
     * restored there; AUDIO_SCROLL is the only one read with an explicit default, 0.
     */
    private static final String AUDIO_STATUS_TEXT = "StatusText";
    private static final String AUDIO_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String AUDIO_NEED_REFRESH = "NeedRefreshAction";
    private static final String AUDIO_IF_EXPANDABLE = "PlaylistIsExpandable";
    private static final String AUDIO_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String AUDIO_TITLE = "TrackInfoTitle";
    private static final String AUDIO_ALBUM = "TrackInfoAlbum";
    private static final String AUDIO_ARTIST = "TrackInfoArtist";
    private static final String AUDIO_YEAR = "TrackInfoYear";
    private static final String AUDIO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String AUDIO_DESCRIPTION = "TrackInfoDescription";
    private static final String AUDIO_SCROLL = "TrackInfoScrollY";
    private static final String AUDIO_LAST_BAD7_HTML = "LastBad7Html";
    private static final String AUDIO_SHOWING_INFO = "ShowingTrackInfo";

    // Static fields
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of the page; isParentReachable delegates to it, passing the page
     * and the argument "material".
     */
    private static ActivityChecker parentChecker = new ActivityChecker();

    // Posted when a track or its stream status could not be read
    private class CallbackError implements Runnable
    {
        /**
         * The page whose progress dialog run closes; a null owner makes run a no-op.
         */
        Audio45795 owner;
        AudioItem sourceItem;

        /**
         * Dismisses the progress dialog. The track-info dialog posts TrackInfoErrorRunnable
         * instead, which also tells the user.
         */
        public final void run()
        {
            if(owner == null) return;
            // removeDialog discards the managed dialog instead of only hiding it, so the next
            // showDialog(GET_TRACK_INFO_DIALOG) builds a fresh ProgressDialog through
            // onCreateDialog before onPrepareDialog starts the next request.
            owner.removeDialog(GET_TRACK_INFO_DIALOG);
        }

        CallbackError(Audio45795 parent, final AudioItem source)
        {
            owner = parent;
            sourceItem = source;
        }
    }

    // Posted when there is no track to get info for
    private class CallbackEmpty implements Runnable
    {
        Audio45795 owner;

        /**
         * Posted by onPrepareDialog when the progress dialog opens with no pendingItem, so the
         * spinner does not stay on screen with nothing to wait for.
         */
        public final void run()
        {
            if(owner == null) return;
            owner.removeDialog(GET_TRACK_INFO_DIALOG);
        }

        CallbackEmpty(Audio45795 parent)
        {
            owner = parent;
        }
    }

    // Called back when the metadata of a file or asset has been read
    private class CallbackFile implements MetadataTask.Listener
    {
        /**
         * MetadataTask listener for file and asset tracks, holding the page to report to and the
         * item that was asked about.
         */
        Audio45795 owner;
        AudioItem sourceItem;

        public final void onCompleted(ShoutcastInfo info)
        {
            // Whatever info the task reports, ShoutcastInfo.empty() is passed on, so showTrackInfo
            // takes its plain branch and shows the item's own title and description without a
            // Shoutcast section.
            if(owner == null || sourceItem == null) return;
            owner.showTrackInfo(sourceItem, ShoutcastInfo.empty());
        }

        public final void onFailure()
        {
            // These are the enclosing activity's fields; clearing them ends the request so
            // onSaveInstanceState no longer stores a pending item, and CallbackError is posted so
            // the progress dialog is closed on the handler's thread.
            infoTask = null;
            pendingItem = null;
            handler.post(new CallbackError(owner, sourceItem));
        }

        CallbackFile(Audio45795 parent, final AudioItem source)
        {
            owner = parent;
            sourceItem = source;
        }
    }

    // Called back when the metadata of a stream has been read
    private class CallbackStream implements MetadataTask.Listener
    {
        Audio45795 owner;
        AudioItem sourceItem;

        public final void onCompleted(ShoutcastInfo info)
        {
            // The server's status fills the Shoutcast section.
            if(owner == null || sourceItem == null) return;
            // Unlike the file callback, the reported info is passed through, so the server status,
            // listener counts and bitrate fill the details dialog.
            owner.showTrackInfo(sourceItem, info);
        }

        public final void onFailure()
        {
            // Same failure path as CallbackFile: the request state is cleared and CallbackError
            // closes the progress dialog.
            infoTask = null;
            pendingItem = null;
            handler.post(new CallbackError(owner, sourceItem));
        }

        CallbackStream(Audio45795 parent, final AudioItem source)
        {
            owner = parent;
            sourceItem = source;
        }
    }

    /**
     * Brings the cache service's record for each row of the page's list in line with the cache
     * settings, the files on disk and, when the audio service is bound, its current track, then
     * redraws the rows if any record changed. Being static, it reaches the page only through
     * owner, which must be set before execute; cacheConnection does both and onStop cancels the
     * task.
     */
    static final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio45795 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Boxed into a Boolean on return; onPostExecute casts it back, so every return path of
            // doInBackground hands back this boolean.
            boolean changed = false;

            // Without a list or a bound cache service there is nothing to check, and returning
            // false keeps onPostExecute away from the adapter.
            if(owner.playlist == null || owner.cacheService == null)
            {
                return changed;
            }

            // Read once per run, so a settings change made while the loop runs takes effect only
            // on the next sync.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // No audio service yet: only the file checks run, with no notion of a current track or
            // of queued downloads.
            if(owner.audioService == null)
            {
                int size = owner.playlist.size();
                boolean done = false;

                // The loop checks isCancelled before each row, so cancel(true) from onStop ends it
                // at the next row instead of after the whole list.
                for(int i = 0; i < size && !done; i++)
                {
                    if(isCancelled())
                    {
                        done = true;
                    }
                    else
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(owner.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A flagged record keeps its flag only if caching is on, it has a
                                // non-empty file name and that file exists under getFilePath; for
                                // example, with caching turned off every flagged row loses its
                                // flag and counts as a change.
                                if(cacheItem.cached)
                                {
                                    // Pinned; make sure it's cached
                                    boolean pinned = cacheEnabled && owner.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if(!pinned)
                                    {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean ok = cacheEnabled && owner.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if(ok)
                                    {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // When the service holds another list, currentItem is AudioItem.empty(), and the
                // same checks below keep every row of this list from being treated as the playing
                // one.
                boolean same = owner.playlist.isSameList(owner.audioService.getPlaylist());
                AudioItem currentItem = same ? owner.audioService.getCurrentItem() : AudioItem.empty();

                int size = owner.playlist.size();
                boolean done = false;

                for(int i = 0; i < size && !done; i++)
                {
                    if(isCancelled())
                    {
                        done = true;
                    }
                    else
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            // Computed once per row and used twice: to stop stale PLAYING or
                            // STREAMING records and to write the live state of the current row.
                            boolean itemIsCurrent = item.isSameTrack(currentItem);

                            if(owner.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if(cacheItem.cached)
                                {
                                    // Pinned; make sure it's cached
                                    boolean pinned = cacheEnabled && owner.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if(!pinned)
                                    {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean ok = cacheEnabled && owner.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if(ok)
                                    {
                                        // Make sure it still exists
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Check for queued items
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only with auto-download on, and only for
                                // downloadable items that are not live streams; a queued live
                                // stream stays queued.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Start download if auto download is on
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Clean up if item is still playing
                                    if(!same || !itemIsCurrent)
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Check current item
                            if(same && itemIsCurrent)
                            {
                                if(owner.audioService.isPlaying())
                                {
                                    if(owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(owner.audioService.isPaused())
                                {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a boolean on every path, so the cast receives the boxed value
            // it produced.
            Boolean changed = (Boolean) result;

            // Update the UI
            if(!isCancelled() && changed && owner.recycler != null)
            {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // Private fields
    int appLabelRes = -1;
    /**
     * The sound type (1 to 3) and the track index a sound request is waiting on, or -1 each when
     * none is; set by startSetRingtone and requestWriteSettings and reset once the request is
     * carried out, declined or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Replaced from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the main controls; keeps this starting value until applyColors finds a text colour,
     * and secondaryColor, used for the shuffle and repeat indicators, is derived from it there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background of the music controls, taken from onToolbarSwatchReady when it reports a colour.
     */
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested is set just before bindService
     * so onStart and playTrack do not bind twice while the connection is pending. onStop unbinds
     * when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share entries in onCreateTrackMenu and the
     * matching actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * True makes onCreateOptionsMenu show share as an always-visible icon; false removes the share
     * item.
     */
    private boolean shareInMenu = true;
    /**
     * Visibility the blinker applies on its next tick to the current-time view; flipped on every
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted by the metadata callbacks
     * and showTrackInfo run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    // Track info settings & data
    View trackInfoView;
    /**
     * Vertical offset of the details dialog's ScrollView: read from the view in
     * onSaveInstanceState, restored in onCreate, reset to 0 by showTrackInfo and applied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts for the details dialog's rows; onPrepareDialog hides a row whose text is null or
     * empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched: set by the track-info menu entry, read by
     * onPrepareDialog, stored as a Parcelable across recreation so the fetch can start again, and
     * cleared when the request ends.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can call
     * cancel(true) on it.
     */
    MetadataTask infoTask;
    /**
     * Stream uri compared by isHtmlChanged; declared volatile and kept across recreation through
     * the saved state.
     */
    volatile String lastBadHtml;

    // Activity state
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the list and the service are available;
     * onServiceConnected and refreshPlaylistView act on it and clear it, and onCreate starts it as
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean paused;

    // Track list items
    protected RecyclerView recycler;
    /**
     * Owned by the page: onCreate creates both, and the scroll save, restore and go-to-current
     * paths read positions through layoutManager.
     */
    protected LinearLayoutManager layoutManager;

    // Action bar items
    private MenuItem refreshItem;

    // Action state
    private boolean progressRequested;
    /**
     * progressRequested remembers a spinner asked for before the menu existed, and needRefresh
     * decides whether the menu offers refresh at all; both survive recreation through the saved
     * state.
     */
    private boolean needRefresh;

    // Dialogs
    boolean showingTrackInfo;

    // Core objects
    private Playlist playlist;
    /**
     * Track to start once the list and service are both ready, read from the launching intent's
     * AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheInterface infoLoader;
    private boolean cacheBound;

    // Current state info
    private String statusText;

    // Broadcast receivers & UI
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Process-local broadcasts only; all four receivers are registered on it in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;

    // UI elements
    private TextView timeCurrentView;
    /**
     * Views looked up lazily by the setters below; onStop drops trackTitleView and seekBar so they
     * are found again after the page returns.
     */
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    // Service connection for managing the service connection
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be the ServiceBinder of a service in this process; the service
            // object is reached through its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first with whatever list the page holds; a track started
            // by the auto-play below refreshes them again through playTrack.
            updatePlaybackUi();

            // Is it paused?
            if(audioService != null && isCurrentPlaylistPlaying())
            {
                AudioService.PlayerState state = audioService.getPlayerState();
                if(state == AudioService.PlayerState.Paused)
                {
                    if(blinker != null) blinker.start();
                }
            }

            // Make sure service has this playlist
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one receives the page's list with the error
                // count reset and auto-resume off, so it is ready without starting playback.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Start playlist from beginning, not playing
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // Same list: the page adopts the service's instance so current index and
                    // player state are shared, and the adapter shows that instance; a different
                    // non-empty list stays in the service untouched.
                    boolean same = playlist.isSameList(servicePlaylist);
                    if(same)
                    {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // See if we should auto-play
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the saved modes first; see getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Service connection for managing the cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same binder contract as the audio connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Make sure we're using the correct cache file
            cacheService.switchCache("audio_cache.dat");

            // Make sure older cache is not around
            cacheService.mergeAndDelete("Audio45795_cache.dat");

            // Bring the cache records in line with the files on disk and the player
            cacheTask = new CacheSyncTask();
            // A new sync task per connection, started after the cache file switch and merge above
            // so it checks the merged records; owner must be assigned before execute because
            // doInBackground reads the page through it.
            cacheTask.owner = Audio45795.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The cacheService reference is kept; only the flag and infoLoader are reset.
            cacheBound = false;
            infoLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips visibility: blinkOn starts false, so the first tick hides the time
            // and the second shows it again; stopBlinking stops the controller and forces the view
            // visible.
            if(timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Runnable used to update the progress bar
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Stops when the service or seek bar is gone; onStop clears seekBar, which ends the
            // loop while the page is hidden.
            if(audioService == null || seekBar == null) return;

            int position = audioService.getCurrentPosition();
            // A position of -1 from the service is passed to setProgress unchanged, with the text
            // forced to 0:00.
            if(position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Reposts itself every second only while the service plays, so a pause or stop ends
            // the loop; updatePlaybackUi starts it again.
            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the uri when hasShareableUri allows it, all wrapped in the
     * listening_to string. For example title Song, artist A, no album and year 1999 give Song (A,
     * 1999); title Song with only album B gives Song (B). Without a title the uri alone is used,
     * and a null item gives an empty text inside the wrapper.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear)
                {
                    String info = title + " (";

                    if(hasArtist)
                    {
                        info += artist;
                        if(hasAlbum) info += ", " + album;
                        if(hasYear)
                        {
                            info += ", ";
                            info += year;
                        }
                    }
                    else
                    {
                        if(hasAlbum)
                        {
                            info += album;
                            if(hasYear)
                            {
                                info += ", ";
                                info += year;
                            }
                        }
                        else if(hasYear)
                        {
                            info += year;
                        }
                    }

                    info += ")";
                    title = info;
                }

                text = title;
                if(item.hasShareableUri())
                {
                    if(text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                text = uri != null && uri.length() > 0 ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE before setAsSound runs. If granted,
     * the sound is set at once and the pending values cleared; otherwise the permission is
     * requested, after a rationale dialog when the system asks for one, with the sound type as
     * request code, and onRequestPermissionsResult finishes the job using pendingPermissionTrack.
     */
    private void startSetRingtone(int ringtoneType, int index)
    {
        boolean hasPermission;

        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            hasPermission = false;

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // show an explanation to the user asynchronously -- don't block this thread
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            // pendingPermissionType is read when OK is pressed, so the request
                            // code matches the type stored at the start of startSetRingtone.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the file save permission
                                ActivityCompat.requestPermissions(Audio45795.this, new String[]
                                {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionType);
                                break;

                            // Cancel, or any other button, drops the request; no sound is set.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending payload
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Clear the pending payload
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, l, c);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]
                {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, ringtoneType);
            }
        }
        else
        {
            hasPermission = true;
        }

        if(hasPermission)
        {
            // An unknown type sets nothing, but the pending values are still cleared below.
            switch(ringtoneType)
            {
                default:
                    break;
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list from its JSON file, accepting it
     * only up to maxAgeMs old; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the second makes PlaylistManagerReceiver expand the list from resources instead. onCreate
     * passes 0 while track details are pending and a day otherwise; onRestart passes a day.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent loadIntent;

        loadIntent = new Intent("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.action.LOAD", null,
            this, Audio45795_PlaylistManager.class);
        String playlistFilename = "Audio45795_playlist.json";

        loadIntent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    /**
     * Called by the metadata callbacks, possibly from a worker thread; it ends the request at once
     * and posts the dialog work to handler. The posted runnable closes the progress dialog, fills
     * the trackInfo fields from the item and the stream info, and opens the details dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if(handler != null) handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(GET_TRACK_INFO_DIALOG);
                String shoutcastText;

                // Line Separator
                String endLine = System.getProperty("line.separator");

                // A null info, or the object ShoutcastInfo.empty() returns compared by reference,
                // means no stream status: the plain title and an empty Shoutcast text, which
                // onPrepareDialog hides.
                if(info == null || info == ShoutcastInfo.empty())
                {
                    // No shoutcast
                    trackInfoTitle = item.title;
                    shoutcastText = "";
                }
                else
                {
                    // Shoutcast, maybe with description
                    String desc = info.getSongTitle();
                    boolean hasDesc = desc.length() > 0;

                    // With a song title the dialog title is the item title, a blank line and the
                    // song; for example a station title and song X give the station on the first
                    // line, an empty line and X below.
                    if(hasDesc) trackInfoTitle = item.title + endLine + endLine + desc;
                    else trackInfoTitle = item.title;

                    // Any non-zero serverStatus counts as online; the five status lines are joined
                    // by the platform line separator.
                    String statusLine = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String listenersLine = getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners);
                    String peakLine = getString(R.string.metadata_peak_listeners,
                        info.peakListeners);
                    String maxLine = getString(R.string.metadata_max_listeners,
                        info.maxListeners);
                    String bitrateLine = getString(R.string.metadata_bitrate, info.bitrate);

                    shoutcastText = statusLine + endLine +
                        listenersLine + endLine + peakLine + endLine + maxLine + endLine + bitrateLine;
                }

                trackInfoShoutcast = shoutcastText;
                // A stream has no artist, album or year, so onPrepareDialog hides those rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Reset so new details open at the top rather than where the previous ones were
                // left.
                trackInfoScrollY = 0;

                // Set before showDialog because onPrepareDialog fills the view only while this is
                // true.
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);

                // Check for changed HTML
                isHtmlChanged(item.uri);
            }
        });
    }

    // Used by the metadata callbacks ShowTrackInfoRunnable and TrackInfoResultCallback: the
    // request is over, the details dialog opens at the top and is built again with the new fields.
    void dismissLoadingState()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Makes the next details dialog open scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Discards the details dialog, so the next showDialog(TRACK_INFO_DIALOG) inflates a new view
     * in onCreateDialog and refills it in onPrepareDialog.
     */
    void refreshTrackInfoView()
    {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise; for example with
     * lastBadHtml null any non-null uri gives true. onPrepareDialog uses the answer to choose
     * between reading the stream's status and showing the details straight away.
     */
    private boolean isHtmlChanged(String uri)
    {
        if(uri == null || uri.equals(lastBadHtml)) return false;
        return true;
    }

    // Copies the service's playlist state into the new playlist and hands it to the service
    private void mergeIntoService(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a list.
        if(audioService == null || newPlaylist == null) return;

        Playlist svcPlaylist = audioService.getPlaylist();
        if(svcPlaylist != null)
        {
            Playlist.checkState();
            // The receivers set playlist to the new list before calling, so the index repair runs
            // only when the service's list no longer matches it; a service list that is not even
            // the same list as the new one is left in place and nothing is handed over.
            if(!svcPlaylist.matches(playlist))
            {
                if(!svcPlaylist.isSameList(newPlaylist)) return;

                // Keep the track the service is on selected
                int index = svcPlaylist.getCurrentIndex();
                if(index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if(current != null)
                    {
                        index = newPlaylist.indexOf(current);
                        if(index == -1) index = newPlaylist.indexOfUri(current.uri);
                    }
                    else index = -1;
                }
                if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            // The new list takes over the service's player state, so the page shows the same state
            // after the swap.
            newPlaylist.playerState = audioService.getPlayerState();
        }

        // The service always ends up with the new list, with errorCount reset to 0 as at every
        // other hand-over in this class.
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor, SHUFFLE keeps the current icon and uses
     * primaryColor, and any other value gets the secondary tint and returns early.
     */
    private void updateShuffleIcon(PlaylistOrder order)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton == null) return;

        int color;
        switch(order)
        {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the order to the page's list, shuffling it when turned on, then to the service's
     * list, shuffling that too unless sharesOrderWith reports it already shares the page's order,
     * so one shuffle is not followed by a second. The choice is saved under PLAYLIST_MODE, which
     * getShuffleMode reads before either list, and the toast shows only for a non-empty text; the
     * menu paths pass null.
     */
    private void setShuffleMode(PlaylistOrder order, String toast)
    {
        if(playlist != null)
        {
            playlist.order = order;
            if(order == PlaylistOrder.SHUFFLE) playlist.shuffle();
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(svcPlaylist != null)
        {
            svcPlaylist.order = order;
            if(order == PlaylistOrder.SHUFFLE)
            {
                boolean shuffled = playlist != null ? !svcPlaylist.sharesOrderWith(playlist) : true;
                if(shuffled) svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(order);

        // Save for next time
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor; the theme colour set for ALL_TRACKS is
     * replaced by the final setColorFilter. Any other mode gets the secondary tint and returns
     * early.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView repeatIV;
        Drawable icon;
        int color;

        repeatIV = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIV != null)
        {
            switch(mode)
            {
                case OFF:
                {
                    // Don't repeat; outline
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIV.setImageDrawable(icon);
                    color = secondaryColor;
                    break;
                }

                case ONE_TRACK:
                {
                    // Repeat current song; filled icon
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIV.setImageDrawable(icon);
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    // Repeat all songs; filled in
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIV.setImageDrawable(icon);

                    repeatIV.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default:
                {
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIV.setImageDrawable(icon);
                    repeatIV.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIV.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the page's list, redraws the indicator and saves it under
     * REPEAT_MODE, which getRepeatMode prefers over both.
     */
    private void setRepeatMode(RepeatMode mode, String toast)
    {
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        // Save for next time
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing with the back key goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener l,
        DialogInterface.OnCancelListener c)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, l)
            .setNegativeButton(android.R.string.cancel, l)
            .setOnCancelListener(c)
            .create()
            .show();
    }

    /**
     * Pause shows only while playing and while the service holds this page's list; in every other
     * case play shows. For example, with another list playing in the service, this page shows
     * play.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean isCurrent = isPlaying && isCurrentPlaylistPlaying();

        // Update the play/pause button visibility
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null)
        {
            if(isCurrent)
            {
                // Playing currently loaded playlist
                playButton.setVisibility(View.GONE);
            }
            else
            {
                // Not playing currently loaded playlist
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null)
        {
            if(isCurrent)
            {
                // Playing currently loaded playlist
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // Not playing currently loaded playlist
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the user to let the app change system settings; OK opens the system screen for this
     * package, and onActivityResult retries startSetRingtone with the stored type and track if the
     * permission was given. It is reached only when canWriteSettings is false, which happens only
     * from Android M on, where ACTION_MANAGE_WRITE_SETTINGS exists.
     */
    private void requestWriteSettings(int ringtoneType, int index)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;

        // Show dialog to request permission
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    // Default shares the negative branch, so any button other than OK drops the
                    // request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // Clear pending payload
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev380672.app382592"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // Clear pending payload
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, dialogListener, dialogCancelListener);
    }

    /**
     * One Toast is created and reused, so a new message replaces the shown text instead of queuing
     * another toast; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if(message == null || message.length() <= 0) return;
        if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * kitkatTextColor -1 asks for the text colour to be derived as the contrast colour of the
     * toolbar theme's background; any other value is used as given. secondaryColor starts equal to
     * primaryColor and is derived from the theme background when the theme resolves, then both
     * tint the controls. onCreate passes -1 and onToolbarSwatchReady the swatch's dark colour.
     */
    private void applyColors(int kitkatTextColor)
    {
        Integer textColor = null;

        int themeId;
        View view;

        if(kitkatTextColor == -1)
        {
            if((themeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme)) != 0)
                textColor = ThemeHelper.getContrastColor(ThemeHelper.getThemeBackground(this, themeId));
        }
        else textColor = kitkatTextColor;

        // If no colour was found, primaryColor keeps its previous value.
        if(textColor != null) primaryColor = textColor.intValue();
        secondaryColor = primaryColor;

        if((themeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme)) != 0)
            secondaryColor = ThemeHelper.getSecondaryColor(ThemeHelper.getThemeBackground(this, themeId),
                primaryColor);

        // Primary color
        if((view = findViewById(R.id.play)) != null)
            ((ImageView)view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        if((view = findViewById(R.id.pause)) != null)
            ((ImageView)view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        if((view = findViewById(R.id.track_title)) != null)
            ((TextView)view).setTextColor(primaryColor);
        if((view = findViewById(R.id.time_current)) != null)
            ((TextView)view).setTextColor(primaryColor);
        if((view = findViewById(R.id.prev)) != null)
            ((ImageView)view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        if((view = findViewById(R.id.next)) != null)
            ((ImageView)view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Secondary color
        if((view = findViewById(R.id.indicator_shuffle)) != null)
            ((ImageView)view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        if((view = findViewById(R.id.indicator_repeat)) != null)
            ((ImageView)view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        // Primary color
        if((view = findViewById(R.id.time_total)) != null)
            ((TextView)view).setTextColor(primaryColor);
    }

    /**
     * Checks in turn that external storage is mounted, a list exists, the index is valid and the
     * item is not a live stream, and allows a ringtone only on a phone; notification and alarm
     * sounds pass on any device. SetRingtoneService then gets the item, the list's folder and the
     * RingtoneManager type; each failed check shows a long toast instead.
     */
    private void setAsSound(int index, int type)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                // An out-of-range index yields no item and the could-not-get-selected-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if(item != null)
                {
                    if(!item.type.isLiveStream())
                    {
                        // See if it's a phone and if it's an alarm or audio
                        if(isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // It's a phone; allow setting alarm and sound, or not a phone; allow setting sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev380672.app382592.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev380672.app382592.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev380672.app382592.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else
                        {
                            // Not a phone; disallow setting ringtone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Live radio station; disallow setting anything
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // No item selected
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Error; no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if(timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * The page's index is set first, even when nothing plays because the adapter has no item there
     * or the service is not bound. Otherwise the list goes to the service with errors reset and
     * auto-resume off, and the play action carries the index.
     */
    private void playTrack(int index)
    {
        if(playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if(item == null || audioService == null) return;

        // Play the specified file
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev380672.app382592.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes updatePlaybackUi set the now-playing text again,
        // since it checks for a null trackTitleView.
        trackTitleView = null;

        // Start playback; bind to the audio service
        if(!serviceBound)
        {
            // The play intent doubles as the bind intent after the connection was lost;
            // onServiceConnected then refreshes the controls, otherwise they are refreshed here.
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else updatePlaybackUi();
    }

    private static String getEventName()
    {
        // Lower-cases the literal, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; setAsSound calls it only with those three.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch(type)
        {
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
        }

        return name;
    }

    /**
     * Records the text in statusText before touching the view, so the state survives even when the
     * view is not there yet.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null) trackTitleView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if(timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if(timeTotalView != null) timeTotalView.setText(text);
    }

    /**
     * Publishes a PlaylistExpander-built list carrying id, load mode, saved order, repeat mode and
     * owner class through setCurrentPlaylist, then sends EXPAND with the four resource arrays and
     * the file name, asking for a save afterwards. The result comes back as PLAYLIST_EXPANDED, or
     * as an ERROR with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio45795_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistId = "Audio45795/playlist_1";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio45795_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio45795_track_files);
        expandIntent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio45795_track_titles);
        expandIntent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio45795_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio45795_track_types);

        String playlistFilename = "Audio45795_playlist.json";

        expandIntent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.FILENAME", playlistFilename);
        expandIntent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then scrolls back
     * to the saved position. Auto-play happens only when the service is stopped, or paused on
     * another list, so a track already playing is not interrupted; autoPlayTrack is cleared
     * whether or not it played, and autoPlayPending after either branch.
     */
    private void refreshPlaylistView()
    {
        if(recycler == null) return;

        if(recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio45795));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Auto-play if required
        if(playlist == null || audioService == null) return;

        if(autoPlayTrack >= 0)
        {
            boolean same = playlist.isSameList(audioService.getPlaylist());
            // For example with autoPlayTrack 2 and the service playing another list, nothing
            // starts and the request is dropped.
            if(audioService.isStopped() || (audioService.isPaused() && !same))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if(autoPlayPending)
        {
            boolean same = playlist.isSameList(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !same))
            {
                playTrack(0);
            }
        }
        else return;
        autoPlayPending = false;
    }

    /**
     * App-wide preferences file holding the shuffle and repeat modes; the scroll position and
     * player state go to getPreferences, the activity's own file, instead.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences(
            "com.mivorio.dev380672.app382592.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because loadSavedRepeatMode falls back to OFF when no value is stored, the list and service
     * branches run only when the preferences cannot be opened; on a first launch the mode is OFF
     * whatever the list says.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode;

        if((mode = loadSavedRepeatMode()) == null)
        {
            // Get current mode
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null) mode = audioService.getRepeatMode();
            else mode = RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same rule as getRepeatMode: the saved value, else SEQUENTIAL, wins over the list and the
     * service.
     */
    private PlaylistOrder getShuffleMode()
    {
        PlaylistOrder mode;

        if((mode = loadSavedShuffleMode()) == null)
        {
            // Get current mode
            if(playlist != null)
                mode = playlist.order;
            else if(audioService != null) mode = audioService.getPlaylistOrder();
            else mode = PlaylistOrder.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant;
     * loadSavedShuffleMode behaves the same for PlaylistOrder.
     */
    private RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getAppPrefs();
        if(prefs == null) return null;

        String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
        return RepeatMode.valueOf(name);
    }

    private PlaylistOrder loadSavedShuffleMode()
    {
        SharedPreferences prefs = getAppPrefs();
        if(prefs == null) return null;

        String name = prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name());
        return PlaylistOrder.valueOf(name);
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to 0 when none was
     * saved.
     */
    private void restoreListPosition()
    {
        int listIndex = 0;

        // Restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        // Get scroll position
        if(layoutManager == null) return;

        // -1 means no row is fully visible, as with an empty list, and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == -1) listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Save scroll position
                editor.putInt("listIndex", listIndex);

                // Player state and current index are saved next to the scroll position.
                if(playlist != null)
                {
                    // Save playlist state
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds the same list as the page, whether playing, paused or
     * stopped; false with no service or no list.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if(audioService == null || playlist == null) return false;

        Playlist svcPlaylist = audioService.getPlaylist();
        return playlist.isSameList(svcPlaylist);
    }

    /**
     * Before Android M writing settings needs no runtime grant, so the answer is true there.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            can = Settings.System.canWrite(this);
        return can;
    }

    /**
     * A device without a TelephonyManager counts as a phone, so ringtones stay allowed there.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(manager == null) return true;
        int type = manager.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
    }

    /**
     * With no menu item yet the request is kept in progressRequested and carried out by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            progressRequested = false;
        }
        else progressRequested = true;
    }

    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        progressRequested = false;
    }

    /**
     * Looks the seek bar up again on every call and stops when the layout has none. With the
     * service on this list it enables seeking and, once prepared, sets maximum, position, both
     * times and a missing title, restarting the one-second updater while playing; otherwise it
     * disables seeking, zeroes the times, shows no_track and redraws the rows.
     */
    private void updatePlaybackUi()
    {
        // Init UI
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null) return;

        // See if we have audio
        boolean hasAudio = audioService != null && isCurrentPlaylistPlaying();

        // Update UI controls
        if(hasAudio)
        {
            // Enable the seek bar
            seekBar.setEnabled(true);
            int position, duration;

            if(audioService.isPrepared())
            {
                // Set total time
                duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The title is replaced only when no view is cached, no text was set or it shows
                // no_track, so a title already on screen is kept.
                if(trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    // Set status text if none visible
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set current time
                position = audioService.getCurrentPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only on this page's list; the time text follows
                    // the thumb either way.
                    if(fromUser && audioService != null)
                    {
                        if(isCurrentPlaylistPlaying()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Update play/pause visibility
            updatePlayPauseVisibility(audioService.isPlaying());
        }
        else
        {
            // Turn off the seek bar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Update play/pause visibility
            updatePlayPauseVisibility(false);

            // Set current time
            setCurrentTimeText("0:00");

            // Set total time
            setTotalTimeText("0:00");

            // Set status text
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Update icons
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The intent carries only the file name; the list itself is handed over through
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.action.SAVE",
            null, this, Audio45795_PlaylistManager.class);
        String playlistFilename = "Audio45795_playlist.json";
        intent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio45795_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking()
    {
        // Forces the time visible after stopping, so a blink that ended on the hidden phase does
        // not leave it invisible.
        if(blinker == null || timeCurrentView == null) return;

        blinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    /**
     * Adapter callback for a tapped row: negative indexes are ignored, any other starts that track
     * through playTrack and logs a play event.
     */
    @Override
    public final void showTrack(int index)
    {
        // Make sure item is valid
        if(index < 0) return;

        // Play the track
        playTrack(index);
        String eventName = getEventName();
        String eventDesc = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio45795");
    }

    /**
     * Group ids 1 to 4, 6, 11 to 13, 18 and 19 select the action in onContextItemSelected, and the
     * item id carries the track index. Track info is offered only for an existing item, and
     * ringtone only on phones.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // Nothing is added for a missing list or an invalid index, so onContextItemSelected
        // receives only valid track indexes from this menu.
        if(playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(ringtoneAllowed && isPhoneDevice())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if(notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if(alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if(shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);

        // Downloads are offered by the track's cache state; a live stream has neither a file nor a position.
        if(item != null && item.isDownloadable() && !item.type.isLiveStream() && CacheSettings.isCacheEnabled())
        {
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            // Queued or downloading items can be taken off the queue, cached ones deleted, and the
            // rest offered download-and-play and plain download.
            if(cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                menu.add(13, index, 0, R.string.audio_context_menu_remove_from_queue);
            else if(cacheItem.cached)
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            else
            {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
        if(item != null && !item.type.isLiveStream())
            menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio45795_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the write-settings screen is handled: with the permission granted and a request
     * pending, startSetRingtone runs again and goes on to the storage permission step; without it
     * the request is dropped. The superclass also receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean canWrite = false;

        switch(requestCode)
        {
            default:
                break;

            case SETTINGS_PERMISSION_REQUEST:
            {
                canWrite = canWriteSettings();
                if(canWrite)
                {
                    // We have permission to write system settings
                    if(pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        startSetRingtone(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    // Ignore; we don't have permission to write system settings
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null) return;

        int id = view.getId();
        Intent intent;
        boolean isCurrent;

        // Play hands the page's list to the service and starts its current index, or 0 without a
        // list; with no bound service the click does nothing.
        if(id == R.id.play)
        {
            // Play button clicked
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev380672.app382592.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev380672.app382592.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String eventDesc = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio45795");
            }
        }
        else if(id == R.id.pause)
        {
            // Pause button clicked
            if(audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            // Stop button clicked
            if(audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // Previous button clicked
            isCurrent = isCurrentPlaylistPlaying();
            // When the service holds this list, previous is the service's action; otherwise only
            // the page's index moves and the rows redraw, without playback. isCurrent implies a
            // bound service, since isCurrentPlaylistPlaying is false without one.
            if(isCurrent)
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next)
        {
            // Next button clicked
            isCurrent = isCurrentPlaylistPlaying();
            if(isCurrent)
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.next(TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Shuffle playlist
            if(getShuffleMode() == PlaylistOrder.SEQUENTIAL)
            {
                setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            // Repeat playlist
            RepeatMode mode = getRepeatMode();
            // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
            // OFF.
            switch(mode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The menu item id is the track index and the group id the action, as set up in
     * onCreateTrackMenu; -1 and unknown groups go to the superclass, and handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int track = item.getItemId();
        if(track == -1) return super.onContextItemSelected(item);

        AudioItem playItem;
        Intent intent;
        int groupId = item.getGroupId();

        // Track info only stores the item and opens the progress dialog; onPrepareDialog for that
        // dialog starts the metadata request.
        if(groupId == 6)
        {
            // Select this track, and display metadata dialog
            if(playlist != null)
            {
                playItem = playlist.getItem(track);
                if(playItem != null)
                {
                    pendingItem = playItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch(groupId)
        {
            default:
                return super.onContextItemSelected(item);

            case 1:
                // Set as ringtone
                if(ringtoneAllowed)
                {
                    // Changing system sounds needs the write-settings grant first; without it
                    // requestWriteSettings asks, and the same type and track are retried from
                    // onActivityResult.
                    if(canWriteSettings()) startSetRingtone(RINGTONE_PERMISSION_REQUEST, track);
                    else requestWriteSettings(RINGTONE_PERMISSION_REQUEST, track);
                }
                break;

            case 2:
                // Set as notification sound
                if(notificationAllowed)
                {
                    if(canWriteSettings()) startSetRingtone(NOTIFICATION_PERMISSION_REQUEST, track);
                    else requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, track);
                }
                break;

            case 3:
                // Set as alarm sound
                if(alarmAllowed)
                {
                    if(canWriteSettings()) startSetRingtone(ALARM_PERMISSION_REQUEST, track);
                    else requestWriteSettings(ALARM_PERMISSION_REQUEST, track);
                }
                break;

            case 4:
            {
                // Share the track
                if(shareAllowed)
                {
                    intent = null;
                    if(playlist != null)
                    {
                        playItem = playlist.getItem(track);
                        if(playItem != null)
                        {
                            String shareString = describeTrack(playItem);
                            // Falls back to the app name when the description comes out empty.
                            if(shareString.length() == 0)
                                shareString = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appLabelRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();

                    if(intent != null) startActivity(intent);
                }
                break;
            }

            case 11:
            {
                // Download the track and play it when done
                if(playlist != null)
                {
                    playItem = playlist.getItem(track);
                    if(playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(), because
                        // PendingIntents whose intents differ only in extras are told apart only
                        // by that code.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = playItem.title;

                        // The play intent, fired when the download finishes, carries the track
                        // index, player type 0, the list id, the manager's action prefix, the
                        // title when present and a PendingIntent that reloads the saved list.
                        intent = new Intent("com.mivorio.dev380672.app382592.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev380672.app382592.extra.TRACK_INDEX", track);
                        intent.putExtra("com.mivorio.dev380672.app382592.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) intent.putExtra("com.mivorio.dev380672.app382592.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                        intent.putExtra("com.mivorio.dev380672.app382592.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio45795_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev380672.app382592.extra.TITLE", title);

                        Intent loadIntent = Audio45795_PlaylistManager.createLoadIntent(this,
                            "Audio45795_playlist.json");
                        intent.putExtra("com.mivorio.dev380672.app382592.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent uriIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if(uriIntent != null)
                        {
                            // A bound cache service takes the download directly; otherwise the
                            // DOWNLOAD action starts the service with the uri, autoplay on and the
                            // play PendingIntent.
                            if(cacheService != null)
                            {
                                // Service running
                                cacheService.download(playItem.uri, false, true, uriIntent);
                            }
                            else
                            {
                                // Service not running
                                Intent downloadIntent = new Intent("com.mivorio.dev380672.app382592.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY_INTENT", uriIntent);

                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String eventDesc = getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio45795");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                // Request download without autoplay
                if(playlist != null)
                {
                    playItem = playlist.getItem(track);
                    if(playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                    {
                        // Same choice without autoplay: start the cache service with the uri, or
                        // ask the bound one.
                        if(cacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev380672.app382592.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", playItem.uri);
                            intent.putExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else
                        {
                            cacheService.downloadFile(playItem.uri);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancel queued or in progress
                if(playlist != null && cacheService != null)
                {
                    playItem = playlist.getItem(track);
                    if(playItem != null)
                    {
                        cacheService.cancelDownload(playItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                playTrack(track);
                String eventName = getEventName();
                String eventDesc = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio45795");
                break;
            }

            case 16:
            {
                // Pause
                if(audioService != null && playlist != null)
                {
                    // Pause applies only when the service holds this list and the row is its
                    // current index, since the pause action acts on whatever the service is
                    // playing.
                    boolean isCurrent = playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(track);
                    if(isCurrent)
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17:
            {
                // Stop
                if(audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(track);
                    if(isCurrent)
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18:
            {
                // Reset to the start of the track
                if(audioService != null && playlist != null)
                {
                    // The position is reset by seeking to 0 for the playing track and, with a
                    // cache service, by setting the cached item size for the uri to 0; the rows
                    // redraw when anything was done.
                    boolean changed = false;
                    boolean isCurrent = playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(track);
                    if(isCurrent)
                    {
                        // This playlist is current
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getItemUri(track), 0);
                        }
                        changed = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getItemUri(track), 0);
                        changed = true;
                    }

                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19:
            {
                // Delete the cached file
                if(playlist != null)
                {
                    playItem = playlist.getItem(track);
                    if(playItem != null)
                    {
                        // Deleting goes through the bound cache service, or starts it with the
                        // DELETE action and the uri.
                        if(cacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev380672.app382592.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", playItem.uri);

                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteDownload(playItem.uri);
                        }
                    }
                }
                break;
            }
        }

        return true;
    }

    /**
     * Builds the controls and the list view, restores the saved dialog and UI state, reads the
     * auto-play track and then obtains the playlist: built here from resources when it needs no
     * expansion, loaded through the manager service when it does, or left to a manager job already
     * running. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio45795_activity_title);

        // Inflate and initialize the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls live in a ViewStub; a failed inflate hides the stub.
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if(inflated == null) viewStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton ibtn = (ImageButton) findViewById(R.id.prev);
        if(ibtn != null) ibtn.setOnClickListener(this);

        ibtn = (ImageButton) findViewById(R.id.next);
        if(ibtn != null) ibtn.setOnClickListener(this);

        ibtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(ibtn != null) ibtn.setOnClickListener(this);

        ibtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if(ibtn != null) ibtn.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler; the calls here do not check for null.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Restore state
        appLabelRes = appLabelRes != -1 ? appLabelRes : AppInfo.getLabelRes(this);

        boolean trackInfoPending = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(AUDIO_SHOWING_INFO);
            // Details shown or being fetched before recreation make the list load below ask for a
            // fresh copy.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(AUDIO_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(AUDIO_GETTING_TRACK_INFO);
            if(pendingItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString(AUDIO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(AUDIO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(AUDIO_ARTIST);
            trackInfoYear = savedInstanceState.getString(AUDIO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(AUDIO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(AUDIO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(AUDIO_SCROLL, 0);

            statusText = savedInstanceState.getString(AUDIO_STATUS_TEXT);
            if(statusText != null) setTrackTitle(statusText);

            progressRequested = savedInstanceState.getBoolean(AUDIO_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(AUDIO_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(AUDIO_IF_EXPANDABLE);
        }

        // See if this activity was launched from a notification
        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 when the intent carries no AutoPlayTrack.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is loading or expanding, no second job is started; its broadcast
        // delivers the list.
        boolean loading = Audio45795_PlaylistManager.isLoadingOrExpanding(this);
        if(!loading)
        {
            // Create the playlist; see how it's done
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio45795_track_types,
                R.array.Audio45795_track_files);
            if(playlistExpandable)
            {
                // needRefresh makes the options menu offer refresh for an expandable list.
                needRefresh = true;
                // Reload right away if track info is pending, else accept a playlist up to a day old
                loadPlaylist((trackInfoPending || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // It's a compile-time-only playlist; load it now
                // Create the playlist & initialize the UI
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.playlistId = "Audio45795/playlist_1";
                // Builds the list from the four resource arrays with the saved order and repeat
                // modes, then shows it at once.
                PlaylistExpander threadExpander = expander.fromResources(this,
                    R.array.Audio45795_track_files,
                    R.array.Audio45795_track_titles,
                    R.array.Audio45795_track_descriptions,
                    R.array.Audio45795_track_types);
                threadExpander.loadMode = LoadMode.AUTOMATIC;
                threadExpander.order = getShuffleMode();
                threadExpander.repeatMode = getRepeatMode();

                // Add owner name
                threadExpander.ownerClassName = this.getClass().getName();
                playlist = threadExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // It's currently loading; assume it's expandable
            if(savedInstanceState == null)
            {
                // We haven't been here before; ask the manager
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio45795_track_types,
                    R.array.Audio45795_track_files);
                // Only a fresh start asks; after recreation the saved flags stand.
                needRefresh = playlistExpandable;
            }

            if(Audio45795_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        // Remember the current rotation
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if(display != null) rotation = display.getRotation();

        // Apply default colors
        applyColors(-1);
    }

    /**
     * TRACK_INFO_DIALOG inflates a new view each time it is created and keeps it in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and OK or cancel clear showingTrackInfo.
     * GET_TRACK_INFO_DIALOG is an indeterminate spinner whose cancel stops the metadata task and
     * discards the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case TRACK_INFO_DIALOG:
            {
                // Show track info; inflate the dialog view
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info,
                    null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case GET_TRACK_INFO_DIALOG:
                // Open a progress dialog while getting track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel task as appropriate
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
        }

        // Return dialog
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareInMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefresh is set, and a spinner requested before
        // the menu existed starts now.
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressRequested) startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running metadata task; the bindings and receivers are released in onStop.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        Intent intent;
        boolean menuHandled = false;

        switch(menuitem.getItemId())
        {
            default:
                break;

            case R.id.refresh:
            {
                // Refresh playlist
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String eventDesc = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio45795");
                menuHandled = true;
                break;
            }

            case R.id.stop:
                // Stop button clicked
                if(audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                menuHandled = true;
                break;

            case R.id.share:
            {
                // Share button clicked
                String shareString = "";
                // A prepared service supplies the now-playing text and, when shareable, its item's
                // uri; otherwise the page's current item is described, and an empty result falls
                // back to the app name.
                if(audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        shareString = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if(item != null && item.hasShareableUri())
                    {
                        if(shareString.length() > 0) shareString += " ";
                        shareString += item.uri;
                    }
                }
                else
                {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        shareString = describeTrack(item);
                    }
                }

                if(shareString.length() == 0)
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                menuHandled = true;
                break;
            }

            case R.id.repeat_mode_all:
                // Repeat all
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    menuHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                // Do not repeat
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    menuHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat current
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    menuHandled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Sequential mode
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                // Random shuffle mode
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                // Scrolls to the track that the service plays or holds paused from this list.
                if(audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) &&
                    !audioService.isStopped() && playlist.getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuHandled = true;
                break;
        }

        return menuHandled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved each time the page pauses, so restoreListPosition can
        // return to it.
        saveListPosition();
        paused = false;
    }

    /**
     * Runs on every showDialog. For the details dialog it fills the title and the artist, album,
     * year, Shoutcast and description rows, hiding each row's heading, line and text when the
     * value is empty. For the progress dialog it starts the request for pendingItem: a live
     * stream's status, an asset's or file's metadata, or CallbackEmpty when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == TRACK_INFO_DIALOG)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                View v;
                TextView tv;

                // An empty title shows the track_has_no_title text instead.
                if((tv = (TextView) trackInfoView.findViewById(R.id.title_text)) != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

                v = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(v != null) v.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(v != null) v.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(v != null) v.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(v != null) v.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable so it happens after the
                        // dialog's layout; only a dialog with a description row restores it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(v != null) v.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }
            }
        }
        else if(id == GET_TRACK_INFO_DIALOG)
        {
            // Make sure item is valid
            AudioItem item = pendingItem;
            if(item != null)
            {
                // Get metadata
                if(item.type.isLiveStream())
                {   // Get metadata from shoutcast
                    // Make sure HTML for stream has changed
                    if(isHtmlChanged(item.uri))
                    {
                        pendingItem = item;

                        TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, item);
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        if(handler != null) handler.post(new ShowTrackInfoRunnable(this, item));
                    }
                }
                else
                {
                    // Get metadata from cache or file
                    pendingItem = item;

                    TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);

                    if(item.isAsset())
                    {
                        // Create the thread to execute the request
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;

                        try
                        {
                            // Get file descriptor
                            String path, folder;

                            path = item.uri;
                            // A dialog restored after a rotation comes before the page has its list again.
                            Playlist list = playlist != null ? playlist : Audio45795_PlaylistManager.getCurrentPlaylist();
                            folder = list != null ? list.folder : null;

                            if(folder != null && !"".equals(folder))
                            {
                                // The list's folder prefixes the asset path; for example folder
                                // audio and uri a.mp3 open audio/a.mp3.
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch(IOException e)
                        {
                            // A missing or unreadable asset clears the request and posts
                            // TrackInfoErrorRunnable, which replaces the progress dialog path.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            // Error getting track info
                            if(handler != null)
                            {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Error getting track info
                if(handler != null) handler.post(new CallbackEmpty(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes, OFF being the repeat
     * default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu submenu;

        if((item = menu.findItem(R.id.shuffle_mode)) != null)
        {
            if((submenu = item.getSubMenu()) != null)
            {
                PlaylistOrder order = getShuffleMode();
                int id = order == PlaylistOrder.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(id);
                if(item != null) item.setChecked(true);
            }
        }

        if((item = menu.findItem(R.id.repeat_mode)) != null)
        {
            if((submenu = item.getSubMenu()) != null)
            {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch(mode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                    case OFF:
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }

                item = submenu.findItem(id);
                if(item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from startSetRingtone; a grant sets that sound on pendingPermissionTrack,
     * while a denial or an empty result array, as when the request was interrupted, does nothing.
     * The pending values are cleared after every result, including unrelated ones.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case RINGTONE_PERMISSION_REQUEST:
                // See if we have permission; if so, proceed with setting the sound
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                // See if we have permission; if so, proceed with setting the sound
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSION_REQUEST:
                // See if we have permission; if so, proceed with setting the sound
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only an expandable list is refreshed: EXPANDED expands again, SAVED loads the file if at
     * most a day old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload playlist
        if(playlistExpandable)
        {
            AdLoader.resetState();

            PlaylistStatus status = Audio45795_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        paused = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is shown; otherwise none is
     * stored and onCreate restores 0. pendingItem is stored only while a request is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Persist track info data
        if(pendingItem != null)
            outState.putParcelable(AUDIO_GETTING_TRACK_INFO, pendingItem);
        outState.putString(AUDIO_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(AUDIO_SHOWING_INFO, showingTrackInfo);

        // Handle scroll position
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = null;
            if((scrollView = trackInfoView.findViewById(R.id.scrollview)) != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(AUDIO_SCROLL, trackInfoScrollY);
            }
        }

        // Save track info fields
        outState.putString(AUDIO_TITLE, trackInfoTitle);
        outState.putString(AUDIO_ALBUM, trackInfoAlbum);
        outState.putString(AUDIO_ARTIST, trackInfoArtist);
        outState.putString(AUDIO_YEAR, trackInfoYear);
        outState.putString(AUDIO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(AUDIO_DESCRIPTION, trackInfoDescription);

        // UI state
        outState.putBoolean(AUDIO_START_PROGRESS, progressRequested);
        outState.putBoolean(AUDIO_NEED_REFRESH, needRefresh);
        outState.putBoolean(AUDIO_IF_EXPANDABLE, playlistExpandable);
        outState.putString(AUDIO_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        // bindRequested is set before bindService, so another onStart before the connection
        // arrives does not bind twice; onServiceConnected later refreshes the controls.
        super.onStart();

        // Get player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if(!serviceBound && !bindRequested)
        {
            Intent intent;

            // Bind to the audio service
            bindRequested = true;
            int flags = Context.BIND_AUTO_CREATE;
            intent = new Intent("com.mivorio.dev380672.app382592.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev380672.app382592.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, flags);
        }

        // Start and bind the cache service; started, it outlives the page's unbinding while a
        // download goes on
        if(!cacheBound)
        {
            startService(new Intent("com.mivorio.dev380672.app382592.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receiver
        if(audioReceiver == null)
        {
            // Each receiver is created and registered only when absent, and onStop unregisters and
            // clears it, so it is registered once per visible period.
            IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app382592.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev380672.app382592.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev380672.app382592.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev380672.app382592.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev380672.app382592.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register ringtone receiver
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app382592.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev380672.app382592.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register playlist manager receiver
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Register audio cache receiver
        if(cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app382592.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Update the UI
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers and drops cached views, so
     * onStart can set everything up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save playlist if required
        if(playlistExpandable)
        {
            if(!Audio45795_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancel cache sync task
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if(serviceBound || bindRequested)
        {
            // Unbinding also when only bindRequested is set cancels a bind that has not connected
            // yet.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister local broadcast receivers
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if(cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear internal UI state
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
    {
        // The parameter shadows the field; -1 leaves the controls' background as it is, while the
        // dark colour goes to applyColors, where -1 means derive the text colour from the theme.
        if(primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout mcLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(mcLayout != null)
                mcLayout.setBackgroundColor(toolbarColor);
        }
        applyColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent
            intent)
        {
            // A track's cache state changed or the cache was loaded, so the rows show it anew.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }

    }

    /**
     * Ignores every broadcast while the service holds another list. STATE_CHANGED updates the
     * controls for Preparing, Stopped, Playing and Paused and redraws the rows; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context,
            Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrent = isCurrentPlaylistPlaying();
            if(!isCurrent) return;

            String text;

            if("com.mivorio.dev380672.app382592.broadcast.STATE_CHANGED".equals(action))
            {
                // Get state and player type
                String stateStr = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.STATE");
                intent.getIntExtra("com.mivorio.dev380672.app382592.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to hold a PlayerState name; a missing or unknown
                // name throws.
                switch(AudioService.PlayerState.valueOf(stateStr))
                {
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and resets the position before the track
                        // reports its own.
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // A stop turns a real title into an empty one but leaves the no_track text
                        // in place.
                        boolean hasTitle = statusText != null &&
                            !statusText.equals(getString(R.string.no_track));
                        if(hasTitle) setTrackTitle("");
                        break;

                    case Playing:
                        // Playing runs the full refresh, which also restarts the one-second
                        // progress loop.
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        if(blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev380672.app382592.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update progress bar position
                if(seekBar == null) return;

                int position = intent.getIntExtra("com.mivorio.dev380672.app382592.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else if("com.mivorio.dev380672.app382592.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update track title while playing a stream
                text = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a text arriving while the service is stopped
                // blanks a title currently shown.
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if("com.mivorio.dev380672.app382592.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev380672.app382592.broadcast.ERROR".equals(action))
            {
                // Show the error message as the track title
                if(null != (text = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.ERROR_MESSAGE")))
                    setTrackTitle(text);
            }
        }

    }

    /**
     * Adopts the lists the manager reports. isCurrent is taken before the swap: true when the
     * service is bound and holds no list or the page's previous list, and then the new list is
     * handed to the service again after the merge.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final Playlist svcPlaylist = audioService != null ?
                audioService.getPlaylist() : null;

            if("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Update adapter with playlist
                final boolean isCurrent = (audioService != null && (svcPlaylist == null ||
                    svcPlaylist.isSameList(playlist)));
                final RepeatMode repeat = getRepeatMode();
                final PlaylistOrder order = getShuffleMode();
                final Playlist ownedPlaylist =
                    Audio45795_PlaylistManager.getCurrentPlaylist();

                if(ownedPlaylist != null)
                {
                    playlist = ownedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    mergeIntoService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if(isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // The loaded path also refreshes the controls and the pause blink, which the
                    // expanded path leaves out.
                    updatePlaybackUi();

                    if(audioService != null && isCurrentPlaylistPlaying())
                    {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if(state == AudioService.PlayerState.Paused)
                        {
                            if(blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand playlist
                expandPlaylist();
            }
            else if("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Update adapter with expanded playlist
                final boolean isCurrent = (audioService != null && (svcPlaylist == null ||
                    svcPlaylist.isSameList(playlist)));
                final RepeatMode repeat = getRepeatMode();
                final PlaylistOrder order = getShuffleMode();
                final Playlist ownedPlaylist =
                    Audio45795_PlaylistManager.getCurrentPlaylist();

                if(ownedPlaylist != null)
                {
                    playlist = ownedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    mergeIntoService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops whether or not the manager had a list to give.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev380672.app382592.Audio45795.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.STATUS");
                if(stateStr != null)
                {
                    // valueOf needs a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                    // stopping the spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateStr);
                    switch(state)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if(!"com.mivorio.dev380672.app382592.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev380672.app382592.SetRingtoneService.ERROR".equals(action);
            }
        }

    }
}
