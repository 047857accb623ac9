/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read titles,
 * descriptions and the current index from it, and setPlaylist swaps it and redraws every row. The
 * click and context-menu listeners are set once per holder when it is created. They forward the
 * row's position at the time of the event to the two listener interfaces.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist's tracks: title and description, the current track in bold. A tap selects
 * a track; a long press opens the activity's context menu for it.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemSelectedListener {
        void onAudioItemSelected(int index);
    }

    public interface ItemContextMenuListener {
        void onAudioItemContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.item_title);
            this.description = view.findViewById(R.id.item_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemSelectedListener selectedListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Package-private and may be null; with no playlist the list shows no rows.
     */
    Playlist playlist;

    public AudioListAdapter(Context context, ItemSelectedListener selectedListener,
                            ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row, including which one is bold.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so a holder reused for another row reports
                // that row, not the one it was created for.
                AudioListAdapter.this.selectedListener.onAudioItemSelected(holder.getAdapterPosition());
            }
        });
        // Setting this listener also makes the row long-clickable, so a long press opens the menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                AudioListAdapter.this.contextMenuListener.onAudioItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        // A missing item shows as an empty row instead of failing.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The typeface is set on every bind because a recycled holder may still be bold from the
        // row it showed before.
        holder.title.setTypeface(null, this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }
}
