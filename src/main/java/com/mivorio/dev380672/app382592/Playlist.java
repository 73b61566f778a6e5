/*
 * Holds one audio page's tracks together with the settings, current index and position that the
 * pages and the audio service share. next and previous move through play positions. In SEQUENTIAL
 * order a position is the item index; in SHUFFLE order it maps through a playOrder array that is
 * drawn on first use. PlaylistExpander assembles a list from resource arrays and can be cancelled
 * from another thread. PlaylistFileIo saves a list, including its play order, as JSON and rebuilds
 * it, so a shuffled order survives a reload. checkState lets changing code assert that it runs on
 * the main thread.
 */
package com.mivorio.dev380672.app382592;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio page with its play settings. The id ("Audio45784/playlist_0") names the
 * list; the part before the slash is the asset folder its asset tracks live in. The items keep the
 * order of the resource arrays; shuffle only changes the order in which next and previous move.
 */
public class Playlist {

    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL for a user's next or previous, AUTOMATIC when a track has played to its end.
     */
    public enum TrackAdvance {
        MANUAL,
        AUTOMATIC
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * One generator shared by all lists, so every shuffle call draws a new order.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String image;
    public String author;
    public String link;
    /**
     * Stays empty when the id has no folder part; build and fromJson are the places that set it.
     */
    public String folder = "";
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    /**
     * Saved and restored by PlaylistFileIo; nothing in this class changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Index of the current item, -1 for none.
     */
    public int currentTrack = -1;
    /**
     * Playback position in the current track, in milliseconds.
     */
    public int position;

