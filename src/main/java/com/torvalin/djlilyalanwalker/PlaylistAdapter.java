/*
 * Shows a Playlist in a RecyclerView, one row per track, reading titles and the current track
 * straight from the playlist each time a row is bound. Taps and long presses go to the two
 * listeners with the row's adapter position, so the owner decides what playing a track or building
 * the menu does.
 */
package com.torvalin.djlilyalanwalker;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist, one title each; the current track stands out. A tap plays the row's track
 * and a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since a new playlist may differ in any row and in which one is
        // current.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // No playlist means no rows, so onBindViewHolder is only reached once a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item != null ? item.title : "");
        // Both looks are set on every bind, current or not, because a recycled holder would
        // otherwise keep the bold title and highlight of the row it showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Color 0 is fully transparent, which clears the highlight.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
        holder.itemView.setSelected(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is -1 (NO_POSITION) while a row is being removed, and the
            // listener receives that value; getItem returns null for it.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
