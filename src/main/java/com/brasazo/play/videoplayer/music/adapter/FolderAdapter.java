/*
 * Shows folders in a RecyclerView, one row per Folder with its name and video count. Taps on a row
 * are forwarded to an OnItemClickListener as the row's adapter position. onCreateViewHolder and
 * onBindViewHolder delegate to createFolderViewHolder and bindFolder, which read the caller's list
 * by reference.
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
import com.brasazo.play.videoplayer.music.model.Folder;

import java.util.List;

/**
 * Raw adapter type: onBindViewHolder casts every holder to FolderViewHolder, so only holders from
 * createFolderViewHolder may be bound.
 */
public class FolderAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Folder> folders;
    private OnItemClickListener itemClickListener;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindFolder((FolderViewHolder) holder, position);
    }

    public FolderAdapter(Context context, List<Folder> folders, OnItemClickListener itemClickListener) {
        this.context = context;
        this.folders = folders;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    public FolderViewHolder createFolderViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        return new FolderViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    public void bindFolder(@NonNull final FolderViewHolder holder, int position) {
        // Throws IndexOutOfBoundsException if position is outside the folder list.
        Folder data = folders.get(position);

        holder.nameView.setText(data.getName());
        // Builds the detail line by concatenation. For example, 7 videos and a string "videos"
        // give "7 videos", which is why the i18n lint is suppressed.
        holder.detailView.setText(data.getVideoCount() + " " + context.getString(R.string.num_of_videos));

        // For handling item clicking
        holder.folderItem.setOnClickListener(v -> handleItemClick(holder, v));
    }

    /**
     * Reads the position at tap time, so it stays correct after rows move. It may be -1 while a
     * layout is pending, and a null listener ignores the tap.
     */
    private void handleItemClick(@NonNull FolderViewHolder viewHolder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Holds the row's views, found once at inflation.
     */
    class FolderViewHolder extends RecyclerView.ViewHolder {
        View folderItem;
        TextView nameView;
        TextView detailView;

        FolderViewHolder(View itemView) {
            super(itemView);
            folderItem = itemView.findViewById(R.id.item_folder);
            nameView = itemView.findViewById(R.id.folder_name);
            detailView = itemView.findViewById(R.id.folder_detail);
        }
    }
}