    /**
     * The constructor stores the given list without copying it, and the field is never replaced.
     */
    private final List<AudioItem> items;
    /**
     * Item indexes in shuffled play order; null until shuffle is called.
     */
    private int[] playOrder;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    /**
     * Lists holding web tracks are kept by the playlist manager, which saves them with their state
     * and rebuilds them from the resources on Refresh. Lists of packaged tracks only are built at
     * once.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array, so types that have no file are ignored. One remote track is
        // enough to return true.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]).isRemote()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are shared by the pages and the audio service and may change only on the main
     * thread.
     */
    public static void checkState() {
        // Compares loopers, not threads. A thread with no looper gets null here and also fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists may only be changed on the main thread");
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including the -1 used for no current track, give null instead of
        // throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    /**
     * Because of the isValidIndex guard, a currentTrack of -1 never counts as matching an index.
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /**
     * The index of this very item, -1 when the list does not hold it.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lists with the same id are the same playlist, whatever state each copy holds.
     */
    public boolean isSameList(Playlist other) {
        // A list with a null id is never the same list as any other, not even itself; matches
        // checks identity first for that reason.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // The cheap checks come first. After them tracks are compared pair by pair, so the same
        // tracks in another order do not match.
        if (!isSameList(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when both lists would play their tracks in the same order.
     */
    public boolean sharesOrderWith(Playlist other) {
        // Arrays.equals treats two nulls as equal. So two never-shuffled lists of the same size
        // share order, but a shuffled list and an unshuffled one do not.
        return other != null && other.size() == size() && Arrays.equals(playOrder, other.playOrder);
    }

    /**
     * Draws a new play order.
     */
    public void shuffle() {
        // Draws a permutation of all item indexes. Example: with 4 items it might give [2,0,3,1],
        // so position 0 plays item 2. currentTrack is left unchanged.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes, random);
        playOrder = new int[indexes.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order and returns false when playback should end: after the
     * last track with repeat off, when the track ended by itself. A track that ends with repeat
     * ONE_TRACK is played again; a user's next always moves on, from the last track to the first.
     */
    public boolean next(TrackAdvance advance) {
        // An empty list has no track to move to.
        if (items.isEmpty()) {
            return false;
        }
        // With no current track (-1) this starts at play position 0, which in shuffle order is
        // playOrder[0] rather than item 0.
        if (!isValidIndex(currentTrack)) {
            currentTrack = trackAt(0);
            return true;
        }
        // When a track ends on its own and repeat is ONE_TRACK, the index stays put so the same
        // track plays again.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Works in play positions, not item indexes. Example in shuffle order: with playOrder
        // [3,0,4,1,2] and currentTrack 4, positionOf gives 2, pos becomes 3, and trackAt(3) makes
        // item 1 current.
        int pos = positionOf(currentTrack) + 1;
        if (pos >= items.size()) {
            // Past the end, only an automatic advance with repeat OFF ends playback, and
            // currentTrack stays on the last track. Example: 3 items in sequence with current 2
            // return false. ALL_TRACKS, or any manual next, wraps to position 0 instead.
            if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            pos = 0;
        }
        currentTrack = trackAt(pos);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first track to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, previous goes to position 0, so it picks the first track rather
        // than the last.
        int pos = isValidIndex(currentTrack) ? positionOf(currentTrack) - 1 : 0;
        // Stepping back from position 0 wraps to the last position.
        if (pos < 0) {
            pos = items.size() - 1;
        }
        currentTrack = trackAt(pos);
        return true;
    }

    /**
     * In SHUFFLE order this has a side effect: it draws a new playOrder when none exists or when
     * its length no longer equals the item count. In SEQUENTIAL order a saved playOrder is kept
     * but not used.
     */
    private boolean isShuffled() {
        if (order != PlaylistOrder.SHUFFLE) {
            return false;
        }
        if (playOrder == null || playOrder.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int trackAt(int pos) {
        // pos must lie in 0..size-1; next and previous make sure of this before calling.
        return isShuffled() ? playOrder[pos] : pos;
    }

    /**
     * A linear scan, so each shuffled step costs time in proportion to the list length. In
     * SEQUENTIAL order the position and the index are equal.
     */
    private int positionOf(int index) {
        if (isShuffled()) {
            for (int i = 0; i < playOrder.length; i++) {
                if (playOrder[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Builds a playlist from its settings and from the AudioNNNNN_track_* resource arrays.
     * Cancel may be called from another thread while addTracks runs.
     */
    public static class PlaylistExpander {
        /**
         * build copies these fields one by one into the Playlist; the defaults are the same as
         * Playlist's own.
         */
        public String playlistId;
        public String name;
        public String description;
        public String image;
        public String author;
        public String link;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentTrack = -1;
        public int position;

        /**
         * Filled by addTracks. build hands the playlist a copy, so the built list does not share
         * this collection.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile because cancel may run on another thread while the addTracks loop reads the
         * state on every step.
         */
        private volatile PlaylistFileIo.State state = PlaylistFileIo.State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // The four arrays are matched by index, and the files array decides how many tracks
            // there are.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * One track per file; a missing title or description is left empty.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a fresh expander starts running. After cancel or build the state is neither
            // PENDING nor RUNNING, so the loop below adds nothing.
            if (state == PlaylistFileIo.State.PENDING) {
                state = PlaylistFileIo.State.RUNNING;
            }
            // The state is checked before each track, so a cancel from another thread stops the
            // loop between tracks and keeps the tracks already added. Titles and descriptions may
            // be shorter than files, but types needs an entry for every file.
            for (int i = 0; i < files.length && state == PlaylistFileIo.State.RUNNING; i++) {
                tracks.add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.fromString(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, new ArrayList<>(tracks));
            playlist.name = name;
            playlist.description = description;
            playlist.image = image;
            playlist.author = author;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.currentTrack = currentTrack;
            playlist.position = position;
            // The folder is the id up to its last slash: "Audio45784/playlist_0" gives
            // "Audio45784". The > 0 test leaves the folder empty when the id has no slash or only
            // a leading one.
            if (playlistId != null && playlistId.lastIndexOf('/') > 0) {
                playlist.folder = playlistId.substring(0, playlistId.lastIndexOf('/'));
            }
            // A cancelled expander stays CANCELLED, yet build still returns whatever tracks were
            // collected.
            if (state == PlaylistFileIo.State.PENDING || state == PlaylistFileIo.State.RUNNING) {
                state = PlaylistFileIo.State.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistFileIo.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileIo.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFileIo.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileIo.State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was written.
     */
    public static class PlaylistFileIo {

        /**
         * Used by both PlaylistExpander and PlaylistFileIo. The usual path is PENDING, then
         * RUNNING, then DONE or FAILED; CANCELLED is set from outside.
         */
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to abandon a read.
         */
        public volatile State state = State.PENDING;
        /**
         * The save time read back from the file's "timestamp" entry; write does not update this
         * field.
         */
        public long timestampMillis;

        /**
         * Holds the list that write saves and the list that read produces.
         */
        private Playlist playlist;

        public PlaylistFileIo() {
        }

        public PlaylistFileIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when nothing was saved under filename, IOException when the
         * file cannot be read or parsed.
         */
        public void read(Context context, String filename) throws IOException {
            // This overwrites a CANCELLED set before the call, so a cancel only has effect while
            // the read is under way.
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Reads in 8 KB chunks and checks for a cancel after each one. The whole file is
                // buffered before parsing starts.
                while ((count = in.read(buffer)) != -1 && state != State.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled read returns normally with nothing parsed. playlist and
                // timestampMillis keep their old values, and createPlaylist gives null.
                if (state == State.CANCELLED) {
                    return;
                }
                // A missing required entry makes the JSON getters throw, and an unknown enum name
                // makes valueOf throw IllegalArgumentException. Both end below with state FAILED
                // and an IOException.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestampMillis = json.getLong("timestamp");
                playlist = fromJson(json);
                state = State.DONE;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                // An IOException, including FileNotFoundException, is rethrown unchanged; any
                // other exception is wrapped as the cause.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The playlist from the last read, or null if nothing was read.
         */
        public Playlist createPlaylist(Context context) {
            // A pending, failed or cancelled operation gives null. After a successful write the
            // state is also DONE, so this returns the list that was written.
            return state == State.DONE ? playlist : null;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // items, id, timestamp, the enum names, currentTrack and position are required. Other
            // text entries fall back to null, and folder falls back to "".
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // title and description use optString with no fallback, so a missing one becomes
                // an empty string.
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist result = new Playlist(json.getString("id"), items);
            result.name = json.optString("name", null);
            result.description = json.optString("description", null);
            result.image = json.optString("image", null);
            result.author = json.optString("author", null);
            result.link = json.optString("link", null);
            result.folder = json.optString("folder", "");
            result.ownerClassName = json.optString("ownerClassName", null);
            result.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            result.order = PlaylistOrder.valueOf(json.getString("order"));
            result.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            result.currentTrack = json.getInt("currentTrack");
            result.position = json.getInt("position");
            // playOrder is optional. When it is absent, a SHUFFLE list draws a new order on its
            // first move.
            JSONArray order = json.optJSONArray("playOrder");
            if (order != null) {
                result.playOrder = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    result.playOrder[i] = order.getInt(i);
                }
            }
            return result;
        }

        /**
         * Replaces any earlier file of that name in the app's private files. The timestamp stored
         * is the time of this call.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // The save time, which read loads into timestampMillis.
            json.put("timestamp", System.currentTimeMillis());
            json.put("id", playlist.id);
            // JSONObject.put with a null value removes the key, so null fields are left out and
            // read back as null through optString.
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("image", playlist.image);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("loadMode", playlist.loadMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("order", playlist.order.name());
            json.put("playerState", playlist.playerState.name());
            json.put("currentTrack", playlist.currentTrack);
            json.put("position", playlist.position);
            if (playlist.playOrder != null) {
                JSONArray order = new JSONArray();
                // Saved even in SEQUENTIAL order, so switching back to shuffle after a reload
                // resumes the same order.
                for (int index : playlist.playOrder) {
                    order.put(index);
                }
                json.put("playOrder", order);
            }
            JSONArray items = new JSONArray();
            // The array keeps item order, and fromJson rebuilds the items in that same order.
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type.name());
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
