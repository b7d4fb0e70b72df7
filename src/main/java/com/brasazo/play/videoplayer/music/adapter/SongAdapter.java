package com.brasazo.play.videoplayer.music.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.listener.OnItemClickListener;
import com.brasazo.play.videoplayer.music.listener.OnMoreClickListener;
import com.brasazo.play.videoplayer.music.model.Song;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.view.WaveBar;

import java.util.List;

/**
 * SongAdapter displays a list of songs.
 */
public class SongAdapter extends RecyclerView.Adapter {
    /**
     * Song rows with a position number or, for the row matching PlaybackQueue.currentSongId, an
     * animated WaveBar.
     */
    private Context context;
    private List<Song> songs;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreClickListener;
    /**
     * Id of the last bound row that matched PlaybackQueue.currentSongId; it stays 0 until such a
     * row is bound. setPlayingPosition uses it to find the previous row.
     */
    private long playingId = 0;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because createSongViewHolder only ever returns a SongViewHolder.
        bindSongView((SongViewHolder) viewHolder, position);
    }

    public SongAdapter(Context context, List<Song> songs, OnItemClickListener listener) {
        this.context = context;
        this.songs = songs;
        this.itemClickListener = listener;
    }

    @NonNull
    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    public void bindSongView(final SongViewHolder holder, int position) {
        Song song = songs.get(position);
        // Numbering is 1-based: index 0 shows "1.".
        holder.positionText.setText((position + 1) + ".");
        holder.titleText.setText(song.getTitle());
        holder.artistText.setText(song.getArtist());
        long duration = song.getDuration();
        // Fall back to reading the duration from the file itself
        if (duration < 1000) {
            duration = getFileDuration(song.getPath());
        }
        holder.durationText.setText(AppUtils.formatDuration(duration));

        // Both branches set all three views because holders are recycled. The bar animates only
        // while playback is not paused.
        if (song.getId() == PlaybackQueue.currentSongId) {
            playingId = song.getId();
            holder.waveBar.setPlaying(!PlaybackQueue.isPaused);
            holder.waveBar.setVisibility(View.VISIBLE);
            holder.positionText.setVisibility(View.GONE);
        } else {
            holder.waveBar.setPlaying(false);
            holder.waveBar.setVisibility(View.GONE);
            holder.positionText.setVisibility(View.VISIBLE);
        }

        // The handlers read holder.getAdapterPosition() at click time, not the position captured
        // here.
        holder.moreButton.setOnClickListener(view -> onMoreButtonClick(holder, view));
        holder.songRow.setOnClickListener(view -> onItemRowClick(holder, view));
    }

    private void onMoreButtonClick(final SongViewHolder holder, View view) {
        if (moreClickListener != null) {
            moreClickListener.onClick(holder.getAdapterPosition());
        }
    }

    private void onItemRowClick(final SongViewHolder holder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    public void setMoreClickListener(OnMoreClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    /**
     * Only the first row whose id equals playingId is passed to notifyItemChanged before position. If none
     * matches, only position is.
     */
    public void setPlayingPosition(int position) {
        // Refresh the previously playing row, then the new one
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == playingId) {
                notifyItemChanged(i);
                break;
            }
        }
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        View songRow;
        View moreButton;
        TextView positionText;
        TextView titleText;
        TextView artistText;
        WaveBar waveBar;
        View backgroundView;
        TextView durationText;

        SongViewHolder(View itemView) {
            super(itemView);
            songRow = itemView.findViewById(R.id.item_song);
            moreButton = itemView.findViewById(R.id.more_action);
            titleText = itemView.findViewById(R.id.song_title);
            artistText = itemView.findViewById(R.id.song_artist);
            positionText = itemView.findViewById(R.id.text_position);
            waveBar = itemView.findViewById(R.id.ic_selected);
            backgroundView = itemView.findViewById(R.id.song_background);
            durationText = itemView.findViewById(R.id.song_duration);
        }
    }

    /**
     * Returns the duration in milliseconds as the file reports it, or 0 on any exception. A
     * missing duration key also gives 0, because parseLong(null) throws. The retriever is released
     * on every path.
     */
    public long getFileDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
