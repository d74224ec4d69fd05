/*
 * Binds the tracks of a Playlist to RecyclerView rows and turns row events into calls that carry
 * the row's index. The adapter owns the current playlist, which setPlaylist can replace or clear.
 * Each RowHolder finds its views once. On a tap or long press it asks for its position at that
 * moment and passes that index to the screen's listeners and to addTrackActions. Screens read a
 * chosen menu entry back as its group (the action) and item id (the row index), so both must stay
 * as the adapter adds them.
 */
package com.mivorio.dev27966.app213458;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of the given row layout (ids row_title, row_description and
 * row_current; the current track's row is marked). A tap on a row goes to the click listener. A
 * long press builds the row's context menu: the screen's listener adds its entries, then the
 * adapter adds the track actions the screens handle, each with the action as group and the row
 * index as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /** The context menu actions the adapter adds (the groups of its entries). */
    static final int ACTION_TRACK_INFO = 6;
    static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    static final int ACTION_DOWNLOAD = 12;
    static final int ACTION_CANCEL_DOWNLOAD = 13;
    static final int ACTION_PLAY = 14;
    static final int ACTION_PAUSE = 16;
    static final int ACTION_STOP = 17;
    static final int ACTION_RESET_PROGRESS = 18;
    static final int ACTION_DELETE_DOWNLOAD = 19;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then act as for an empty list, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since no change set is worked out between the old and the new
        // list.
        notifyDataSetChanged();
    }

    /** The track at the index, or null for an index the list does not have. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // False leaves the attaching to RecyclerView, which adds the row itself; attaching here as
        // well would give the row two parents.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An index with no track returns early, leaving the recycled row with whatever it showed
        // before.
        if (item == null) {
            return;
        }
        // Each view may be absent from a row layout, in which case findViewById gave null and that
        // part is skipped.
        if (holder.title != null) {
            // A null or empty title falls back to the URL, so a row shows a blank title only when
            // both are empty.
            holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
            // GONE removes the space of an empty description, so the title is not followed by a
            // blank line.
            holder.description.setVisibility(item.description != null && item.description.length() > 0
                    ? View.VISIBLE : View.GONE);
        }
        if (holder.current != null) {
            // INVISIBLE keeps the marker's space, so the current row and the others keep the same
            // layout.
            holder.current.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Adds the adapter's entries for the row at the index to its context menu. */
    private void addTrackActions(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        // All entries use order 0, so they appear in the order added, and the item id carries the
        // index for the handler.
        menu.add(ACTION_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        menu.add(ACTION_PLAY, index, 0, R.string.audio_context_menu_play);
        // Download entries appear only for FILE tracks, whatever their download state.
        if (item.source == AudioItem.Source.FILE) {
            menu.add(ACTION_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(ACTION_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
            menu.add(ACTION_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(ACTION_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
        }
        // Pause, stop and reset are offered only on the current track's row.
        if (playlist.isCurrent(index)) {
            menu.add(ACTION_PAUSE, index, 0, R.string.audio_context_menu_pause);
            menu.add(ACTION_STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(ACTION_RESET_PROGRESS, index, 0, R.string.audio_context_menu_reset_progress);
        }
    }

    /**
     * Not static, so each holder reaches the adapter's listeners and addTrackActions.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            current = row.findViewById(R.id.row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes while the row is being removed or the data awaits a new layout;
            // such taps are dropped.
            int index = getAdapterPosition();
            if (index != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(index);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            // The screen's entries are added first, so they come above the adapter's entries in
            // the menu.
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, index);
            }
            addTrackActions(menu, index);
        }
    }
}
