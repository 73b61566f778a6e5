/*
 * Binds one row per track of the current playlist and looks up each track's download state in the
 * audio cache by its uri. Rows are only refreshed on bind, so cache progress or a change of
 * current track shows only after the page calls a notify method or setPlaylist. A tap passes the
 * row's position to TrackClickListener. A long press lets TrackMenuListener fill the context menu
 * for that position. With no playlist the list is empty.
 */
package com.mivorio.dev380672.app382592;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout the page names: title, description and whether the
 * track is downloaded, queued or downloading, with the current track highlighted. A tap plays the
 * track; a long press opens the page's track menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void showTrack(int index);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    /**
     * The cache file both pages switch the cache service to.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Redraws every row, since the old and new lists may differ in size and order.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Declared as Object but holds an AudioItem; null when there is no playlist or the index is
     * out of range.
     */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // This is only called for positions below getItemCount, which is 0 without a playlist, so
        // playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE removes the view's space, so rows with a null or empty description are shorter
        // instead of showing a blank line.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);

        // 0 means no status; any other value is a string resource id.
        int status = 0;
        // The status comes from the map kept under CACHE_FILE_NAME. When no map exists, or the uri
        // is not in it, no status shows.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (cache != null && cache.contains(item.uri)) {
            CacheItem cacheItem = cache.getItem(item.uri);
            // Downloaded takes priority over the queue state. A cache entry in any other state
            // shows no status.
            if (cacheItem.cached) {
                status = R.string.track_downloaded;
            }
            else if (cacheItem.state == CacheItem.CacheState.QUEUED) {
                status = R.string.track_queued;
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                status = R.string.track_downloading;
            }
        }
        if (status != 0) {
            holder.status.setText(status);
            holder.status.setVisibility(View.VISIBLE);
        }
        else {
            holder.status.setVisibility(View.GONE);
        }

        // Marks the current track's row as activated so the row layout can style it. The flag is
        // set on every bind, so a recycled row loses its old highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, which is
            // RecyclerView.NO_POSITION (-1) while the row is being removed or right after the data
            // changed.
            clickListener.showTrack(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
