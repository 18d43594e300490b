/*
 * Binds a Playlist to RecyclerView rows. The item count and each row's content come from the
 * playlist held in a field, and setPlaylist swaps that playlist and redraws every row. Each row
 * shows its item's title, in bold when the playlist reports that position as its current index,
 * plus the description and a cache status label. The label is found by the status enum's ordinal
 * in a string array read once from resources. Row holders pass taps and context-menu creation to
 * the two listeners given at construction, along with the row's adapter position.
 */
package com.ralreria.Jannine;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows a playlist's tracks in the screen's row layout: title, description and download status,
 * the current track in bold. A tap plays a row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Labels are indexed by CacheStatus ordinal, so the array resource needs one entry per status,
     * in enum order.
     */
    private final String[] statusNames;
    /**
     * May be null; getItem then returns null and getItemCount returns 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.statusNames = context.getResources().getStringArray(R.array.cache_status_names);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, because the new playlist may differ in size and current item.
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist; otherwise the position is passed to the playlist
     * unchecked.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The item is non-null here, because getItemCount is 0 when there is no playlist, so no
        // row is bound then.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD
                : Typeface.NORMAL);
        holder.description.setText(item.description);
        // With no active cache map, every row reads as NONE.
        AudioCacheMap cache = AudioCacheMap.active();
        CacheItem.CacheStatus status = cache != null ? cache.getStatus(item.uri)
                : CacheItem.CacheStatus.NONE;
        holder.status.setText(statusNames[status.ordinal()]);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the row's current position in the adapter rather than the position it was
            // bound at, so it stays right after rows move.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
