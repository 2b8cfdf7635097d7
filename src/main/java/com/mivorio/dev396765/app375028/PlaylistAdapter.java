package com.mivorio.dev396765.app375028;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track, from a station's row layout. The layout holds TextViews
 * with the ids title, description and state; state shows the track's playing or download state
 * from the cache "audio_cache.dat" (AudioCacheService), and the current track's row is activated.
 * A tap goes to the ItemClickListener. A long press builds the context menu through the
 * ContextMenuListener and then adds the cache actions, groups 11-19 with the position as item id,
 * which the stations handle in onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Group ids of the cache actions, 11 to 19; the stations tell the action by group and read the
     * row position from the item id.
     */
    static final int DOWNLOAD_AND_PLAY = 11;
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int PLAY = 14;
    static final int RESUME = 15;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int RESET = 18;
    static final int DELETE = 19;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, ItemClickListener click, ContextMenuListener menu, Playlist playlist,
                           @LayoutRes int rowLayout) {
        this.context = ctx;
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the whole list and rebinds every row; null shows an empty list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Bind runs only for positions below getItemCount, which is 0 without a playlist, so
        // playlist is set here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.state.setText(stateText(getCacheItem(item)));
        // Set on every bind, so a recycled row that was current loses the mark when it shows
        // another track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /** The item's entry in the current cache; an empty one while no cache is loaded. */
    private static CacheItem getCacheItem(AudioItem item) {
        // Looked up on each call, so a rebind shows the state from the cache as last loaded.
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    private String stateText(CacheItem cacheItem) {
        switch (cacheItem.state) {
            case PLAYING:
            case STREAMING:
                return context.getString(R.string.state_playing);
            case PAUSED:
                return context.getString(R.string.state_paused);
            case QUEUED:
                return context.getString(R.string.state_queued);
            case DOWNLOADING:
                return context.getString(R.string.state_downloading);
            case ERROR:
                return context.getString(R.string.state_download_failed);
            default:
                // Any other state: a kept copy shows as downloaded, otherwise the text is blank.
                return cacheItem.cached ? context.getString(R.string.state_downloaded) : "";
        }
    }

    /** Adds the cache actions that fit the item's state; live streams and other items get none. */
    private void addCacheGroups(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // Only downloadable, non-live items get cache actions; the listener's items still show.
        if (item == null || !item.isDownloadable() || item.type.isLiveStream())
            return;
        CacheItem cacheItem = getCacheItem(item);
        switch (cacheItem.state) {
            case QUEUED:
            case DOWNLOADING:
                // The item id carries the position so the handler can find the track again.
                menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                break;
            case PLAYING:
            case STREAMING:
                menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
                break;
            case PAUSED:
                menu.add(RESUME, position, 0, R.string.audio_context_menu_resume);
                menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(RESET, position, 0, R.string.audio_context_menu_reset);
                break;
            default:
                // Idle: play the kept copy, or fetch one.
                if (cacheItem.cached) {
                    menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
                    menu.add(DELETE, position, 0, R.string.audio_context_menu_delete);
                } else {
                    menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                // A stopped track keeps its position, which reset sets back to 0.
                if (cacheItem.state == CacheItem.CacheState.STOPPED)
                    menu.add(RESET, position, 0, R.string.audio_context_menu_reset);
                break;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            state = (TextView) row.findViewById(R.id.state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Can be RecyclerView.NO_POSITION (-1) while the row is being removed; it is passed on
            // as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener's items come first and the cache actions follow them.
            int position = getAdapterPosition();
            menuListener.onCreateItemContextMenu(menu, position);
            addCacheGroups(menu, position);
        }
    }
}
