/*
 * Shows playlists in one of two row layouts, chosen once by the viewType passed to the
 * constructor. The detailed layout shows the name, the song count and a more button; the other
 * layout shows only the title. onCreateViewHolder inflates from that field, and onBindViewHolder
 * fills rows by checking which holder class it got. Taps on a row in either layout go to
 * itemClickListener, and taps on the more button go to moreClickListener, each as an adapter
 * position.
 */
package com.brasazo.play.videoplayer.music.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.listener.OnItemClickListener;
import com.brasazo.play.videoplayer.music.listener.OnMoreClickListener;
import com.brasazo.play.videoplayer.music.model.Playlist;

import java.util.List;

@SuppressLint("SetTextI18n")
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Values accepted for the constructor's viewType. Any value other than VIEW_TYPE_DETAILED
     * gives the title-only layout.
     */
    public static final int VIEW_TYPE_DETAILED = 1;
    public static final int VIEW_TYPE_TITLE_ONLY = 2;
    private Context context;
    private List<Playlist> playlists;
    /**
     * This is fixed for the adapter's lifetime, so every row uses the same layout.
     */
    private int viewType;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreClickListener;

    public PlaylistAdapter(Context context, List<Playlist> playlists, int viewType, OnItemClickListener itemClickListener) {
        this.context = context;
        this.playlists = playlists;
        this.viewType = viewType;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The framework's viewType parameter is ignored. getItemViewType is not overridden here,
        // so that parameter would always be 0 anyway.
        if (this.viewType == VIEW_TYPE_DETAILED) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
            return new PlaylistViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_only_title, parent, false);
            return new PlaylistTitleViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        Playlist data = playlists.get(position);

        // Dispatches on the holder class rather than on viewType, so each holder only touches the
        // views its own layout has.
        if (holder instanceof PlaylistViewHolder) {
            ((PlaylistViewHolder) holder).titleView.setText(data.getName());
            ((PlaylistViewHolder) holder).songCountView.setText(data.getSongCount() + " " + context.getString(R.string.num_of_songs));

            // For handling item clicking
            ((PlaylistViewHolder) holder).playlistItem.setOnClickListener(v -> handleItemClick(holder, v));

            ((PlaylistViewHolder) holder).moreButton.setOnClickListener(v -> handleMoreClick(holder, v));

        } else if (holder instanceof PlaylistTitleViewHolder) {
            ((PlaylistTitleViewHolder) holder).titleView.setText(data.getName());

            ((PlaylistTitleViewHolder) holder).playlistItem.setOnClickListener(v -> handleTitleClick(holder, v));
        }
    }

    /**
     * Forwards the tapped row's current adapter position, which can be -1 while a layout is
     * pending. A null listener ignores the tap.
     */
    private void handleItemClick(@NonNull RecyclerView.ViewHolder viewHolder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(viewHolder.getAdapterPosition());
        }
    }

    private void handleMoreClick(@NonNull RecyclerView.ViewHolder viewHolder, View view) {
        if (moreClickListener != null) {
            moreClickListener.onClick(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Behaves the same as handleItemClick: title-only rows report through the same
     * itemClickListener.
     */
    private void handleTitleClick(@NonNull RecyclerView.ViewHolder viewHolder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Only detailed rows have a more button, so in title-only mode this listener is never called.
     */
    public void setMoreClickListener(OnMoreClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }


    /**
     * Holder for the detailed layout.
     */
    private class PlaylistViewHolder extends RecyclerView.ViewHolder {
        View playlistItem;
        TextView titleView;
        TextView songCountView;
        View moreButton;

        PlaylistViewHolder(View itemView) {
            super(itemView);
            playlistItem = itemView.findViewById(R.id.item_playlist);
            titleView = itemView.findViewById(R.id.playlist_title);
            songCountView = itemView.findViewById(R.id.num_of_song);
            moreButton = itemView.findViewById(R.id.btn_more);
        }

    }

    /**
     * Looks up the same item_playlist and playlist_title ids as the detailed holder, so both
     * layouts must define them.
     */
    private class PlaylistTitleViewHolder extends RecyclerView.ViewHolder {
        View playlistItem;
        TextView titleView;

        PlaylistTitleViewHolder(View itemView) {
            super(itemView);
            playlistItem = itemView.findViewById(R.id.item_playlist);
            titleView = itemView.findViewById(R.id.playlist_title);
        }
    }
}
