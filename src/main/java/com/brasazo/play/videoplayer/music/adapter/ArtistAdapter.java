/*
 * Shows artists in a RecyclerView, with each row giving the name, the song count and a thumbnail.
 * The thumbnail is the album art of the album that MediaStoreQuery.albumIdByArtist records under
 * the artist's name, loaded with Glide. When no album is recorded, the row shows a default artist
 * icon. Row taps and more-button taps are forwarded to the listeners as adapter positions read at
 * click time.
 */
package com.brasazo.play.videoplayer.music.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.listener.OnItemClickListener;
import com.brasazo.play.videoplayer.music.listener.OnMoreClickListener;
import com.brasazo.play.videoplayer.music.model.Artist;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;

import java.util.List;

/**
 * Raw adapter type: onBindViewHolder casts every holder to ArtistViewHolder, so only holders from
 * createArtistViewHolder may reach it.
 */
public class ArtistAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Artist> artists;
    private OnItemClickListener itemClickListener;
    /**
     * This is null until setMoreClickListener is called, and taps on the more button do nothing
     * while it is null.
     */
    private OnMoreClickListener moreClickListener;


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createArtistViewHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindArtist((ArtistViewHolder) holder, position);
    }

    public ArtistAdapter(Context context, List<Artist> artists, OnItemClickListener itemClickListener) {
        this.context = context;
        this.artists = artists;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    public ArtistViewHolder createArtistViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
        return new ArtistViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    public void bindArtist(@NonNull final ArtistViewHolder holder, int position) {
        Artist data = artists.get(position);

        holder.titleView.setText(data.getName());
        // The text is built by concatenation, which is why the SetTextI18n warning is suppressed.
        // For example, a count of 12 and a string "songs" give "12 songs".
        holder.trackCountView.setText(data.getSongCount() + " " + context.getString(R.string.num_of_songs));

        // The map is keyed by artist name. An artist with no entry gets the default icon below,
        // and two artists with the same name share one album.
        Long albumId = MediaStoreQuery.albumIdByArtist.get(data.getName());
        if (albumId != null) {
            // Glide is given the application context, so the request does not follow an activity's
            // lifecycle. Disk and memory caching are both disabled, so the art is loaded fresh on
            // every bind.
            Glide.with(context.getApplicationContext())
                    .load(MediaStoreQuery.getAlbumArtUri(albumId))
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .into(holder.thumbnailView);
        } else {
            // Clearing first cancels any Glide request still pending on this recycled view.
            // Without it, an earlier artist's art could arrive later and replace the default icon.
            Glide.with(context.getApplicationContext()).clear(holder.thumbnailView);
            holder.thumbnailView.setImageResource(R.drawable.ic_artist_default);
        }

        // For handling item clicking
        holder.artistItem.setOnClickListener(v -> handleItemClick(holder, v));

        holder.moreButton.setOnClickListener(v -> handleMoreClick(holder, v));
    }

    /**
     * The position is taken when the tap happens, not when the row was bound. A null listener
     * makes the tap a no-op.
     */
    private void handleItemClick(@NonNull ArtistViewHolder viewHolder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(viewHolder.getAdapterPosition());
        }
    }

    private void handleMoreClick(@NonNull ArtistViewHolder viewHolder, View view) {
        if (moreClickListener != null) {
            moreClickListener.onClick(viewHolder.getAdapterPosition());
        }
    }

    public void setMoreClickListener(OnMoreClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    /**
     * Finds the row's child views once when the row is inflated.
     */
    class ArtistViewHolder extends RecyclerView.ViewHolder {
        View artistItem;
        TextView titleView;
        TextView trackCountView;
        ImageView thumbnailView;
        View moreButton;

        ArtistViewHolder(View itemView) {
            super(itemView);
            artistItem = itemView.findViewById(R.id.item_artist);
            titleView = itemView.findViewById(R.id.artist_title);
            trackCountView = itemView.findViewById(R.id.num_of_track);
            thumbnailView = itemView.findViewById(R.id.artist_thumbnail);
            moreButton = itemView.findViewById(R.id.btn_more);
        }
    }
}
