/*
 * Shows video items as rows with a title, a duration, an optional resolution and a Glide
 * thumbnail. Taps on a row or its more button reach a VideoActionListener as the holder's current
 * adapter position. Two lists are kept: videos, the caller's own list that is displayed and
 * rewritten in place by filter, and allVideos, a private copy that filter searches. The mutators
 * update both lists, but only filter notifies the RecyclerView, so callers that change the lists
 * must notify it themselves.
 */
package com.brasazo.play.videoplayer.music.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.model.VideoItem;
import com.brasazo.play.videoplayer.music.media.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter {
    /**
     * This is the list passed to the constructor, not a copy, so filter, add, remove and clearAll
     * also change the caller's list.
     */
    private List<VideoItem> videos;
    /**
     * The full set that filter searches; it starts as a copy of the constructor's items.
     */
    private List<VideoItem> allVideos;
    private Context context;
    private VideoActionListener actionListener;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createVideoViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindVideoView((VideoViewHolder) viewHolder, position);
    }

    public VideoAdapter(Context context, List<VideoItem> items) {
        this.context = context;
        this.videos = items;

        this.allVideos = new ArrayList<>();
        this.allVideos.addAll(items);
    }

    @NonNull
    public VideoViewHolder createVideoViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(view);
    }

    public void bindVideoView(@NonNull VideoViewHolder holder, int position) {
        VideoItem video = videos.get(position);
        holder.titleText.setText(video.getTitle());
        holder.durationText.setText(AppUtils.formatDuration(video.getDuration()));
        // A null resolution hides the view; it is set visible again on rebind because holders are
        // recycled.
        if (video.getResolution() == null) {
            holder.resolutionText.setVisibility(View.GONE);
        } else {
            holder.resolutionText.setVisibility(View.VISIBLE);
            holder.resolutionText.setText(video.getResolution());
        }
        // override(300, 300) makes Glide request the image at a 300 by 300 target size rather than
        // the view's size.
        Glide.with(context)
                .load(Uri.fromFile(new File(video.getPath())))
                .apply(new RequestOptions().override(300, 300))
                .into(holder.thumbnail);
        // The listeners pass holder.getAdapterPosition() at click time rather than the bound index.
        holder.itemView.setOnClickListener(view -> onPlayClick(holder, view));
        holder.moreButton.setOnClickListener(view -> onMoreClick(holder, view));
    }

    private void onPlayClick(@NonNull VideoViewHolder holder, View view) {
        if (actionListener != null) {
            actionListener.onPlay(holder.getAdapterPosition());
        }
    }

    private void onMoreClick(@NonNull VideoViewHolder holder, View view) {
        if (actionListener != null) {
            actionListener.onMore(holder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView durationText;
        TextView resolutionText;
        ImageView thumbnail;
        ImageView moreButton;

        VideoViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title);
            durationText = itemView.findViewById(R.id.duration);
            resolutionText = itemView.findViewById(R.id.resolution);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            moreButton = itemView.findViewById(R.id.btn_more);
        }
    }

    public void setActionListener(VideoActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface VideoActionListener {
        void onPlay(int position);

        void onMore(int position);
    }

    public void filter(String query) {
        // Only a query that is exactly one space is skipped; for a query such as "ab", items whose
        // lowercased title contains "ab", such as "Lab Tour", are kept.
        if (query.equals(" ")) {
            return;
        }
        // videos is cleared first, so each call rebuilds the shown list from allVideos rather than
        // narrowing the previous result.
        videos.clear();
        String lowerQuery = query.toLowerCase();
        for (VideoItem item : allVideos) {
            String title = item.getTitle().toLowerCase();

            if (title.contains(lowerQuery)) {
                videos.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only allVideos is replaced; the shown list changes on the next filter(). Unlike filter(),
     * none of these mutators call notifyDataSetChanged().
     */
    public void replaceVideos(List<VideoItem> videoItems) {
        allVideos.clear();
        allVideos.addAll(videoItems);
    }

    /**
     * The shown entry at position is removed, and the same item from allVideos, wherever a
     * filter has put it there.
     */
    public void removeAt(int position) {
        // List.remove(int) returns the removed item, which is then removed from allVideos by
        // equals, taking only the first equal entry. An out-of-range position throws before
        // allVideos changes.
        allVideos.remove(videos.remove(position));
    }

    public void remove(VideoItem item) {
        videos.remove(item);
        allVideos.remove(item);
    }

    public void add(VideoItem video) {
        // The item is appended to the shown list even if it does not match the current filter; the
        // next filter call decides whether it stays.
        videos.add(video);
        allVideos.add(video);
    }

    /**
     * Replaces the shown entry, and the same item in allVideos, so a later filter() shows the new
     * one.
     */
    public void replaceAt(int position, VideoItem video) {
        // set returns the old item; its index in allVideos, found by equals, is -1 when it is
        // absent, and then allVideos is left unchanged.
        int index = allVideos.indexOf(videos.set(position, video));
        if (index >= 0) {
            allVideos.set(index, video);
        }
    }

    public void clearAll() {
        // Because videos is the caller's list, this empties that list too.
        videos.clear();
        allVideos.clear();
    }
}
