/*
 * Each position of the held playlist is bound to a row inflated from the layout passed to the
 * constructor. Title, description, bold current track and the now-playing mark are all read from
 * the playlist at bind time. Row listeners are attached once per holder and look up the holder's
 * adapter position when they fire. setPlaylist swaps the source and redraws every row, and with no
 * playlist the list is empty.
 */
package com.torneTo.myapp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each. The current track has a bold title, and while the
 * player is not stopped its row shows the now-playing mark. A tap reports the row; a long press
 * opens its context menu through the listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int layoutResId;
    private final String untitled;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutResId = layoutResId;
        // Resolved once here, so binding a row never looks up the resource again.
        this.untitled = context.getString(R.string.track_has_no_title);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the old and new playlists may differ at any position.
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(layoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read when the tap happens, not when the holder is created,
                    // because holders are reused for other positions; during a removal it can be
                    // RecyclerView.NO_POSITION (-1), which is passed on as is.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            // A position the playlist cannot resolve leaves the recycled row showing whatever it
            // held before.
            return;
        }

        // A null or empty title shows the untitled string instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : untitled);
        if (item.description != null && item.description.length() > 0) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a row without a description takes no space for it.
            holder.description.setVisibility(View.GONE);
        }

        boolean current = playlist.isCurrent(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Example: the current row while the player state is Paused shows the mark; once the state
        // is Stopped the title stays bold but the mark is hidden.
        boolean active = current && playlist.playerState != AudioService.State.Stopped;
        // INVISIBLE keeps the mark's space, so rows line up whether or not it shows.
        holder.nowPlaying.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Finds the three row views once per inflated row, so binding never searches the view tree.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            nowPlaying = itemView.findViewById(R.id.row_now_playing);
        }
    }
}
