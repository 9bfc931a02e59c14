/*
 * Binds a Playlist to RecyclerView rows and passes row taps and context-menu requests back to the
 * two listeners given to the constructor. Each ViewHolder keeps its row's three text views and
 * reports events by adapter position. onBindViewHolder reads the item at a position and, only for
 * the playlist's current index, shows a marker picked from the playlist's playbackState.
 * setPlaylist swaps the data and has every row rebound.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist screen: the title and description of each track, and on the current row a
 * marker for the list's playback state. A click selects the track; a long press opens its context
 * menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the adapter position at the moment of the click, which RecyclerView gives as
     * NO_POSITION (-1) if the row's item has just been removed or the data reset before a new
     * layout.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * One holder is both click and context-menu listener of its whole row, so a tap or long press
     * anywhere on the row reaches these handlers.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView state;
        final TextView title;
        final TextView description;
        private final OnTrackSelectedListener selectedListener;
        private final OnTrackContextMenuListener contextMenuListener;

        ViewHolder(View row, OnTrackSelectedListener selectedListener, OnTrackContextMenuListener contextMenuListener) {
            super(row);
            this.selectedListener = selectedListener;
            this.contextMenuListener = contextMenuListener;
            // The layout named by rowLayoutResId must hold TextViews with these three ids, or the
            // cast fails or binding meets a null field.
            state = (TextView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the click happens, not kept from binding, so it stays
            // right after rows above it move.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null; getItem and getItemCount then treat the list as empty, so RecyclerView never
     * asks to bind a row.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The adapter cannot tell which rows changed, so all rows are marked stale; without this
        // the old playlist's rows stay on screen.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false), selectedListener, contextMenuListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check is needed here: with a null playlist getItemCount is 0 and no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Non-current rows get "" so a recycled holder that last showed the current track loses
        // its marker.
        holder.state.setText(playlist.isCurrentIndex(position) ? marker(playlist.playbackState) : "");
    }

    /** Play while playing or preparing, pause while paused, stop while stopped. */
    private static String marker(AudioService.PlaybackState state) {
        // Every state other than the three named falls to the default square.
        switch (state) {
            case Playing:
            case Preparing:
                return "\u25B6";
            case Paused:
                return "\u275A\u275A";
            default:
                return "\u25A0";
        }
    }
}
