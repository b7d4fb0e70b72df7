/*
 * Shows albums in a RecyclerView. Each row shows the title and artist and loads album art
 * asynchronously through the ImageLoader singleton. Taps on a row and on its more button are
 * forwarded to listeners as adapter positions. onCreateViewHolder and onBindViewHolder only
 * delegate to createAlbumViewHolder and bindAlbum. The album list is kept by reference, so the
 * adapter always reads whatever the caller's list holds at that moment.
 */
package com.brasazo.play.videoplayer.music.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.listener.OnItemClickListener;
import com.brasazo.play.videoplayer.music.listener.OnMoreClickListener;
import com.brasazo.play.videoplayer.music.model.Album;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * The adapter type is raw, and onBindViewHolder casts every holder to AlbumViewHolder, so it must
 * only receive holders made by its own onCreateViewHolder.
 */
public class AlbumAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * getItemCount and bindAlbum both read this shared list directly, so its size must not change
     * without the adapter being notified.
     */
    private List<Album> albums;
    private OnItemClickListener itemClickListener;
    /**
     * This stays null until setMoreClickListener is called, and taps on the more button are
     * ignored until then.
     */
    private OnMoreClickListener moreClickListener;


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindAlbum((AlbumViewHolder) holder, position);
    }

    public AlbumAdapter(Context context, List<Album> albums, OnItemClickListener itemClickListener) {
        this.context = context;
        this.albums = albums;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    public AlbumViewHolder createAlbumViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        return new AlbumViewHolder(view);
    }

    /**
     * Indexes albums by position, so a position outside the list throws IndexOutOfBoundsException.
     */
    public void bindAlbum(@NonNull final AlbumViewHolder holder, int position) {
        Album data = albums.get(position);

        holder.titleView.setText(data.getTitle());
        holder.artistView.setText(data.getArtist());

        // Load the thumbnail. The tag names the art this row waits for, so a late answer for an
        // album the recycled row no longer shows is dropped.
        String artUri = MediaStoreQuery.getAlbumArtUri(data.getId()).toString();
        // The tag is set before the request starts, so the callbacks compare against the art this
        // row currently wants.
        holder.thumbnailView.setTag(artUri);
        // loadImage is not bound to a view, so the listener writes the result itself. Under
        // MyApplication's default options nothing is cached, and every bind decodes the art again.
        ImageLoader.getInstance().loadImage(artUri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (imageUri.equals(holder.thumbnailView.getTag())) {
                    // A failed load falls back to the default art, but only if the row still waits
                    // for this URI.
                    holder.thumbnailView.setImageResource(R.drawable.default_art);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (imageUri.equals(holder.thumbnailView.getTag())) {
                    holder.thumbnailView.setImageBitmap(loadedImage);
                }
            }
        });

        // For handling item clicking
        holder.albumItem.setOnClickListener(v -> handleItemClick(holder, v));

        // The lambda captures the holder, not the position, so the position is read when the tap
        // happens.
        holder.moreButton.setOnClickListener(v -> handleMoreClick(holder, v));
    }

    /**
     * getAdapterPosition is read at click time, so a row that moved after binding reports its
     * current index. It can return RecyclerView.NO_POSITION (-1) while a layout update is pending.
     */
    private void handleItemClick(@NonNull AlbumViewHolder viewHolder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(viewHolder.getAdapterPosition());
        }
    }

    private void handleMoreClick(@NonNull AlbumViewHolder viewHolder, View view) {
        if (moreClickListener != null) {
            moreClickListener.onClick(viewHolder.getAdapterPosition());
        }
    }

    public void setMoreClickListener(OnMoreClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Looks up the child views once per inflated row and reuses them on every bind.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder {
        View albumItem;
        TextView titleView;
        TextView artistView;
        ImageView thumbnailView;
        View moreButton;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            albumItem = itemView.findViewById(R.id.item_album);
            titleView = itemView.findViewById(R.id.album_title);
            artistView = itemView.findViewById(R.id.album_artist);
            thumbnailView = itemView.findViewById(R.id.album_thumbnail);
            moreButton = itemView.findViewById(R.id.btn_more);
        }
    }
}
