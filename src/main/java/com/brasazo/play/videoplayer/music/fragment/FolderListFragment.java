/*
 * Shows the device's video folders in a pull-to-refresh list and opens a folder's video list when
 * one is tapped. onViewCreated binds an adapter to the folders list and starts the first load.
 * Each load runs VideoLibrary.listVideoFolders on the AsyncTask thread pool. Back on the main
 * thread it replaces the list contents, notifies the adapter and stops the refresh indicator. The
 * empty-state text is hidden when a load starts and shown only when a load ends with no folders.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.adapter.FolderAdapter;
import com.brasazo.play.videoplayer.music.model.Folder;
import com.brasazo.play.videoplayer.music.media.VideoLibrary;

import java.util.ArrayList;
import java.util.List;

public class FolderListFragment extends Fragment {

    private SwipeRefreshLayout refreshLayout;
    private TextView emptyText;

    /**
     * Shared with folderAdapter. It is cleared and refilled in place rather than replaced, so the
     * adapter keeps seeing the same list object.
     */
    private List<Folder> folders;
    private FolderAdapter folderAdapter;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_folder_video, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyText = view.findViewById(R.id.text_no_item);

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(this::loadFolders);

        folders = new ArrayList<>();
        folderAdapter = new FolderAdapter(requireActivity(), folders, this::onFolderClicked);

        RecyclerView rvFolders = view.findViewById(R.id.rv_folders);
        rvFolders.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvFolders.setAdapter(folderAdapter);

        // setRefreshing(true) shows the indicator for this first load, which no swipe started.
        refreshLayout.setRefreshing(true);
        loadFolders();
    }

    /**
     * position indexes folders directly, so it must come from the adapter built on this same list.
     * The new fragment replaces content_layout and goes on the back stack, so back returns here.
     * The cast requires the host activity to be a MainActivity.
     */
    private void onFolderClicked(int position) {
        Folder folder = folders.get(position);
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, FolderVideoListFragment.newInstance(folder.getPath(), folder.getName()))
                .addToBackStack(null)
                .commit();
        // Show a full-screen ad on roughly half of the folder clicks.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity)requireActivity()).showFullAd();
        }
    }

    /**
     * Serves both the first load and the swipe listener. Each call starts a new task, so loads can
     * overlap. Each one clears and refills the list when it finishes, so the last to finish
     * decides what is shown.
     */
    public void loadFolders() {
        new FolderLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class FolderLoadTask extends AsyncTask<Void, Void, List<Folder>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected List<Folder> doInBackground(Void... params) {
            // Only reads the folders; the list the adapter holds is refilled on the main thread in
            // onPostExecute, so a load never changes it under the adapter or another load.
            return VideoLibrary.listVideoFolders(getContext());
        }

        /**
         * For an empty result the list is cleared, the adapter draws no rows and the empty text
         * becomes visible.
         */
        @Override
        protected void onPostExecute(List<Folder> result) {
            super.onPostExecute(result);
            folders.clear();
            folders.addAll(result);
            folderAdapter.notifyDataSetChanged();
            if (folders.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            }
            refreshLayout.setRefreshing(false);
        }

    }

}
