/*
 * Plays a playlist's tracks, one MediaPlayer per track. Pages bind through ServiceBinder, hand
 * over a Playlist with setPlaylist and send action intents, which onStartCommand routes to play,
 * pause, stop or the Playlist's next and previous. A PLAY for a list not held waits in pendingPlay
 * until a playlist manager reports that list through onPlaylistLoaded or onPlaylistExpanded.
 * startTrack opens the source and prepares it asynchronously; onPrepared, onCompletion and onError
 * drive the rest. Every state change goes through setState, which mirrors it into the Playlist,
 * handles foreground and audio focus, and broadcasts it.
 */
package com.mivorio.dev380672.app382592;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev380672.app382592.Playlist.PlaylistOrder;
import com.mivorio.dev380672.app382592.Playlist.RepeatMode;
import com.mivorio.dev380672.app382592.Playlist.TrackAdvance;

import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time with a MediaPlayer: assets from the playlist folder,
 * files on the device (or a track's downloaded copy in the audio cache) and web streams. The pages
 * bind to it, hand it their playlist and send it the audio.action intents; it reports back with
 * local broadcasts. It runs in the foreground while a track is playing or paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Mirrored into Playlist.playerState and sent by name in EXTRA_STATE.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev380672.app382592.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.mivorio.dev380672.app382592.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    /**
     * A PendingIntent the service sends to get a list it does not hold loaded.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev380672.app382592.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The cache file both pages switch the cache service to; downloaded copies are looked up in it.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Id of the channel created in onCreate on Android O and later; the builder passes it on every
     * version.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /**
     * The running service, for the playlist managers' static calls.
     */
    private static AudioService instance;

    /**
     * Tracks that failed in a row. After as many failures as the list has tracks playback stops
     * instead of moving on. Whoever hands the service a list resets it.
     */
    public int errorCount;

    /**
     * Main-thread handler. Playlist managers report from a worker thread, and playPending must run
     * where onStartCommand and the player callbacks run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    /**
     * A new player for each track; null after release.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The track the player was set up for. It is kept after release so its position can be stored
     * and a paused track compared.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True from onPrepared until release; guards every call that needs a prepared player.
     */
    private boolean prepared;
    /**
     * True only for a web track played over the network, not from a cached copy.
     */
    private boolean streaming;
    /**
     * Set when a transient focus loss paused playback; a page can change it with setAutoResume.
     */
    private boolean autoResume;
    private String nowPlayingText = "";
    /**
     * A PLAY request for a list the service does not hold, kept until that list is loaded.
     */
    private Intent pendingPlay;

    /**
     * Called by a playlist manager on its worker thread when it has read a saved list.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        postPendingPlay(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread when it has rebuilt a list.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        postPendingPlay(playlist);
    }

    private static void postPendingPlay(final Playlist playlist) {
        // Read once into a local, so the posted task uses the service seen now even if instance
        // changes before it runs.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Channels exist only from Android O; earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as no action at all.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Parked when the request names a list and no list is held or a different one is.
            // Without an id, the held list plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a list this service does not hold: have it loaded first
                pendingPlay = intent;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    // The requested title shows while the list loads.
                    setNowPlayingText(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request just waits for a list the managers report on
                // their own.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent cannot bring the list, so the request is dropped
                        // and reported.
                        pendingPlay = null;
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                }
            }
            else {
                // -1, used when no index is given, means the current track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // next returns false when there is nothing to move to, and the player is then left as
            // it is.
            if (playlist != null && playlist.next(TrackAdvance.MANUAL)) {
                startTrack();
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        // The system does not restart the service after killing it; playback resumes only on a new
        // request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stores a prepared track's position before the player goes.
        releasePlayer();
        // Another instance may have replaced this one already; only this one's own reference is
        // cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    //region Playback
    private void playPending(Playlist loaded) {
        // Only the list named by the parked request counts; any other list, or one without an id,
        // leaves the request waiting.
        if (pendingPlay != null && loaded.id != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            int index = pendingPlay.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // An index the loaded list lacks also keeps the request waiting.
            if (loaded.isValidIndex(index)) {
                pendingPlay = null;
                setPlaylist(loaded);
                errorCount = 0;
                play(index);
            }
        }
    }

    /**
     * Plays the track at index, or the current track for -1. A paused track resumes where it was.
     */
    private void play(int index) {
        // Nothing to play: report it and leave the state as it is.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with a valid current index 2, play(-1) plays track 2; with no valid current
            // index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes only if the paused player holds the same track at that index. Otherwise the
        // track restarts and onPrepared seeks to its stored position.
        if (state == PlayerState.Paused && playlist.isCurrentIndex(index) && playlist.getItem(index).isSameTrack(currentItem)) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // A null current item stops playback instead.
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // Must run before currentItem changes, because releasePlayer stores the position under the
        // old track's uri.
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title);
        // Pages learn the new index before preparation begins, even if preparation then fails.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackChanged);

        player = new MediaPlayer();
        // The music stream, the same one audio focus is requested for.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // This service handles every player event, and each new player needs the listeners set
        // again.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Reset first, so a track that fails to open does not keep the previous track's value.
            streaming = false;
            if (item.isAsset()) {
                String path = item.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    // Example: folder "tracks" and uri "a.mp3" open asset tracks/a.mp3; with no
                    // folder the uri is the asset path.
                    path = playlist.folder + "/" + path;
                }
                // openFd throws for a missing or compressed asset, which counts as a failed track.
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once it has been handed to the player.
                fd.close();
            }
            else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
                // A web track with a downloaded copy plays from that file, so it needs no network
                // and is not streaming.
                if (item.isDownloadable() && cache != null && cache.isDownloaded(item.uri)) {
                    player.setDataSource(cache.getFilePath(item.uri));
                }
                else {
                    // A device file takes the uri as a path and is not streaming; a web uri is.
                    streaming = item.isDownloadable();
                    player.setDataSource(item.uri);
                }
            }
            // Preparing is set before prepareAsync, so the foreground notification is up while the
            // source loads.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // An IOException from opening or a RuntimeException from a rejected source both take
            // the failure path.
            onTrackFailed();
        }
    }

    private void pause() {
        // Only a playing track pauses; a request in Preparing or Stopped is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            // Stored at once, so the cache record holds the position even before the player is
            // released.
            storePosition(player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // If focus is refused, the track stays paused.
        if (requestFocus()) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        // Clearing the parked request keeps a list that arrives later from starting playback.
        pendingPlay = null;
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        // Only a prepared player's position is stored; one still preparing has none to keep.
        if (prepared) {
            storePosition(player.getCurrentPosition());
        }
        // Reset even with no player, so getCurrentPosition and getDuration return -1 from here on.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Keeps the current track's playback position in its cache record, where the track menu's
     * Reset position clears it. A live stream has no position.
     */
    private void storePosition(int millis) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        // With no registered map, no current item or a live stream, nothing is stored.
        if (cache != null && currentItem != null && !currentItem.type.isLiveStream()) {
            // The record's size field holds the position in milliseconds; setSize creates the
            // record if the uri has none yet.
            cache.setSize(currentItem.uri, millis);
        }
    }

    private boolean requestFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * A track that cannot be played is skipped like one that ended, until as many tracks as the
     * list holds have failed in a row. The error goes out after the state, so the pages keep
     * showing it.
     */
    private void onTrackFailed() {
        releasePlayer();
        // Example with three tracks that all fail: counts 1 and 2 move on; count 3 equals the
        // size, and playback stays stopped.
        errorCount++;
        String title = currentItem != null ? currentItem.title : "";
        // Stopped drops the foreground notification and audio focus, even when the next track is
        // about to start.
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play_track, title));
        // next returning false also ends the retries.
        if (playlist != null && errorCount < playlist.size() && playlist.next(TrackAdvance.AUTOMATIC)) {
            startTrack();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set first, so position and duration calls work from here on.
        prepared = true;
        // The track goes on where it was left
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        // Example: a record with size 90000 seeks to 1:30; a live stream or a missing map starts
        // at 0.
        int position = cache != null && !currentItem.type.isLiveStream() ? cache.getItem(currentItem.uri).size : 0;
        if (position > 0) {
            // The seek completes asynchronously, and onSeekComplete then broadcasts the position.
            mp.seekTo(position);
        }
        if (requestFocus()) {
            mp.start();
            // A track that starts ends the run of failures.
            errorCount = 0;
            setState(PlayerState.Playing);
        }
        else {
            // Without focus the prepared track waits paused; a later PLAY of the same index
            // resumes it.
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track played to its end starts from the beginning next time
        releasePlayer();
        // releasePlayer has just stored the end position; this overwrites it with 0.
        storePosition(0);
        // A list with no next track stops the player and clears any parked request.
        if (playlist != null && playlist.next(TrackAdvance.AUTOMATIC)) {
            startTrack();
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onTrackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sends the position reached after a seek, whether it came from onPrepared or from a
        // page's seekTo.
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A short loss of focus pauses and resumes when focus returns, unless a page has turned the
     * resume off since; a lasting loss only pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // autoResume is cleared on every gain, so a later gain does not resume a track the
            // user paused.
            if (autoResume && state == PlayerState.Paused) {
                resume();
            }
            autoResume = false;
        }
        else if (state == PlayerState.Playing) {
            pause();
            // Transient losses, with or without ducking, resume later; AUDIOFOCUS_LOSS does not.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }
    //endregion

    //region State and broadcasts
    private void setState(PlayerState newState) {
        // Set before the notification is built, since its icon reads state.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Stopped) {
            // Stopped gives up focus and leaves the foreground, which removes the notification.
            audioManager.abandonAudioFocus(this);
            stopForeground(true);
        }
        else {
            // Every other state calls startForeground again, replacing the notification with one
            // showing the current icon and text.
            startForeground(R.id.audio_player_notification, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // null becomes empty, so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tapping the notification opens the page that owns the playing list.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // Without an owner class the notification opens nothing when tapped.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent();
            open.setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
    //endregion

    //region Called by the pages
    public String getPlayAction() {
        // These getters return the action strings that onStartCommand recognises.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Takes the list as it is; the player is not touched and errorCount is not reset.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Lets a page cancel or arm the resume that follows a transient focus loss.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * True while a track is ready, playing or paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the current track comes from the web rather than from the app or the device.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Milliseconds, -1 without a prepared track.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Milliseconds, -1 without a prepared track.
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Ignored while nothing is prepared, so a seek cannot be queued for a track that is still
        // preparing.
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public RepeatMode getRepeatMode() {
        // OFF when no list is held.
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        // Without a list, the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public PlaylistOrder getPlaylistOrder() {
        // SEQUENTIAL when no list is held.
        return playlist != null ? playlist.order : PlaylistOrder.SEQUENTIAL;
    }
    //endregion
}
