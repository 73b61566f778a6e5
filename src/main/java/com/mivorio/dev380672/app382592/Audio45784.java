/*
 * Shows a fixed playlist of audio tracks with transport, shuffle and repeat controls, and plays
 * them through a bound AudioService while AudioCacheService keeps downloaded copies. Commands go
 * out as intents and direct calls. Results come back as local broadcasts, which the inner
 * receivers turn into seek bar, title and row updates, and Audio45784_PlaylistManager reports its
 * loads and expansions the same way. The playlist field is the shared state: it is built in
 * onCreate or replaced by a manager result, then handed to the player, whose list it may become.
 * onStart binds both services and registers the receivers; onStop saves, cancels the cache sync,
 * unbinds and unregisters.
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

import com.mivorio.dev380672.app382592.Playlist.PlaylistOrder;
import com.mivorio.dev380672.app382592.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the adapter's listener for rows. A
 * tapped row ends in playTrack, and a long-pressed row builds a context menu whose choices arrive
 * in onContextItemSelected.
 */
public class Audio45784 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
 
    //region Constants
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	
	/**
	 * Action of the play intent that download-and-play wraps in a PendingIntent and hands to the
	 * cache service together with the download request.
	 */
	private static final String ACTION_PLAY = "com.mivorio.dev380672.app382592.audio.action.PLAY";
	
	/**
	 * Row index carried by every play intent built here, taken from the list cursor or from the
	 * chosen row.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev380672.app382592.extra.TRACK_INDEX";
	/**
	 * Each intent built here puts 0 under this key.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev380672.app382592.extra.PLAYER_TYPE";
	/**
	 * These three describe where a download-and-play request came from: the playlist id, the
	 * manager's action prefix, and the track title, which is added only when it is non-empty.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev380672.app382592.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev380672.app382592.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.mivorio.dev380672.app382592.extra.TITLE";
	/**
	 * Carries a PendingIntent that sends the manager's load request for FILE_NAME, packed inside
	 * the same play intent.
	 */
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev380672.app382592.extra.PLAYLIST_LOAD_INTENT";
	
	/**
	 * Keys in the getPrefs file. Each holds an enum constant name, written by setRepeatMode or
	 * setShuffleMode and parsed back with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Holds the first fully visible row. saveListPosition writes it and restoreListPosition reads
	 * it, in the activity's own getPreferences file rather than the getPrefs file.
	 */
	private static final String LIST_INDEX = "listIndex";
	
	/**
	 * Written next to the list index on each save: the list's player state name and its cursor
	 * index.
	 */
	private static final String STATE_PLAYING = "playerState";
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	
	/**
	 * The file the playlist manager loads from, saves to and expands into for this page.
	 */
	private static final String FILE_NAME = "Audio45784_playlist.json";
	/**
	 * When the cache service connects, it switches to CURRENT_CACHE_FILE_NAME, and mergeAndDelete
	 * is then called with this file.
	 */
	private static final String CACHE_FILE_NAME = "Audio45784_cache.dat";
	private static final String CURRENT_CACHE_FILE_NAME = "audio_cache.dat";
	
	/**
	 * Instance-state keys, written in onSaveInstanceState and read back in onCreate.
	 * KEY_GETTING_TRACK_INFO holds the item whose details were still being fetched, so its
	 * presence alone marks a fetch in progress.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	
	/**
	 * Values 1 to 3 do three jobs: context-menu group ids, pendingSoundType values and runtime
	 * permission request codes. onRequestPermissionsResult can therefore map a grant straight back
	 * to the sound type.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code of the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	//endregion
	
	//region Fields
	private static boolean firstStart = true;

	/**
	 * Label resource used for the app name in share text; it stays -1 until onCreate resolves it.
	 */
	int appLabelRes = -1;
	/**
	 * Hold a sound request while a confirmation dialog, permission prompt or settings screen is
	 * open. A value of -1 in both means nothing is pending, and they are reset once the request is
	 * carried out or refused.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing another toast behind it.
	 */
	private Toast toast = null;

	/**
	 * Static, so one checker serves every instance of this page.
	 */
	private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();
	/**
	 * Tints for the controls. applyToolbarColor replaces both, from the theme or from the toolbar
	 * swatch, and the shuffle and repeat icon updates read them later.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	
	/**
	 * serviceBinding is set when bindService is issued, and serviceBound once the connection
	 * arrives. onStop unbinds when either one is set, so a bind still pending at stop is also
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Null until the connection delivers it and again after onDestroy. onServiceDisconnected
	 * leaves it in place and clears only serviceBound.
	 */
	private AudioService audioService;

	/**
	 * True from the cache connection callback until onStop or a disconnect; onStart binds again
	 * only while it is false.
	 */
	private boolean cacheConnected;
	private AudioCacheService audioCacheService;
	
	/**
	 * Set in onCreate, before onStart registers any receiver that redraws its rows.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
    /**
     * All true here. Each one gates a context-menu entry, and shareInActionBar decides whether the
     * share action sits in the toolbar or is removed from the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * The list on screen. Once the player connects holding the same list, this field points at the
     * player's own instance, so cursor and state changes show on both sides.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheInterface pendingDownload;

    /**
     * Views looked up lazily and then cached. onStop drops trackTitleView and seekBar, so the next
     * refresh looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * rotation and compared with the no-track string to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * Which visibility the next blink tick applies.
     */
    private boolean titleVisible = false;
    // Blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
    	// Each tick shows or hides the current time and flips titleVisible; stopTitleBlink makes
    	// the view visible again when blinking ends.
    	public void run() {
    		if (currentTimeView != null) {
    			currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
    			titleVisible = !titleVisible;
    		}
    	}
    });

    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run
     * there, after the current callback returns.
     */
    private final Handler handler = new Handler();
    
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Non-null exactly while registered: onStart creates and registers each receiver, and onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * trackInfoView is the content of dialog 2. The trackInfo strings fill it in onPrepareDialog
	 * and survive rotation through the instance state.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are requested. It is non-null from the context-menu choice until the
	 * fetch ends or is cancelled.
	 */
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Uri of the stream whose status page last failed. Volatile, so writes made on one thread are
	 * visible on the others.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when a spinner is wanted before the refresh menu item exists; onCreateOptionsMenu starts
	 * the spinner once the item is there.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the menu keeps its refresh action. It is set for expandable lists, whose content the
	 * manager can rebuild.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
    /**
     * Whether the list is built by the playlist manager rather than synchronously in onCreate. It
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first row once list and player are both ready; it is cleared after one
     * attempt.
     */
    private boolean autoPlayFirst;
    /**
     * Row index from the AUTOPLAY_TRACK extra, or -1. It is consumed by whichever of
     * onServiceConnected or refreshList first sees both a list and a player.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Display rotation recorded in onCreate; it stays -1 if the display could not be read.
     */
    private int displayRotation = -1;
	//endregion

	//region Classes
    final class CacheSyncTask extends AsyncTask {
    	/**
    	 * Set by the cache connection right before execute. Through this reference the task reads
    	 * the playlist and both services from a background thread.
    	 */
    	Audio45784 activity;

		/**
		 * Walks every row on a background thread and reconciles each track's cache record with the
		 * file on disk and, when the player is bound, with what it is playing. Returns true if any
		 * record changed, which makes onPostExecute redraw the rows. Cancellation stops the walk
		 * between rows.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			boolean retval = false;
			
			// Without a list or the cache service there is nothing to reconcile, and returning
			// false skips the redraw.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return retval;
			}

			// Both settings are read once for the whole pass, so a settings change during the walk
			// takes effect on the next pass.
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
			
			if (activity.audioService != null) {				
				// isCurrentTrack is only trusted together with isCurrentList in the state checks
				// below, so a player busy with another list leaves this page's rows unmarked.
				boolean isCurrentList = activity.playlist.isSameList(activity.audioService.getPlaylist());
				AudioItem currentTrack = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
				
				int listCount = activity.playlist.size();
				
				for (int i = 0; i < listCount && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String trackId = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentTrack);
						
						// Sync the cache info for this track
						if (activity.audioCacheService.hasItem(trackId)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);

							// A record flagged as cached keeps the flag only if caching is on and
							// its file name points at an existing file. For example, turning
							// caching off clears the flag on every such record in the next pass,
							// and so does an empty file name.
							if (cacheItem.cached) {
								// The track is marked as cached
								
								boolean fileExists = false;
								
								if (!cacheEnabled || activity.audioCacheService == null) {
									fileExists = false;
								}
								else if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File tmp = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
									fileExists = tmp.exists();
								}

								if (!fileExists) {
									activity.audioCacheService.setItemFlag(trackId, false);
									retval = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// We think the track is cached.
								// Make sure cached data is there and correct
								
								boolean fileExists = false;
								
								if (!cacheEnabled || activity.audioCacheService == null) {
									fileExists = false;
								}
								else if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File tmp = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
									fileExists = tmp.exists();
								}

								// See if the file exists
								if (fileExists) {
									activity.audioCacheService.setItemFlag(trackId, true);
								}
								else {
									activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
								}
								retval = true;
							}

							// Make sure the queued state is correct
							CacheItem.CacheState state = cacheItem.state; 
							// With auto-download on, a queued track that is downloadable and not a
							// live stream is started here; this alone does not mark the pass as
							// changed.
							if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
								// Only downloadable tracks that are not live streams get downloaded
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Make sure the playing state is correct
								if (!isCurrentList || !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.STOPPED);
									retval = true;
								}
							}
						}

						// The player's current row takes its state from the player: STREAMING or
						// PLAYING while it plays, and PAUSED while it is paused. When the player
						// is stopped, the record is left as it is.
						if (isCurrentList && isCurrentTrack) {
							// This track is the one selected in the current playlist
							
							// Sync the state with the service
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.PLAYING);
								}
								retval = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.PAUSED);
								retval = true;
							}
						}
					}
				}
			}
			else {
				// No audioService
				
				int listCount = activity.playlist.size();
				
				// With no player bound, only the file checks run and no playing state is touched.
				for (int i = 0; i < listCount && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String trackId = item.uri;
						
						// Sync the cache info for this track
						if (activity.audioCacheService.hasItem(trackId)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);

							if (cacheItem.cached) {
								// The track is marked as cached
								
								boolean fileExists = false;
								
								if (!cacheEnabled || activity.audioCacheService == null) {
									fileExists = false;
								}
								else if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File tmp = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
									fileExists = tmp.exists();
								}

								if (!fileExists) {
									activity.audioCacheService.setItemFlag(trackId, false);
									retval = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// We think the track is cached.
								// Make sure cached data is there and correct
								
								boolean fileExists = false;
								
								if (!cacheEnabled || activity.audioCacheService == null) {
									fileExists = false;
								}
								else if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File tmp = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
									fileExists = tmp.exists();
								}

								// See if the file exists
								if (fileExists) {
									activity.audioCacheService.setItemFlag(trackId, true);
								}
								else {
									activity.audioCacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
								}
								retval = true;
							}
							
						}
					}
				}
				
			}
			
			return retval;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The result is the Boolean returned by doInBackground; a true result redraws every row.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean updateList = (Boolean)result;

			if (!isCancelled() && updateList && activity.recyclerView != null) {
		        RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
		        if (playlistAdapter != null) {
		        	playlistAdapter.notifyDataSetChanged();
		        }
			}
		}
    	
    }
    
	/**
	 * Registered in onStart for the two SetRingtoneService result actions; each branch matches one
	 * of them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev380672.app382592.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev380672.app382592.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into list updates. A loaded or expanded list
	 * replaces the playlist field, a list that was not loaded triggers an expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // same is true only when the player is bound and holds either no list or the same
            // list; an unbound player gives false.
            if ("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	boolean same = true;
            	if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))) {
            		same = false;
            	}

        		// Modes are read before the list is replaced. While preferences are available they
        		// come from there, so the new list takes the user's saved modes over whatever it
        		// carried.
        		RepeatMode repeatMode = getRepeatMode();
        		PlaylistOrder shuffleMode = getShuffleMode();

            	// The manager keeps the finished list in a static slot, which is read here.
            	Playlist newPlaylist = Audio45784_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.order = shuffleMode;
            		
            		// syncServicePlaylist carries the player's cursor and state over to the new
            		// list. When same is true, the list is handed over again and the player's
            		// error count reset.
            		syncServicePlaylist(playlist);

            		refreshList();
            		
        			// Make sure the shuffle and repeat icons are correct
        			updateShuffleIcon(getShuffleMode());
        			updateRepeatIcon(getRepeatMode());
            		
            		// A loaded list is written back at once; savePlaylist also stores it as the
            		// manager's current list.
            		savePlaylist();

                	if (same) {
                		audioService.setPlaylist(playlist);
                		audioService.errorCount = 0;
                	}
            		
        			// If the player is paused on this list, the time starts blinking again.
        			refreshPlayerUi();
            		if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            			if (titleBlinker != null) {
            				titleBlinker.start();
            			}
            		}
            	}
            }
            else if ("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// Nothing usable was loaded, so the list is rebuilt from the resource arrays.
            	expandPlaylist();
            }
            else if ("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Handled like a loaded list, except there is no save here, since expandPlaylist
            	// asks the manager to save after expanding. The refresh spinner stops even when no
            	// list arrived.
            	boolean same = true;
            	if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))) {
            		same = false;
            	}

        		RepeatMode repeatMode = getRepeatMode();
        		PlaylistOrder shuffleMode = getShuffleMode();

            	Playlist newPlaylist = Audio45784_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.order = shuffleMode;
            		
            		syncServicePlaylist(playlist);

            		refreshList();
            		
        			// Make sure the shuffle and repeat icons are correct
        			updateShuffleIcon(getShuffleMode());
        			updateRepeatIcon(getRepeatMode());

                	if (same) {
                		audioService.setPlaylist(playlist);
                		audioService.errorCount = 0;
                	}
            	}
            	
            	stopRefreshSpinner();
            }
            else if ("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The status extra must name a PlaylistStatus constant, or valueOf throws. Only
            	// ERROR_EXPANDING has an effect, and it stops the spinner.
            	String status = intent.getStringExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.STATUS");
            	if (status != null) {
            		PlaylistStatus ps = PlaylistStatus.valueOf(status);
            		switch (ps) {
            		case ERROR_EXPANDING:
            			stopRefreshSpinner();
            			break;
            		default:
            			break;
            		}
            	}
            }
            
        }
    }
	
	/**
	 * Registered in onStart for the cache's STATUS_CHANGE and LOADED broadcasts. recyclerView is
	 * set in onCreate, which runs before that.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed or the cache was loaded, so the rows show it anew.
            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
            if (playlistAdapter != null) {
            	playlistAdapter.notifyDataSetChanged();
            }
        }
	}
	
    /**
     * Maps player broadcasts onto the transport controls and rows, but only while the player holds
     * this page's list. Playback started from another list therefore leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
            	return;
            }
            
            if ("com.mivorio.dev380672.app382592.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The STATE extra must be a PlayerState constant name; a null or unknown value
                // makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
        		// Paused shows the play button and blinks the time, while Playing rebuilds the
        		// player UI and stops the blink.
        		case Paused:
        			updatePlayPauseButtons(false);
        			if (titleBlinker != null) {
        				titleBlinker.start();
        			}
        			break;
        		
        		case Playing:
        			refreshPlayerUi();

        			updatePlayPauseButtons(true);
        			stopTitleBlink();
        			break;

        		// Preparing shows the pause button and the now-playing text, and resets the bar
        		// and time to zero before the new track reports a position.
        		case Preparing:
                    if (audioService != null) {
            			setTrackTitle(audioService.getNowPlayingText());
                    }
        			updatePlayPauseButtons(true);
        			stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
        			break;
        		
        		// The bar may have been dropped by onStop, so it is looked up again. The title is
        		// cleared only when it shows something other than the no-track text.
        		case Stopped:
        			if (seekBar == null) {
        				seekBar = (SeekBar) findViewById(R.id.seekbar);
        			}
        			if (seekBar != null) {
        				seekBar.setProgress(0);
        			}
        			setCurrentTimeText("0:00");
        			updatePlayPauseButtons(false);
        			stopTitleBlink();
        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
        				// Get rid of the now-playing text when stopped
        				setTrackTitle("");
        			}
        			break;

        		default:
        			break;
                }

        		// Every state change redraws the rows, so the row marked as playing follows the
        		// player.
        		RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                  if (playlistAdapter != null) {
                	  playlistAdapter.notifyDataSetChanged();
                  }
            }
            else if ("com.mivorio.dev380672.app382592.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the bar's maximum, which refreshPlayerUi
                // sets from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev380672.app382592.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev380672.app382592.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// An empty or missing text becomes the no-track string. Otherwise, with the player
            	// stopped and the title showing anything but the no-track text, the title is
            	// cleared instead. For example, a text broadcast that arrives while the player is
            	// stopped leaves the title blank.
            	CharSequence nowPlayingText = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.NOW_PLAYING_TEXT");
            	String text = null;
            	if (nowPlayingText == null || nowPlayingText.length() == 0) {
            		text = getString(R.string.no_track);
            	}
            	else {
            		text = nowPlayingText.toString();
            		if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
            			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            				// Get rid of the now-playing text when stopped
                			text = "";
            			}
            		}
            	}

            	setTrackTitle(text);
            }
            else if ("com.mivorio.dev380672.app382592.broadcast.ERROR".equals(action)) {
            	// A null message is ignored; any other error text replaces the title.
            	String errorText = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.ERROR_MESSAGE");
            	if (errorText != null) {
            		setTrackTitle(errorText);
            	}
            }
        }
    }
    
	/**
	 * Binding callbacks for the player. The binder is a ServiceBinder whose serviceRef yields the
	 * AudioService.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            // The controls are refreshed as soon as the player arrives, before the lists are
            // reconciled below.
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
    			if (titleBlinker != null) {
    				titleBlinker.start();
    			}
    		}
            
            // Three cases. If the player holds this same list, this page adopts the player's
            // instance and points the adapter at it. If the player has no list or an empty one, it
            // gets ours. If it holds another list, that list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                		// This will explicitly update the player state with the service
                    	playlist = servicePlaylist;
                    	audioService.errorCount = 0;
						audioService.setAutoResume(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
                	}
                }
                else {
                	// The service has no list yet, so give it ours
                	audioService.setPlaylist(playlist);
                	audioService.errorCount = 0;
                	audioService.setAutoResume(false);
                }

                // See if we should automatically play now
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
            }
            
            // The icons are set even without a list, from the saved modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps pointing at the old object until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

	/**
	 * Binding callbacks for the cache. Each connection switches to the current cache file, calls
	 * mergeAndDelete on the older file and starts a fresh sync pass, which onStop cancels.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
		    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		    cacheConnected = true;
		    
		    audioCacheService.switchCache(CURRENT_CACHE_FILE_NAME);
		    audioCacheService.mergeAndDelete(CACHE_FILE_NAME);
		    cacheSyncTask = new CacheSyncTask();
		    cacheSyncTask.activity = Audio45784.this;
		    cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            // The binding is gone, so the next onStart binds again, and any pending download is
            // forgotten.
            cacheConnected = false;
            pendingDownload = null;
        }
    };
	
	//endregion
	
	//region Overridden
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Dispatches on the view id. Each branch returns, and an id without a branch is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
	
			int id = view.getId();
			// Hands this list to the player, then starts playback at the list's cursor, or at row
			// 0 when there is no list. While the player is unbound the tap does nothing.
			if (id == R.id.play) {
			    if (audioService != null) {
				    audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			    	int index = 0;
					if (playlist != null) {
			    		index = playlist.getCurrentIndex();
					}
					intent.putExtra(EXTRA_TRACK_INDEX, index);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio45784");
			    }
		        
				return;
			}
			
			// Pause and stop are sent as intents to the player, which must be bound so its action
			// names can be read.
			if (id == R.id.pause) {
		    	if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    	startService(intent);
		    	}

				return;
			}

			if (id == R.id.stop) {
		    	if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    	startService(intent);
		    	}

				return;
			}

			// Next and previous go to the player only when it holds this list. Otherwise only the
			// list's cursor moves and the rows redraw, and nothing plays.
			if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.TrackAdvance.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				return;
			}

			if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
					}
					else {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				return;
			}
			
			// Toggles between the two orders, saving the choice and showing a toast.
			if (id == R.id.indicator_shuffle) {
				PlaylistOrder order = getShuffleMode();
				if (order == PlaylistOrder.SEQUENTIAL) {
					order = PlaylistOrder.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(order, message);
				}
				else {
					order = PlaylistOrder.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(order, message);
				}

				return;
			}

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving and announcing each step.
			if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				String message;
				switch (mode) {
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;
					
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;
					
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;

				default:
					break;
				}

				return;
			}
		}
	}
	
    /**
     * The group id chosen in onCreateTrackMenu selects the action, and the item id carries the row
     * index. Handled groups return true; an item id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int id = aItem.getItemId();
        if (id != -1) {
            int group = aItem.getGroupId();
            switch (group) {
                // Each sound type first needs the system write-settings right. Without it,
                // requestWriteSettings asks the user, and onActivityResult continues the request.
                case REQUEST_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_RINGTONE, id);
                        }
                        else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, id);
                        }
                    }
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                        }
                        else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_ALARM_SOUND, id);
                        }
                        else {
                            requestWriteSettings(REQUEST_SET_ALARM_SOUND, id);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        
                        if (playlist != null) {
	                        AudioItem item = playlist.getItem(id);
	                        if (item != null) {
	                            // The share text is built from the row's title, details and
	                            // shareable uri; an empty result falls back to the app name.
	                            String text = getNowPlayingText(item);
	                            
	                            if (text.length() == 0) {
	                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
	                            }
	
	                            intent = new Intent(Intent.ACTION_SEND);
	                            intent.setType("text/plain");
	                            intent.putExtra(Intent.EXTRA_TEXT, text);
	                        }
	                        else {
	                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                        }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // The item is stored for onPrepareDialog, which starts the fetch when
                            // dialog 3 is shown.
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download, then play the downloaded file
                	if (playlist != null) {
	                	AudioItem item = playlist.getItem(id);
	                	// Only downloadable tracks that are not live streams qualify. The play
	                	// request is built first and handed to the cache together with the
	                	// download.
	                	if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
	                		// A fresh request code for each PendingIntent keeps one download's
	                		// play intent from replacing another's. PendingIntents with equal
	                		// intents and equal request codes are the same object.
	                		int requestCode = RequestCodes.next();
	                		
	                		Playlist pList = playlist;
	                		String pTitle = item.title;
	            			
	                		Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
	                		playIntent.putExtra(EXTRA_TRACK_INDEX, id);
	                		playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
	                		if (pList != null) {
	                			playIntent.putExtra(EXTRA_PLAYLIST_ID, pList.id);
	                		}
	                		playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio45784_PlaylistManager.getActionPrefix());
	                		if (pTitle != null && !pTitle.isEmpty()) {
	                			playIntent.putExtra(EXTRA_TITLE, pTitle);
	                		}
	                		
	                		Intent playlistLoadIntent = Audio45784_PlaylistManager.createLoadIntent(this, FILE_NAME);
	                		// The load request for FILE_NAME travels inside the play intent as a
	                		// PendingIntent of its own.
	                		PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
	                		playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, playlistLoadPendingIntent);

	                		PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	                		if (playPendingIntent != null) {
				                // When the cache service is bound it is called directly. When it
				                // is not, the service is started with a DOWNLOAD intent carrying
				                // the same uri, autoplay flag and play intent.
				                if (audioCacheService != null) {
				                    audioCacheService.download(item.uri, false, true, playPendingIntent);
				                }
				                else {
									Intent downloadIntent = new Intent("com.mivorio.dev380672.app382592.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
				                }

				                getEventName();
				                getActivityTitleForAnalytics();
				                Analytics.logEvent("Audio", "Play", "Audio45784");
	                		}
	                		else {
	    						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                		}
	                	}
                	}
                	break;
                    
                case 12:
                    // Queue the item for download
                	if (playlist != null) {
                		AudioItem item = playlist.getItem(id);
                		// Queued the same way as download-and-play, but without a play intent: a
                		// direct call when the cache service is bound, a DOWNLOAD intent
                		// otherwise.
                		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                			if (audioCacheService == null) {
                    			Intent downloadIntent = new Intent("com.mivorio.dev380672.app382592.AudioCache.action.DOWNLOAD", null, 
                    					getApplicationContext(), AudioCacheService.class);
                    			downloadIntent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", item.uri);
                    			downloadIntent.putExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY", false);
                    			startService(downloadIntent);
                			}
                			else {
                				audioCacheService.downloadFile(item.uri);
                			}
                		}
                	}
                    break;

                case 13:
                	// Removing a track from the queue needs the bound cache service; while it is
                	// unbound, the choice does nothing.
                	if (playlist != null && audioCacheService != null) {
                		AudioItem item = playlist.getItem(id);
                		if (item != null) {
                			audioCacheService.cancelDownload(item.uri);
                		}
                	}
                	break;
                    
                case 14:
                case 15:
                	// Groups 14 and 15 both play the row and log the same event.
                	playTrack(id);

                	getEventName();
                	getActivityTitleForAnalytics();
                	Analytics.logEvent("Audio", "Play", "Audio45784");
                    break;
                	
                case 16:
                    // Pause playback of this track
                	if (audioService != null && playlist != null
                			&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                		// Acts only when this row is the player's current track in this list;
                		// pausing any other row does nothing.
                		audioService.errorCount = 0;
            			audioService.setAutoResume(false);
                				
                    	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    	startService(intent);
                	}
                	break;
                	
                case 17:
                    // Stop playback of this track
                	if (audioService != null && playlist != null
                			&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                		// Stop follows the same rule as pause and applies only to the player's
                		// current row of this list.
                		audioService.errorCount = 0;
                		audioService.setAutoResume(false);
                			
                    	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    	startService(intent);
                	}
                	break;
                	
                case 18:
                    // Reset the playback position
                	if (audioService != null && playlist != null) {
                		// Both paths record size 0 for the row's uri in the cache, but only the
                		// player's current row is also sought to position 0. The rows redraw only
                		// if something changed.
                		boolean changed = false;
                		if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                			audioService.errorCount = 0;
            				audioService.setAutoResume(false);
		                	audioService.seekTo(0);
		                	if (audioCacheService != null) {
		                		audioCacheService.setItemSize(playlist.getItemUri(id), 0);
		                	}
		                	changed = true;
                		}
                		else if (audioCacheService != null) {
                			audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                			changed = true;
                		}

                		if (changed) {
                			RecyclerView.Adapter adapter = recyclerView.getAdapter();
                			if (adapter != null) {
                				adapter.notifyDataSetChanged();
                			}
                		}
                	}
                	break;

                case 19:
                    // Delete the downloaded file
                	if (playlist != null) {
                		AudioItem item = playlist.getItem(id);
                		if (item != null) {
                			// Deletion goes through a direct call when the cache service is bound,
                			// or otherwise through a DELETE intent that starts it.
                			if (audioCacheService == null) {
                    			Intent deleteIntent = new Intent("com.mivorio.dev380672.app382592.AudioCache.action.DELETE", null, 
                    					getApplicationContext(), AudioCacheService.class);
                    			deleteIntent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", item.uri);
                    			startService(deleteIntent);
                			}
                			else {
                				audioCacheService.deleteDownload(item.uri);
                			}
                		}
                	}
                	break;

                default:
                    return super.onContextItemSelected(aItem);
            }
            
            return true;
        }
    	
        return super.onContextItemSelected(aItem);
    }
    
	/**
	 * Builds the control bar and the list, restores dialog and title state after rotation, then
	 * obtains the playlist. It comes either synchronously from resource arrays or through the
	 * playlist manager, whose answer arrives by broadcast.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
		setToolbarTitle(R.string.Audio45784_activity_title);
		
		// The control bar is a ViewStub inflated with music_controls; if inflation yields nothing,
		// the stub is hidden.
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID lets the inflated view keep the id its own layout
			// gives it. onToolbarSwatchReady later looks up R.id.music_controls.
			controlStub.setInflatedId(View.NO_ID);
			View controlView = controlStub.inflate();
			if (controlView == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		
		// A layout may lack any of these buttons, so each one is wired only when found.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // can skip relaying itself out.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }

        // Set when a details fetch was under way at rotation. Like showingTrackInfo, it makes
        // onCreate pass a max age of 0 to loadPlaylist.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
        	lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

        	// The parcelable is present only when onSaveInstanceState found a pending item.
        	trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
        	if (trackInfoItem != null) {
        		gettingTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
        	trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
        	trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
        	trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
        	trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
        	trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
        	trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
        	statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
        	// The restored status text is shown at once, before the player connects.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}

        	startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
        	needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
        	playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }
        
        Intent intent = getIntent();
        if (intent != null) {
        	// Each creation reads the autoplay row again, and autoPlayFirst starts off.
        	autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is already loading or expanding, as after a rotation during a refresh, no
        // second request is started.
        if (!Audio45784_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio45784_track_types, R.array.Audio45784_track_files);
        	// Expandable lists are loaded by the playlist manager, with the result arriving as a
        	// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        	if (playlistExpandable) {
            	// Have the playlist manager load it
        		needRefreshAction = true;

            	// Only allow a cached list of any age while the track info dialog is involved
            	loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
        	}
        	else {
            	// Create the list synchronously
    			Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    			// A list that is not expandable is built here from four resource arrays with the
    			// saved modes, then shown straight away.
    			playlistExpander.playlistId = "Audio45784/playlist_0";
    			playlistExpander = playlistExpander.fromResources(this, 
        				R.array.Audio45784_track_files, R.array.Audio45784_track_titles, 
        				R.array.Audio45784_track_descriptions, R.array.Audio45784_track_types);
    			playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    			playlistExpander.order = getShuffleMode();
    			playlistExpander.repeatMode = getRepeatMode();
    			playlistExpander.ownerClassName = this.getClass().getName();
    			playlist = playlistExpander.build();

    			refreshList();
        	}
        }
        else {
        	// Only a first creation computes the flags here; a recreated page keeps the values
        	// restored above.
        	if (savedInstanceState == null) {
            	playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio45784_track_types, R.array.Audio45784_track_files);
        	}

        	// An expansion that is already running gets its spinner back.
        	if (Audio45784_PlaylistManager.isExpanding(this)) {
        		startRefreshSpinner();
        	}
        }
        
        // The volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        // Remember the current rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The display may be null, which leaves the rotation at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the tint from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }
 
    /**
     * Managed dialogs: the activity builds each id once and calls onPrepareDialog on every show,
     * until removeDialog discards it. Id 2 shows the details, and id 3 shows a progress dialog
     * while they are fetched.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog retval = null;
        LayoutInflater inflater;
    	
        switch (id) {
        case 2:
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
    		    .setTitle(R.string.track_info_dialog_title)
    		    .setView(trackInfoView)
    	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
    	        	// OK and cancel both clear showingTrackInfo, which is saved with the instance
    	        	// state and gates the field filling in onPrepareDialog.
    	        	public void onClick(DialogInterface dialog, int which) {
    	        		showingTrackInfo = false;
    	            }
    	        })
    	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
    	        });
            retval = builder.create();
            
        	break;
    	
        case 3:
        	{
	            ProgressDialog dlg = new ProgressDialog(this);
	            retval = dlg;
	            dlg.setMessage(getString(R.string.getting_track_info));
	            dlg.setIndeterminate(true);
	            // Cancelling the progress dialog interrupts the fetch and removes dialog 3, so the
	            // next request builds a fresh one. With no task running, it does nothing.
	            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface aDialog) {
						if (trackInfoTask != null) {
							// aborting
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
	            });
        	}
            break;
        
        default:
        	retval = super.onCreateDialog(id);
    		break;
        }
        
        return retval;
    }
    
    /**
     * The share action is shown in the toolbar or removed, and the refresh action is kept only
     * when needed. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareInActionBar) {
	        MenuItem share = menu.findItem(R.id.share);
	        if (share != null) {
	            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (share != null) {
    	            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		share.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
        	// The item is kept so the spinner helpers can swap its action view later.
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
        		startRefreshSpinner();
        	}
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
        
	}
	
	/**
	 * Cancels a running details fetch with interruption and drops the player reference; the
	 * bindings were already released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
    /**
     * Returns true for the items handled here. The shuffle items leave handled false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            handled = true;
            // Scrolls to the track that the service plays or holds paused from this list.
            if (isPlayingThisPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
            	layoutManager.scrollToPosition(playlist.getCurrentIndex());
            }
            else {
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

        // The scroll position is saved first, so refreshList restores it when the expanded list
        // arrives.
        case R.id.refresh:
        	{
        		handled = true;

            	saveListPosition();

                // Manually triggered by the refresh button
                expandPlaylist();
                
        		getEventName();
        		getActivityTitleForAnalytics();
        		Analytics.logEvent("Audio", "Refresh", "Audio45784");
        	}
        	break;
            
        // Repeat choices apply only when a list exists; otherwise the item goes to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) { 
            	handled = true;
            	
        		RepeatMode mode = RepeatMode.ALL_TRACKS;
            	setRepeatMode(mode, null);
            }
            break;
                
        case R.id.repeat_mode_off:
            if (playlist != null) { 
            	handled = true;
            	
        		RepeatMode mode = RepeatMode.OFF;
            	setRepeatMode(mode, null);
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) { 
            	handled = true;
            	
        		RepeatMode mode = RepeatMode.ONE_TRACK;
            	setRepeatMode(mode, null);
            }
            break;
                
        case R.id.share:
            handled = true;

            String text = "";
            // With a prepared player, the text comes from its now-playing title unless that is the
            // no-track text, followed by the current item's uri when shareable. Otherwise
            // getNowPlayingText describes the list's current row. An empty text falls back to the
            // app name.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                }
                
            	AudioItem currentItem = audioService.getCurrentItem();
            	if (currentItem != null && currentItem.hasShareableUri()) {
            		if (text.length() > 0) {
            			text += " ";
            		}
            		text += currentItem.uri;
            	}
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                	AudioItem currentItem = playlist.getCurrentItem();
                	text = getNowPlayingText(currentItem);
                }
            }

            if (text.length() == 0) {
            	String appName = AppInfo.getAppName(this, appLabelRes);
                text = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        
        case R.id.shuffle_mode_on:
        	PlaylistOrder order = PlaylistOrder.SHUFFLE;
        	setShuffleMode(order, null);
            break;
            
        case R.id.shuffle_mode_off:
        	order = PlaylistOrder.SEQUENTIAL;
        	setShuffleMode(order, null);
        	break;
        	
        case R.id.stop:
        	handled = true;
        	
	    	if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    	startService(stopIntent);
	    	}
        	break;
        	
        default:
        	break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onPause() {
		super.onPause();
		
		saveListPosition();
		retainingConfig = false;
	}
	
	/**
	 * Id 2 fills the details view from the trackInfo fields, and id 3 starts fetching details for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Show the track details
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				
				// An empty title shows the no-title string. Each of the five optional sections
				// below shows its heading, rule and text together, or hides all three when its
				// value is empty or null.
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, restoring the offset saved
							// at rotation, or 0 for new details.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// A null item skips every fetch and ends with the dialog being removed below.
			final AudioItem item = trackInfoItem;

			if (item != null) {
        		// A live stream has its status page fetched, unless the same uri failed last time.
        		if (item.type.isLiveStream()) {
        			// Get the metadata from the server
        			if (isNewHtml(item.uri)) {
        				trackInfoItem = item;
        				StreamMetadataTask task = new StreamMetadataTask(new Audio45784_StreamInfoCallback(this, item));
        				trackInfoTask = task;
        				task.execute(new String[] { item.uri });
        				return;
        			}

        			// A stream whose status page was bad is not asked again.
        			if (handler != null) {
        				handler.post(new Audio45784_ShowTrackInfoRunnable(this, item));
        			}
        			return;
        		}

        		// Get the metadata from the local file
        		trackInfoItem = item;
        		Audio45784_MetadataCallback listener = new Audio45784_MetadataCallback(this, item);

        		// Assets are opened as file descriptors relative to the list's folder. For
        		// example, folder music and uri one.mp3 give music/one.mp3; with no folder, the
        		// uri is used as it is.
        		if (item.isAsset()) {
        			AssetMetadataTask task = new AssetMetadataTask(listener);
        			trackInfoTask = task;
            		try {
						String assetPath = item.uri;
						// A dialog restored after a rotation comes before the page has its list again.
						Playlist list = playlist != null ? playlist : Audio45784_PlaylistManager.getCurrentPlaylist();
						String path = list != null ? list.folder : null;
						if (path != null && !"".equals(path)) {
							assetPath = path + "/" + assetPath;
						}
						
						AssetFileDescriptor fd = getAssets().openFd(assetPath);
	        			task.execute(new AssetFileDescriptor[] { fd });
    				} 
            		catch (IOException e) {
        				// openFd throws when the asset cannot be opened as a descriptor; the
        				// progress dialog then closes with a message.
        				e.printStackTrace();

        				trackInfoTask = null;
        				trackInfoItem = null;
	                    
        				if (handler != null) {
	            			handler.post(new Audio45784_TrackInfoErrorRunnable(this));
	            		}
    				}
        			return;
        		}

        		// Any other item is read from its uri by a file metadata task.
        		FileMetadataTask task = new FileMetadataTask(listener);
        		trackInfoTask = task;
        		task.execute(new String[] { item.uri });
        		return;
            }

			// There is no item to fetch for, so the removal is posted and runs after showDialog
			// has finished.
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the radio items that match the current shuffle and repeat modes each time the menu
	 * opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu sub = shuffle.getSubMenu();
			if (sub != null) {
				int newId = getShuffleMode() == PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = sub.findItem(newId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu sub = repeat.getSubMenu();
			if (sub != null) {
				RepeatMode repeatMode = getRepeatMode();
				int newId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					newId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					newId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem item = sub.findItem(newId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code equals the sound type, because setSoundWithPermission requests with it. A
	 * grant sets the pending row as that sound. Any result, including codes passed to the
	 * superclass, clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case REQUEST_SET_RINGTONE: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	        }
	        break;

            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
        }
        
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Back from the write-settings screen. With the right granted, the pending request resumes
	 * with the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			}
			else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Expandable lists are refreshed on return. An expanded list is expanded again, and a saved
	 * one is reloaded with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.resetState();

			PlaylistStatus status = Audio45784_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
	        	loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks a configuration change that retains this instance; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset is read from the live view only while the details are on screen; otherwise
	 * no offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
		
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	/**
	 * Binds the player once, with serviceBinding blocking a second bind while one is pending. It
	 * then starts and binds the cache, registers the four receivers once each and refreshes the
	 * controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Initialize the preferences
		playerType = PodcastPreferences.getPlayerType(this);
		
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	
        	// The bind intent carries the START action and the player type 0.
        	Intent intent = new Intent("com.mivorio.dev380672.app382592.audio.action.START", null, this, AudioService.class);
        	intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected) {
        	// Started as well as bound, so a download goes on after the page unbinds.
        	startService(new Intent("com.mivorio.dev380672.app382592.AudioCache.action.START", null, this, AudioCacheService.class));
        	bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            // The player broadcasts this page listens to, routed to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app382592.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev380672.app382592.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev380672.app382592.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev380672.app382592.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev380672.app382592.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
    			broadcastManager.registerReceiver(audioServiceReceiver, filter);
    		}
        }

        if (setRingtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app382592.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.mivorio.dev380672.app382592.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null) {
    			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    		}
        }

        if (playlistManagerReceiver == null) {
            // All five manager results, each handled in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
    			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    		}
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev380672.app382592.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        refreshPlayerUi();
	}
	
	/**
	 * An expandable list is saved unless the manager is already saving or expanding. Then the sync
	 * task is cancelled, both services are unbound, every receiver is unregistered and the cached
	 * views are dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio45784_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) { 
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding) {
        	unbindService(audioServiceConnection);
        	serviceBound = false;
        	serviceBinding = false;
		}
		if (cacheConnected) {
        	unbindService(cacheServiceConnection);
        	cacheConnected = false;
		}

		if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

		// Dropping the title view makes the next refreshPlayerUi take the title from the player
		// again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	 
	/**
	 * A primary value of -1 means no swatch. Otherwise it becomes the control bar's background,
	 * and the secondary swatch colour tints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int aPrimaryColor, int aSecondaryColor) {
		
		if (aPrimaryColor != -1) {
			toolbarColor = aPrimaryColor;
			
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

        applyToolbarColor(aSecondaryColor);
	}

	/**
	 * Called for a tapped row; negative indexes are ignored.
	 */
	@Override
	public final void showTrack(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio45784");
	}

	/**
	 * The group id of each entry names its action and the item id carries the row, which
	 * onContextItemSelected reads back. Nothing is added for an index outside the list.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only when hasTelephony reports a phone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(REQUEST_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(REQUEST_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(REQUEST_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// Downloads are offered by the track's cache state; a live stream has neither a file nor a position.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream() && CacheSettings.isCacheEnabled()) {
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				// A track that is queued or downloading offers removal, a cached one offers
				// deletion, and any other offers both download choices.
				if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, index, 0, R.string.audio_context_menu_remove_from_queue);
				}
				else if (cacheItem.cached) {
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				}
				else {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}
			if (item != null && !item.type.isLiveStream()) {
				menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio45784_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	//endregion

	//region Helpers
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the pending request, then on the handler's thread closes the progress dialog,
		// builds the detail fields from the stream info and opens dialog 2.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String sc = "";

					// A null info, or the very instance returned by ShoutcastInfo.empty(), means
					// there is no stream data; only the title and description are shown then.
					if (info != null && info != ShoutcastInfo.empty()) {
						// We have an item and a data structure to display
						String newline = System.getProperty("line.separator");

						// A song title from the stream is added under the track title, after a
						// blank line.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// The shoutcast section lists the online state (online for a nonzero
						// serverStatus), current and unique listeners, peak, maximum and bitrate,
						// one per line.
						sc = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						sc += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
						sc += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
						sc += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
						sc += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						// No shoutcast data, so display the info we have about the track
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = sc;
    				// Stream details carry no tags, so those fields are blanked and their sections
    				// hidden.
    				trackInfoArtist = "";
    				trackInfoAlbum = "";
    				trackInfoYear = "";
        			trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
        			
        			showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	// Used by the metadata callbacks Audio45784_MetadataCallback and
	// Audio45784_ShowTrackInfoRunnable: the request is over, the details dialog opens at the top
	// and is built again with the new fields.
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The next details open at the top.
	 */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Discards dialog 2, so the next showDialog builds it afresh and onPrepareDialog fills in the
	 * new fields.
	 */
	void refreshTrackInfoViews() {
		removeDialog(2);
	}

	// Carries the service's playback state over to a reloaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Runs only with a bound player. If the player's list does not match this page's list, it
		// must still be the same list as the new one, or the new list is not handed over. The
		// cursor is then taken from the player's list, or found by item and then by uri in the new
		// list. For example, a player list with no cursor whose current item sits at row 5 of the
		// new list puts the new cursor at 5.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				if (!current.matches(playlist)) {
					if (!current.isSameList(newPlaylist)) {
						return;
					}

					int curIndex = current.getCurrentIndex();
					if (curIndex == -1 || !AudioItem.areSame(current.getItem(curIndex), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							curIndex = newPlaylist.indexOf(curItem);
							if (curIndex == -1) {
								curIndex = newPlaylist.indexOfUri(curItem.uri);
							}
						}
						else {
							curIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}
				// The player's state is copied onto the new list, so the rows show it.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	
	/**
	 * Shuffle on is tinted with the primary colour; off restores the plain icon with the secondary
	 * colour.
	 */
	private void updateShuffleIcon(PlaylistOrder mode) {
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
        	case SHUFFLE:
        		view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        		break;
        		
        	case SEQUENTIAL:
			default:
        		view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the order to this list and to the player's list, saves it, and shows the message if
	 * one is given. The player's list is reshuffled only when it does not share its order with
	 * this list.
	 */
	private void setShuffleMode(PlaylistOrder mode, String message) {
		if (playlist != null) {
			playlist.order = mode;
	    	if (mode == PlaylistOrder.SHUFFLE) {
	    		playlist.shuffle();
	    	}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = mode;
	    	if (mode == PlaylistOrder.SHUFFLE) {
	    		if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
	    			servicePlaylist.shuffle();
	    		}
	    	}
		}
		
    	updateShuffleIcon(mode);
    	
        // commit writes synchronously, so the mode is stored before any later read of the
        // preference.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
        		editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
        	showToast(message);
        }
	}
	
	/**
	 * Off and all-tracks share the same repeat icon and differ only by tint, while one-track has
	 * its own icon.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			default:
        	case OFF:
        		view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        		break;

        	case ONE_TRACK:
        		view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
        		view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
        		view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The player gets the mode first, then this list; the icon, the preference and the toast
	 * follow.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
    	updateRepeatIcon(mode);
    	
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
        		editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
        	showToast(message);
        }
	}
	
	/**
	 * The play and pause buttons swap, so one is visible at a time; playing counts only while the
	 * player holds this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null or empty message shows nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	
	    	if (toast != null) {
	    		toast.setText(message);
	    		toast.show();
	    	}
		}
	}

	/**
	 * With -1, the primary tint is the contrast colour of the toolbar theme's background, and it
	 * stays as it was if no theme is found. The secondary tint is derived from that background and
	 * the primary, or else equals the primary. Play, pause, skip and both times take the primary;
	 * shuffle and repeat take the secondary.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarId != 0) {
				swatchColor = ThemeHelper.getContrastColor(ThemeHelper.getThemeBackground(this, toolbarId));
				primaryColor = swatchColor;
			}
		}
		else {
			primaryColor = swatchColor;
		}

		secondaryColor = primaryColor;

		int toolbarId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarId != 0) {
			secondaryColor = ThemeHelper.getSecondaryColor(ThemeHelper.getThemeBackground(this, toolbarId), primaryColor);
		}

		ImageView imageView;
		TextView textView;
		
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(primaryColor);
        }
		
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(primaryColor);
        }
	}

	/**
	 * True when the uri is non-null and differs from the last failed status page; a null uri gives
	 * false.
	 */
	private boolean isNewHtml(String uri) {
		boolean retval = false;
		
		if (uri != null) {
			retval = !uri.equals(lastBadHtml);
		}
		
		return retval;
	}

	/**
	 * Stores the request, then asks whether to open the system write-settings screen for this
	 * package. That screen's result comes to onActivityResult, while the negative button or
	 * cancelling drops the request.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingSoundType = type;
		pendingTrackIndex = index;
		
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	            case DialogInterface.BUTTON_POSITIVE:
	                //Yes button clicked
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev380672.app382592"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	            default:
	                //No button clicked
	            	pendingSoundType = -1;
	            	pendingTrackIndex = -1;
	                break;
	            }
	        }
	    };

	    showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface aDialog) {
            	pendingSoundType = -1;
            	pendingTrackIndex = -1;
			}
	    });
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * Below API level M there is no runtime check for this right, so the result is true.
	 */
	private boolean canWriteSettings() {
    	boolean retval = true;
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    	    retval = Settings.System.canWrite(this);
		}
    	
    	return retval;
    }
    
	/**
	 * The storage permission is needed as well. When it is missing, the request goes through a
	 * rationale dialog or straight to the system prompt, the pending fields stay set, and
	 * onRequestPermissionsResult continues. When it is held, the sound is set at once and the
	 * request cleared.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingSoundType = type;
		pendingTrackIndex = index;
		
		boolean granted = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        	granted = false;
        	
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which){
	        	        switch (which){
	        	        case DialogInterface.BUTTON_POSITIVE:
	        	            //Yes button clicked
	        	        	ActivityCompat.requestPermissions(Audio45784.this, 
	        	        			new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
	        	            break;

	        	        case DialogInterface.BUTTON_NEGATIVE:
	        	        default:
	        	            //No button clicked
	        	        	pendingSoundType = -1;
	        	        	pendingTrackIndex = -1;
	        	            break;
	        	        }
	        	    }
	        	};

	        	showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface aDialog) {
			        	pendingSoundType = -1;
			        	pendingTrackIndex = -1;
					}
		    	});
            }
            else {
            	// No explanation needed, we can request the permission.
            	ActivityCompat.requestPermissions(this, 
        			new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
        	granted = true;
        }
        
        if (granted) {
        	switch (type) {
        	case REQUEST_SET_RINGTONE:
        		setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
        		break;
        		
        	case REQUEST_SET_NOTIFICATION_SOUND:
        		setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        		
        	case REQUEST_SET_ALARM_SOUND:
        		setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
        		break;

        	default:
        		break;
        	}

        	pendingSoundType = -1;
        	pendingTrackIndex = -1;
        }
	}

    private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without access to the telephony manager, assume the device has a phone
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
	/**
	 * Seeds the manager's current list with a list built from this page's id and modes, then asks
	 * the manager to expand the resource arrays into FILE_NAME and save the result.
	 * PlaylistManagerReceiver handles the outcome.
	 */
	private void expandPlaylist() {
		// Load from files stored inside the apk
		Intent intent = new Intent("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio45784_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio45784/playlist_0";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.order = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio45784_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		
		intent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.FILES_RES_ID", R.array.Audio45784_track_files);
		intent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio45784_track_titles);
		intent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio45784_track_descriptions);
		intent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45784_track_types);
		intent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.FILENAME", FILE_NAME);
		intent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Swaps a ProgressBar into the refresh item. Before the menu exists, it only records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		boolean startLater;
		if (refreshMenuItem != null) {
	        MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
	        startLater = false;
		}
		else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}
	
	/**
	 * Restores the refresh icon and drops any recorded request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
	        MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

    /**
     * The list is placed in the manager's static slot before the save request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.action.SAVE", null, 
        		this, Audio45784_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.FILENAME", FILE_NAME);
		Audio45784_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

    /**
     * Moves the list cursor, then plays the row through the player, but only when the adapter has
     * the item and the player is bound. If the connection is not yet marked bound, it binds again
     * with the play intent and returns before refreshing. The title view is dropped so the refresh
     * takes the new title.
     */
    private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
		    audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(startIntent);

			trackTitleView = null;
			if (!serviceBound) {
	        	serviceBinding = true;
            	bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            	return;
			}

            refreshPlayerUi();
        }
    }
    
	/**
	 * Checks in turn, each with its own toast on failure: external storage mounted, a list, a
	 * valid row, not a live stream, and a phone for ringtones. SetRingtoneService then receives
	 * the item, the list folder and the type.
	 */
	private void setTrackAsSound(int index, int type) {
		boolean externalStorageMounted = isExternalStorageMounted();
		if (externalStorageMounted) {
	        if (playlist != null) {
		        AudioItem item = null;
				boolean isValid = playlist.isValidIndex(index);
		        if (isValid) {
    		        item = playlist.getItem(index);
		        }

		        if (item != null) {
		        	boolean canSet = !item.type.isLiveStream();
		            if (canSet) {
			        	boolean tele = hasTelephony();
			        	if (tele || type != RingtoneManager.TYPE_RINGTONE) {
			        		Intent intent = new Intent(this, SetRingtoneService.class);
			        		intent.putExtra("com.mivorio.dev380672.app382592.SetRingtoneService.AUDIO_ITEM", item);
			        		intent.putExtra("com.mivorio.dev380672.app382592.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			        		intent.putExtra("com.mivorio.dev380672.app382592.SetRingtoneService.RINGTONE_TYPE", type);
			        		startService(intent);
			        	}
			        	else {
			        		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			        	}
		            }
		            else {
		                String label = getSoundTypeLabel(type);
		            	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
		            }
		        }
		        else {
		            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        }
	        }
	        else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
		}
		else {
            String label = getSoundTypeLabel(type);
		    String message = getString(R.string.unable_to_set_no_external_storage, label);
		    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Lowercases the type and adds a suffix: Audio becomes audio_event.
	 */
	private static String getEventName() {
		String event = "Audio";
		event = event.toLowerCase();
		event += "_event";
        
    	return event;
	}
	
	/**
	 * True only when both exist and the player's list is the same list as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}
	
	/**
	 * With the player on this list, the bar is enabled, its maximum is set to the duration, and
	 * the times and, when needed, the title come from the player; a position or duration of -1
	 * shows 0:00. While the player plays, progressUpdater is scheduled one second later. Otherwise
	 * every control is reset and the rows are redrawn.
	 */
	private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
        	if (audioService != null && isPlayingThisPlaylist()) {
        		seekBar.setEnabled(true);
	            if (audioService.isPrepared()) {
	                seekBar.setMax(audioService.getDuration());
	                
	    			// The title is replaced only when no view is cached yet, nothing has been
	    			// shown, or it shows the no-track text, so a shown error message stays.
	    			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	        			setTrackTitle(audioService.getNowPlayingText());
	    			}

		        	int position = audioService.getCurrentPosition();
	            	String text;
	            	if (position != -1) {
	                    seekBar.setProgress(position);
	            		text = TimeFormatter.format(position);
	            	}
	            	else {
	                    seekBar.setProgress(0);
	            		text = "0:00";
	            	}
	            	setCurrentTimeText(text);

	            	int total = audioService.getDuration();
	            	if (total != -1) {
	            		text = TimeFormatter.format(total);
	            	}
	            	else {
	            		text = "0:00";
	            	}
	            	setTotalTimeText(text);

	            	if (audioService.isPlaying()) {
	            		seekBar.postDelayed(progressUpdater, 1000);
	            	}
				}
	            else {
	                seekBar.setProgress(0);
	            }
	            // A new listener is set on each refresh. A drag seeks only while this list is
	            // playing, but the time text follows the thumb either way.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                public void onProgressChanged(SeekBar aSeekBar, int aProgress, boolean aFromUser) {
	                    if (aFromUser && audioService != null) {
	                    	if (isPlayingThisPlaylist()) {
	                    		audioService.seekTo(aProgress);
	                    	}
	                        setCurrentTimeText(TimeFormatter.format(aProgress));
	                    }
	                }

	                public void onStartTrackingTouch(SeekBar aSeekBar) {
	                }

	                public void onStopTrackingTouch(SeekBar aSeekBar) {
	                }
	            });

	            updatePlayPauseButtons(audioService.isPlaying());
        	}
	        else {
        		seekBar.setEnabled(false);
	            seekBar.setProgress(0);

	            updatePlayPauseButtons(false);
	            setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");
	            setTrackTitle(getString(R.string.no_track));
	            
	            stopTitleBlink();

	            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
              if (playlistAdapter != null) {
            	  playlistAdapter.notifyDataSetChanged();
              }
	        }
        }
	}

    /**
     * Nothing happens before the time view has been found; otherwise the blink stops with the view
     * left visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
        	titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The text is recorded even when the view cannot be found.
     */
    private void setTrackTitle(String text) {
    	statusText = text;
        if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
    		trackTitleView.setText(text);
        }
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
        	totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

	/**
	 * The saved preference wins. The preference falls back to OFF, so the list, the player and OFF
	 * are consulted only if getPrefs gives null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode retval = loadSavedRepeatMode();
		if (retval == null) {
			if (playlist != null) {
				retval = playlist.repeatMode;
			}
			else if (audioService != null) {
				retval = audioService.getRepeatMode();
			}
			else {
				retval = RepeatMode.OFF;
			}
		}

		return retval;
	}
	
	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored fallback.
	 */
	private PlaylistOrder getShuffleMode() {
		PlaylistOrder retval = loadSavedShuffleMode();
		if (retval == null) {
			if (playlist != null) {
				retval = playlist.order;
			}
			else if (audioService != null) {
				retval = audioService.getPlaylistOrder();
			}
			else {
				retval = PlaylistOrder.SEQUENTIAL;
			}
		}

		return retval;
	}
	
	/**
	 * valueOf throws if the stored text is not a RepeatMode name.
	 */
	private RepeatMode loadSavedRepeatMode() {
		RepeatMode retval = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			retval = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		
		return retval;
	}
	
    private PlaylistOrder loadSavedShuffleMode() {
        PlaylistOrder retval = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			retval = PlaylistOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE, PlaylistOrder.SEQUENTIAL.name()));
		}
		
		return retval;
	}
	
	/**
	 * A named preferences file, separate from the getPreferences file that keeps the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		 return getSharedPreferences("com.mivorio.dev380672.app382592.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Creates the adapter on first use, otherwise swaps in the current list, then restores the
	 * scroll. With both a list and a player it consumes autoplay, playing only if the player is
	 * stopped or paused on another list. For example, while another list is playing, the request
	 * is dropped without playing anything.
	 */
	private void refreshList() {
        if (recyclerView == null) {
        	return;
        }

        // Setup/refresh the adapter
        if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio45784);
			recyclerView.setAdapter(playlistAdapter);
        }
        else {
	        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
	        }
        }

        // Restore list position
    	restoreListPosition();
        
        if (playlist != null && audioService != null) {
        	boolean same;
        	if (autoPlayTrack >= 0) {
            	same = playlist.isSameList(audioService.getPlaylist());
            	
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
                }
                
				autoPlayTrack = -1;
        	}
        	else {
        		if (!autoPlayFirst) {
        			return;
        		}

            	same = playlist.isSameList(audioService.getPlaylist());
            	
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
                }
        	}
        	
        	autoPlayFirst = false;
        }
    }
	
    /**
     * Scrolls to the saved first row, or to 0 when none was saved.
     */
    private void restoreListPosition() {
		// Restore the saved list index
		SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
		if (savedPrefs != null) {
			int index = savedPrefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's state and cursor; commit writes synchronously.
     */
    private void saveListPosition() {
		if (layoutManager != null) {
		    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (index == -1) {
		    	index = 0;
		    }
		
			// Save the list location
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, index);
					
					// Save the playback state as well
					if (playlist != null) {
						editor.putString(STATE_PLAYING, playlist.playerState.name());
						editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	private static boolean isExternalStorageMounted() {
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Only the three RingtoneManager types are valid; any other type throws.
	 */
	private String getSoundTypeLabel(int type) {
		String retval;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			retval = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			retval = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			retval = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return retval;
	}

	/**
	 * Builds the title, the details in parentheses and then the uri if shareable, all wrapped in
	 * the listening_to string. For example, title Song with no artist, album LP and year 1999
	 * gives Song (LP, 1999). An empty title falls back to the uri, and a null item leaves the
	 * inner text empty.
	 */
	private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the track details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    }
                    else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }

                if (item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, text);
	}
	
	private void loadPlaylist(long maxAgeMillis) {
		// Load the previously saved playlist
		Intent intent = new Intent("com.mivorio.dev380672.app382592.Audio45784.PlaylistManager.action.LOAD", null, 
				this, Audio45784_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.FILENAME", FILE_NAME);
		// Passed through to the manager: 0 from onCreate while the details dialog is involved,
		// a day otherwise.
		intent.putExtra("com.mivorio.dev380672.app382592.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
    
    /**
     * Updates the bar and the time once a second while the player plays. The chain ends when
     * playback stops, because the runnable is no longer posted again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
	    	if (audioService != null) {
	    		if (seekBar != null) {
	            	int seekPos = audioService.getCurrentPosition();
	            	
	            	String text;
	            	if (seekPos != -1) {
	                    seekBar.setProgress(seekPos);
	                	text = TimeFormatter.format(seekPos);
	            	}
	            	else {
		                seekBar.setProgress(seekPos);
	                	text = "0:00";
	            	}

	            	setCurrentTimeText(text);

                	if (audioService.isPlaying()) {
			            seekBar.postDelayed(progressUpdater, 1000);
	            	}
	    		}
	    	}
		}
    };
	//endregion

}
