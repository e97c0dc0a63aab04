/*
 * Binds a playlist to a RecyclerView, one row per track with its title and description, the
 * current track bold on a highlight colour. Each row's holder passes taps and context-menu
 * requests to the two listeners with the row's adapter position, so the screen decides what to
 * play or offer. setPlaylist replaces the playlist and redraws every row; while the playlist is
 * null the list shows no rows.
 */
package id.pritafen.sulingsunda;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track highlighted.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    interface AdapterItemClickListener {
        void playTrackAt(int position);
    }

    interface AdapterContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final AdapterItemClickListener clickListener;
    private final AdapterContextMenuListener contextMenuListener;
    private final int layoutResource;
    private final int currentTrackColor;
    /**
     * Null means no rows: getItemCount gives 0, so onBindViewHolder, which reads it without a
     * check, is not asked to bind.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, AdapterItemClickListener clickListener,
                     AdapterContextMenuListener contextMenuListener, Playlist playlist, int layoutResource) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutResource = layoutResource;
        this.currentTrackColor = ContextCompat.getColor(context, R.color.current_track);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the new playlist may differ in every row and no finer
        // change events are worked out.
        notifyDataSetChanged();
    }

    Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(layoutResource, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A null item leaves its row blank rather than failing.
        holder.titleView.setText((item != null) ? item.title : "");
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText((item != null) ? item.description : "");
        // Typeface and background are set on every bind, current or not, because a recycled row
        // would otherwise keep the look of the track it showed before.
        holder.itemView.setBackgroundColor(current ? currentTrackColor : Color.TRANSPARENT);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter position is read at tap time, so the listener gets the row's place after
            // any moves since it was bound.
            clickListener.playTrackAt(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
